/*
 * Exercises SettingsActivity's preference screen under Robolectric. It covers which paid items are
 * unlocked, how the two connection-speed boxes map to connection_speed and restart the service,
 * and the car picker for force_connection. It also covers the dialog fragments, the choice of
 * connect sound and the app-chooser, usage-access and speech-data hooks. Each test seeds
 * preferences, then open() builds the activity and looks up its PreferenceFragment, and click()
 * taps list rows so the screen's own click handling runs. Results are read back from shared
 * preferences, started intents, dialogs and toasts, and the screen is opened again whenever a test
 * changes something it reads at creation.
 */
package com.quarador.automaticbluetoothenable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    private Context app;
    private SharedPreferences prefs;
    private SettingsActivity activity;
    private PreferenceFragment frag;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The interstitial is static and survives from one test to the next, so it is cleared here
        // so that an ad left over from another test cannot interfere.
        MainActivity.mInterstitialAd = null;
    }

    private void open()
    {
        // setup() runs create, start and resume; the fragment is the one placed in
        // android.R.id.content.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        frag = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void idle()
    {
        // Runs posted main-thread work such as showing dialogs and running preference listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference pref(String key)
    {
        return frag.findPreference(key);
    }

    // Taps the item in the screen's list, as the user does.
    private void click(String key)
    {
        // Finds the row by identity with the Preference object. performItemClick goes through the
        // screen's click handling, which setChecked would skip, so the listeners and dialogs tied
        // to the item run.
        ListView list = frag.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref(key))
                list.performItemClick(null, i, i);
        idle();
    }

    private static AlertDialog dialog()
    {
        // Returns the framework AlertDialog type; button() casts to the support AlertDialog
        // instead, because that is the type of the dialogs whose buttons it presses.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void button(int which)
    {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    // Turns the connect sound on again and picks this ringtone in the picker.
    private void ringtone(Uri uri)
    {
        // The first tap turns the sound off and the second turns it back on, showing the dialog
        // whose neutral button opens the ringtone picker.
        click("sound_enable");
        click("sound_enable");
        button(AlertDialog.BUTTON_NEUTRAL);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, asked.getAction());
        // Result code -1 is Activity.RESULT_OK; a null uri stands for the user picking no
        // ringtone.
        shadowOf(activity).receiveResult(asked, -1, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
        idle();
    }

    @Test
    public void paidItemsLockedUntilOwned()
    {
        // The four paid items; high_sensitivity stays free.
        String[] paid = {"fast_connection", "force_connection", "stable_connection", "super_fast_connection"};
        open();
        for (String key : paid)
            assertFalse(key, pref(key).isEnabled());
        assertTrue(pref("high_sensitivity").isEnabled());
        // Purchase flags are read when the screen is built, so open() runs again after each
        // change; one purchase unlocks only its own item.
        prefs.edit().putBoolean("buy_stable_connection", true).commit();
        open();
        assertTrue(pref("stable_connection").isEnabled());
        assertFalse(pref("fast_connection").isEnabled());
        prefs.edit().putBoolean("buy_all_features", true).commit();
        open();
        for (String key : paid)
            assertTrue(key, pref(key).isEnabled());
    }

    @Test
    public void connectionSpeedAndServiceRestart()
    {
        // With stop_it false, speed changes restart the service.
        prefs.edit().putBoolean("buy_all_features", true).putBoolean("stop_it", false).commit();
        open();
        // connection_speed follows both boxes: fast alone gives 30, super fast on gives 0 whatever
        // fast is, and neither gives 60. The steps below are fast on (30), super on (0), super off
        // (30), fast off (60), super on then fast on (0), and fast off with super still on (0).
        click("fast_connection");
        assertEquals(30, prefs.getInt("connection_speed", -1));
        // A speed change stops AutomaticBluetoothService and then starts it again.
        assertEquals(AutomaticBluetoothService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(AutomaticBluetoothService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        click("super_fast_connection");
        assertEquals(0, prefs.getInt("connection_speed", -1));
        click("super_fast_connection");
        assertEquals(30, prefs.getInt("connection_speed", -1));
        click("fast_connection");
        assertEquals(60, prefs.getInt("connection_speed", -1));
        click("super_fast_connection");
        click("fast_connection");
        assertEquals(0, prefs.getInt("connection_speed", -1));
        click("fast_connection");
        assertEquals(0, prefs.getInt("connection_speed", -1));
        shadowOf(activity).clearStartedServices();
        // With stop_it set, turning super fast off gives 60 but starts no service.
        prefs.edit().putBoolean("stop_it", true).commit();
        click("super_fast_connection");
        assertEquals(60, prefs.getInt("connection_speed", -1));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void forceConnectionPicksCarDevice()
    {
        prefs.edit().putBoolean("buy_all_features", true).commit();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter with one bonded, named device fills the picker's list.
        BluetoothDevice car = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("My Car");
        shadowOf(bt).setBondedDevices(new HashSet<>(Collections.singleton(car)));
        shadowOf(bt).setEnabled(true);
        open();
        click("force_connection");
        AlertDialog d = dialog();
        assertEquals("My Car", d.getListView().getAdapter().getItem(0));
        // Picking the device stores its name and turns Bluetooth off, and the box ends up checked.
        d.getListView().performItemClick(null, 0, 0);
        assertEquals("My Car", prefs.getString("device_name", null));
        assertFalse(bt.isEnabled());
        assertTrue(((CheckBoxPreference) pref("force_connection")).isChecked());
        // This tap unchecks the box. With device_name then removed, the next tap leaves it
        // unchecked and the preference false.
        click("force_connection");
        prefs.edit().remove("device_name").commit();
        click("force_connection");
        assertFalse(((CheckBoxPreference) pref("force_connection")).isChecked());
        assertFalse(prefs.getBoolean("force_connection", true));
        // Bluetooth is still off here, so the picker offers only a row asking to turn Bluetooth
        // on; tapping it stores no name.
        shadowOf(bt).setBondedDevices(new HashSet<BluetoothDevice>());
        click("force_connection");
        d = dialog();
        ListAdapter items = d.getListView().getAdapter();
        assertEquals(1, items.getCount());
        assertEquals(activity.getString(R.string.turn_on_bluetooth_dialog), items.getItem(0));
        d.getListView().performItemClick(null, 0, 0);
        assertNull(prefs.getString("device_name", null));
        // With Bluetooth on but no bonded devices, the single row reports that no device is
        // paired.
        shadowOf(bt).setEnabled(true);
        click("force_connection");
        assertEquals(activity.getString(R.string.no_paired_device), dialog().getListView().getAdapter().getItem(0));
    }

    private void submit(String tag, int child)
    {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        RadioGroup group = f.getView().findViewById(R.id.moodRadioGroup);
        group.check(group.getChildAt(child).getId());
        f.getView().findViewById(R.id.submitButton).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void babyAndAnySoundDialogs()
    {
        open();
        // The baby reminder dialog opens with the third option (index 2) checked; submitting index
        // 4 stores 4 in baby_looping.
        click("baby_reminder");
        RadioGroup group = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Sample Fragment")).getView().findViewById(R.id.moodRadioGroup);
        assertEquals(group.getChildAt(2).getId(), group.getCheckedRadioButtonId());
        submit("Sample Fragment", 4);
        assertEquals(4, prefs.getInt("baby_looping", -1));
        // Choosing option 1 in the sound dialog stores route_any_sound as false.
        click("any_sound_enable");
        submit("Sound Fragment", 1);
        assertFalse(prefs.getBoolean("route_any_sound", true));
    }

    @Test
    public void connectSoundDefaultOrValidatedRingtone()
    {
        open();
        click("sound_enable");
        // The positive button keeps the bundled raw sound, stored as an android.resource URI.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.quarador, prefs.getString("sound_file", null));
        Uri good = Uri.parse("content://media/internal/audio/media/7");
        // Only URIs registered with ShadowMediaPlayer can be loaded; this one gets a 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, good), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ringtone(good);
        assertEquals(good.toString(), prefs.getString("sound_file", null));
        // An unregistered URI is rejected with the invalid_ringtone toast, and the earlier choice
        // is kept.
        ringtone(Uri.parse("content://media/internal/audio/media/8"));
        assertEquals(good.toString(), prefs.getString("sound_file", null));
        assertEquals(activity.getString(R.string.invalid_ringtone), ShadowToast.getTextOfLatestToast());
        // Picking nothing also shows a toast, which makes two in all, and the choice stays the
        // same.
        ringtone(null);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(good.toString(), prefs.getString("sound_file", null));
    }

    @Test
    public void appChooserVoiceItemsAndWaze()
    {
        open();
        // With no activity resolving ACTION_INSTALL_TTS_DATA, weather_enable is disabled and its
        // title carries the suffix.
        assertTrue(pref("weather_enable").getTitle().toString().endsWith(" (Not supported)"));
        assertFalse(pref("weather_enable").isEnabled());
        // A launcher app for the chooser to list.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app("com.example.maps", "Maps"));
        click("launch_app");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), started.getComponent().getClassName());
        AppInfoActivity chooser = Robolectric.buildActivity(AppInfoActivity.class, started).setup().get();
        // The chooser's list is the first child of its content view; tapping Maps stores the
        // package and finishes the chooser.
        ListView apps = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < apps.getCount(); i++)
            if ("Maps".equals(apps.getItemAtPosition(i)))
                apps.performItemClick(null, i, i);
        assertEquals("com.example.maps", prefs.getString("launch_app_package", null));
        assertTrue(chooser.isFinishing());
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With usage-stats access set to ignored, waze_enable opens the usage access settings and
        // shows the waze_usage toast.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        click("waze_enable");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.waze_usage), ShadowToast.getTextOfLatestToast());
        // Once a TTS installer resolves, the reopened screen enables weather_enable, and tapping
        // it starts a speech-data check with request code 33.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), app("com.example.tts", "TTS"));
        open();
        assertTrue(pref("weather_enable").isEnabled());
        click("weather_enable");
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        assertEquals(33, check.requestCode);
    }

    private static ResolveInfo app(String pkg, String label)
    {
        // Builds a launcher entry whose label is nonLocalizedLabel and whose activity name is pkg
        // + ".Main"; isDefault marks it as matching the default category.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.nonLocalizedLabel = label;
        info.isDefault = true;
        return info;
    }
}
