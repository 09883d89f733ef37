// Stand-in for net.xpece.android.support.preference.AppCompatPreferenceActivity (xpece
// Support-Preference), which is not served on Maven Central. The app calls nothing of its own on
// it, so it is the framework's PreferenceActivity.
package net.xpece.android.support.preference;

import android.preference.PreferenceActivity;

public class AppCompatPreferenceActivity extends PreferenceActivity {
}
