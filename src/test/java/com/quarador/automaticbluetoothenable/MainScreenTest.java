/*
 * Exercises the intro and the main screen under Robolectric with the main looper paused. idle
 * advances that looper's clock so posted and delayed work runs. started, popup and chosen read
 * what the shadow application recorded: the next started activity, the latest popup window's text,
 * and the intent wrapped in a chooser. setUp resets the statics MainActivity.ad_counter and
 * mInterstitialAd, which otherwise carry over between tests. main() builds MainActivity and then
 * waits 1 s, so work posted within its first second has run before any assertion.
 */
package com.quarador.automaticbluetoothenable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MainActivity.ad_counter = -1;
        MainActivity.mInterstitialAd = null;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        return a;
    }

    void click(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        // idle(0) runs whatever the button click posted without moving the clock.
        idle(0);
    }

    String popup() {
        // This cast assumes the popup's content view is itself a TextView; otherwise it throws.
        return ((TextView) shadowOf(app).getLatestPopupWindow().getContentView()).getText().toString();
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    Intent chosen() {
        Intent chooser = started();
        // Shares are wrapped in a chooser, and the real intent is carried in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // One tip per launch in turn, wrapping after 7; main screen after 5 s or at once with disable_intro.
    @Test
    public void introTips() {
        String[] tips = app.getResources().getStringArray(R.array.intro_array);
        assertEquals(7, tips.length);
        // Eight launches cover all seven tips and the wrap back to tips[0] on the eighth launch (8
        // % 7 = 1 is the index after that, 7 % 7 = 0 is the wrap).
        for (int i = 0; i < 8; i++) {
            long t = SystemClock.uptimeMillis();
            AppIntro a = Robolectric.buildActivity(AppIntro.class).setup().get();
            assertEquals(tips[i % 7], ((TextView) a.findViewById(R.id.tips)).getText().toString());
            if (i == 0) {
                // t is read before the build, so idling to t + 4900 stops 100 ms short of 5 s and
                // nothing has started yet. 200 ms more passes the 5 s mark, and the main screen
                // starts while the intro finishes.
                idle(t + 4900 - SystemClock.uptimeMillis());
                assertNull(started());
                idle(200);
                assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
                assertTrue(a.isFinishing());
            }
        }
        prefs.edit().putBoolean("disable_intro", true).commit();
        // Clearing the queue means the next started() can only see what the disable_intro launch
        // starts.
        shadowOf(app).clearNextStartedActivities();
        // Only create() runs here. The assertion right after shows that with disable_intro the
        // main screen is started without any idle.
        AppIntro a = Robolectric.buildActivity(AppIntro.class).create().get();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // Power starts the service (promote tooltip on the first time only); running, it confirms and stops it.
    @Test
    public void powerStartsAndStops() {
        MainActivity a = main();
        // Services started during setup are cleared, so the next lookup sees only what the click
        // started.
        shadowOf(app).clearStartedServices();
        a.findViewById(R.id.button).performClick();
        assertEquals(AutomaticBluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("stop_it", true));
        assertEquals(app.getString(R.string.app_started), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.promote_dialog), popup());
        // 600 ms lets the reveal circle grow to cover the whole view, so even the two opposite
        // corner pixels carry its colour.
        idle(600);
        View reveal = a.findViewById(R.id.reveal);
        Bitmap b = Bitmap.createBitmap(reveal.getWidth(), reveal.getHeight(), Bitmap.Config.ARGB_8888);
        reveal.draw(new Canvas(b));
        assertEquals(0xFF448AFF, b.getPixel(0, 0));
        assertEquals(0xFF448AFF, b.getPixel(reveal.getWidth() - 1, reveal.getHeight() - 1));
        Object tip = shadowOf(app).getLatestPopupWindow();
        // The shadow activity manager still lists no running service, so this click starts the
        // service again. The same popup stays the latest, which shows the promote tooltip appears
        // on the first start only.
        a.findViewById(R.id.button).performClick();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertSame(tip, shadowOf(app).getLatestPopupWindow());

        // Listing a RunningServiceInfo for the service makes the app see it as running, which
        // turns the power click into a stop confirmation.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, AutomaticBluetoothService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        a.findViewById(R.id.button).performClick();
        // The negative button keeps the service: nothing is stopped and stop_it stays false.
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(prefs.getBoolean("stop_it", true));
        a.findViewById(R.id.button).performClick();
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(AutomaticBluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("stop_it", false));
        assertEquals(app.getString(R.string.app_stopped), ShadowToast.getTextOfLatestToast());
        // Stopping must not also start the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    // The tutorial is offered on the first start only and walks the four targets, then the power tooltip.
    @Test
    public void tutorial() {
        // Fresh preferences count as a first start, so the tutorial offer is the latest dialog.
        main();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        click(d, Dialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        // Each tutorial target is a dialog whose content's first child shows the title. Clicking
        // the content moves to the next target, and the power tooltip follows the fourth.
        for (int id : new int[] {R.string.power_button_title, R.string.settings_button_title, R.string.graph_button_title, R.string.share_button_title}) {
            Dialog t = ShadowDialog.getLatestDialog();
            ViewGroup content = (ViewGroup) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(app.getString(id), ((TextView) content.getChildAt(0)).getText().toString());
            content.performClick();
            idle(0);
        }
        assertEquals(app.getString(R.string.power_tooltip), popup());
        int shown = ShadowDialog.getShownDialogs().size();
        // A second main screen adds no shown dialogs, which proves the offer appears on the first
        // start only.
        main();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // Share, and the share dialog after the first power-on, open a chooser with the store link.
    @Test
    public void share() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        c.get().findViewById(R.id.invite).performClick();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.quarador.automaticbluetoothenable", send.getStringExtra(Intent.EXTRA_TEXT));
        // The first power-on, followed by a pause and resume, brings up both the share dialog and
        // the special features tooltip asserted below.
        c.get().findViewById(R.id.button).performClick();
        c.pause().resume();
        idle(0);
        assertEquals(app.getString(R.string.special_features_tooltip), popup());
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // The dialog's positive button shares the same text as the invite button.
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), chosen().getStringExtra(Intent.EXTRA_TEXT));
    }

    // Back shows the reminder unless the service was last started here.
    @Test
    public void leaving() {
        MainActivity a = main();
        a.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        // The neutral button closes the reminder and keeps the screen open.
        click(d, Dialog.BUTTON_NEUTRAL);
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        prefs.edit().putBoolean("stop_it", true).commit();
        a.onBackPressed();
        // The first argument is evaluated before the assignment, so this compares the old dialog
        // with the new one and rebinds d in one expression.
        assertNotSame(d, d = ShadowDialog.getLatestDialog());
        click(d, Dialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        a = main();
        // With stop_it false, back finishes at once and opens no dialog, so the latest dialog
        // stays the one from before the press.
        prefs.edit().putBoolean("stop_it", false).commit();
        d = ShadowDialog.getLatestDialog();
        a.onBackPressed();
        assertSame(d, ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());
    }

    // The rating request comes on the third launch; its feedback action sends mail.
    @Test
    public void rating() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registering a handler for the market: details URI lets the rating prompt resolve an app
        // store activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), store);
        main();
        main();
        // Two launches bring no rating dialog and the third does, so the launch count carries over
        // across activity instances.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // bt_negative is the prompt's feedback action; it opens a chooser around a SENDTO intent
        // with a mailto: URI.
        d.findViewById(com.pixplicity.generate.R.id.bt_negative).performClick();
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }
}
