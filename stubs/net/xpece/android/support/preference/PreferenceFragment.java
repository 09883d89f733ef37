// Stand-in for net.xpece.android.support.preference.PreferenceFragment (xpece
// Support-Preference), which is not served on Maven Central. The app calls only the framework's
// members (addPreferencesFromResource, findPreference, getActivity), so it is the framework's
// PreferenceFragment.
package net.xpece.android.support.preference;

public class PreferenceFragment extends android.preference.PreferenceFragment {
}
