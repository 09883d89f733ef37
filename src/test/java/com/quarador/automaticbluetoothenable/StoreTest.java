/*
 * Checks FeaturesActivity's card pager, the purchase flow ending unpaid, and how ownership flags
 * drive ads and the features button in MainActivity. store() and main() build the activities and
 * let one second of main-thread time pass. cards() pages through every card to read its title and
 * button text, and buy() taps one card's button and returns any new dialog. Purchases are seeded
 * straight into shared preferences as buy_* flags. MainActivity's static ad state is reset before
 * each test because it survives from one test to the next.
 */
package com.quarador.automaticbluetoothenable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.widget.TextView;

import com.quarador.automaticbluetoothenable.viewpagercards.CardAdapter;
import com.quarador.automaticbluetoothenable.viewpagercards.CardPagerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both fields are static; -1 is the starting value that the owner checks in ads expect to
        // stay unchanged.
        MainActivity.ad_counter = -1;
        MainActivity.mInterstitialAd = null;
    }

    static void idle() {
        // Advances the main looper clock by one second, so work delayed by up to that long also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    FeaturesActivity store() {
        FeaturesActivity a = Robolectric.buildActivity(FeaturesActivity.class).setup().get();
        idle();
        return a;
    }

    List<String> cards(FeaturesActivity a) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        CardPagerAdapter adapter = (CardPagerAdapter) pager.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only the current card is enlarged (elevation MAX_ELEVATION_FACTOR times the base,
            // scale 1.1), so each card is made current before it is checked.
            pager.setCurrentItem(i, false);
            idle();
            CardView card = adapter.getCardViewAt(i);
            assertEquals(CardAdapter.MAX_ELEVATION_FACTOR * adapter.getBaseElevation(), card.getCardElevation(), 0.01f);
            assertEquals(1.1f, card.getScaleX(), 0.001f);
            // Each entry reads as title/button text.
            out.add(((TextView) card.findViewById(R.id.titleTextView)).getText() + "/" + ((TextView) card.findViewById(R.id.addButton)).getText());
        }
        return out;
    }

    String s(int id) {
        return app.getString(id);
    }

    // One card per feature not owned in product_key order, the trial card last, each with its SKU.
    @Test
    public void cards() {
        // buy is the suffix for the regular button text; pkg is prefixed to product keys to form
        // the SKUs.
        String buy = "/" + s(R.string.regular_button_text), pkg = app.getPackageName() + ".";
        FeaturesActivity a = store();
        assertEquals(List.of(s(R.string.fast_connection_title) + buy, s(R.string.force_connection_title) + buy,
                s(R.string.stable_connection_title) + buy, s(R.string.super_fast_connection_title) + buy,
                s(R.string.remove_ads_title) + buy, s(R.string.buy_all_title) + "/" + s(R.string.trial_button_text)), cards(a));
        assertEquals(List.of(pkg + "fast_connection", pkg + "force_connection", pkg + "stable_connection",
                pkg + "super_fast_connection", pkg + "remove_ads", pkg + "trial"), a.all_products);
        // Owning force_connection removes its card, and buy_all_features removes the trial card,
        // which leaves four.
        prefs.edit().putBoolean("buy_force_connection", true).putBoolean("buy_all_features", true).commit();
        a = store();
        assertEquals(List.of(s(R.string.fast_connection_title) + buy, s(R.string.stable_connection_title) + buy,
                s(R.string.super_fast_connection_title) + buy, s(R.string.remove_ads_title) + buy), cards(a));
        assertEquals(List.of(pkg + "fast_connection", pkg + "stable_connection", pkg + "super_fast_connection", pkg + "remove_ads"), a.all_products);
    }

    Dialog buy(int card) {
        FeaturesActivity a = store();
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(card, false);
        idle();
        // Clears toasts and remembers the latest dialog so that a new one can be told apart.
        ShadowToast.reset();
        Dialog last = ShadowDialog.getLatestDialog();
        ((CardPagerAdapter) ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter()).getCardViewAt(card).findViewById(R.id.addButton).performClick();
        idle();
        // The purchase never completes here, so every tap shows the feature_not_added toast.
        assertEquals(s(R.string.feature_not_added), ShadowToast.getTextOfLatestToast());
        Dialog d = ShadowDialog.getLatestDialog();
        // null means no new dialog was shown.
        return d == last ? null : d;
    }

    // A purchase ends unpaid here: "not added" toast and the not-happy dialog until a button clears it.
    @Test
    public void purchaseUnpaid() {
        AlertDialog d = (AlertDialog) buy(0);
        assertTrue(d.isShowing());
        // Pressing the button clears show_happy_dialog, so the next purchase shows no dialog.
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertFalse(prefs.getBoolean("show_happy_dialog", true));
        assertNull(buy(1));
        prefs.edit().putBoolean("show_happy_dialog", true).commit();
        ((AlertDialog) buy(5)).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(prefs.getBoolean("show_happy_dialog", true));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertNull(buy(5));
    }

    MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    // Unsupported inventory keeps the stored flags; the main screen follows them.
    @Test
    public void ownership() {
        prefs.edit().putBoolean("buy_remove_ads", true).putBoolean("buy_force_connection", true).commit();
        // Opening the store leaves the stored flags unchanged.
        store();
        MainActivity a = main();
        assertTrue(prefs.getBoolean("buy_remove_ads", false));
        assertTrue(prefs.getBoolean("buy_force_connection", false));
        assertFalse(prefs.getBoolean("buy_all_features", false));
        // remove_ads alone detaches the ad banner but keeps the features button; all features
        // removes both; owning neither shows both.
        assertNull(a.mAdView.getParent());
        assertNotNull(a.findViewById(R.id.features));
        prefs.edit().putBoolean("buy_remove_ads", false).putBoolean("buy_all_features", true).commit();
        a = main();
        assertTrue(prefs.getBoolean("buy_all_features", false));
        assertNull(a.mAdView.getParent());
        assertNull(a.findViewById(R.id.features));
        prefs.edit().putBoolean("buy_all_features", false).commit();
        a = main();
        assertNotNull(a.mAdView.getParent());
        assertNotNull(a.findViewById(R.id.features));
    }

    // Settings and graphs show a loaded interstitial; one not loaded is retried on resume; owners see none.
    @Test
    public void ads() {
        prefs.edit().putLong("end_driving_time", 1).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // ad_counter is asserted after each step: 1 after opening settings, 0 after graphs, 1
        // after pause and resume, and 2 after another graphs screen once the looper has idled.
        c.get().findViewById(R.id.settings).performClick();
        Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).create();
        assertEquals(1, MainActivity.ad_counter);
        c.get().findViewById(R.id.graphs).performClick();
        Robolectric.buildActivity(StackedBarActivity.class, shadowOf(app).getNextStartedActivity()).create();
        assertEquals(0, MainActivity.ad_counter);
        c.pause().resume();
        assertEquals(1, MainActivity.ad_counter);
        idle();
        Robolectric.buildActivity(StackedBarActivity.class).create();
        assertEquals(2, MainActivity.ad_counter);
        idle();
        // Each ownership or opt-out flag on its own, with every other preference cleared, keeps
        // the counter at -1 through the main and settings screens.
        for (String key : new String[] {"buy_remove_ads", "buy_all_features", "disable_full_screen_ads"}) {
            prefs.edit().clear().putBoolean(key, true).commit();
            MainActivity.ad_counter = -1;
            main();
            Robolectric.buildActivity(SettingsActivity.class).create();
            assertEquals(-1, MainActivity.ad_counter);
        }
    }
}
