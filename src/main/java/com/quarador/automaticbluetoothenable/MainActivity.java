/*
 * Runs the app's main screen, where a power button starts or stops AutomaticBluetoothService and
 * further buttons open settings, graphs, sharing and, unless everything is bought, a features
 * screen. onCreate checks for Google Play services and a Bluetooth adapter, and sets the click
 * listeners only when both are present. It also loads in-app and subscription purchases through
 * Checkout and prepares banner and interstitial ads. Purchase state is kept in default
 * SharedPreferences flags such as buy_remove_ads and buy_all_features: InventoryCallback writes
 * them, and update_ui, displayAd and reloadAds read them. The interstitial and its counter are
 * static, so displayAd needs only a preferences object, and static helpers register and remove
 * activity-transition updates for entering a vehicle.
 */
package com.quarador.automaticbluetoothenable;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pixplicity.generate.OnFeedbackListener;
import com.pixplicity.generate.Rate;

import es.dmoral.toasty.Toasty;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.List;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class MainActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {
    AdView mAdView;
    /**
     * Static so the static displayAd can reach it. reloadAds builds it, its onAdClosed listener
     * reloads it, and onDestroy clears it when the activity is finishing.
     */
    static InterstitialAd mInterstitialAd;
    RelativeLayout layout;
    private Button featuresButton;
    private CircularRevealView revealView;
    private ImageView image, button, graphs_btn, invite_btn;
    private Rate mRateBar;
    private int backgroundColor;
    SimpleTooltip tooltip;
    Handler handler;
    int maxX, maxY;
    FrameLayout mFrameLayout;
    SharedPreferences prefsy;
    protected TextView mRootStatusSummary;
    ScrollView scrollview;
    /**
     * Product suffixes. onCreate prefixes each one with the package name to form SKU ids, and
     * InventoryCallback stores each as a preference named "buy_" plus the key, for example
     * "buy_remove_ads".
     */
    public static String[] product_key = {"fast_connection", "force_connection","stable_connection","super_fast_connection","remove_ads"};
    private Inventory mInventory;
    /**
     * Created at field initialisation with this activity. onCreate starts it before making the
     * inventory, and onDestroy stops it.
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, MyApplication.get().getBilling());
    ArrayList<String> in_app_products = new ArrayList<String>();
    /**
     * Interstitial state shared with displayAd and onResume. It is -1 before any attempt, 0 after
     * an attempt that found no loaded ad (onResume retries on 0), and 1 or more once an ad has
     * been shown.
     */
    static int ad_counter = -1;
    Intent last_intent = null;
    /**
     * One-shot flags set by click handlers and read by the next onResume. They make a tooltip
     * appear when the user comes back from the screen the click opened.
     */
    boolean show_features_tooltip = false, show_invite_tooltip = false;
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * The order matters: preferences are read before the rate bar and ads, and Checkout is started
     * before its inventory is made. Listeners are set only after the Play services and Bluetooth
     * checks pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFrameLayout = (FrameLayout) findViewById(R.id.FrameContainer);
        revealView = (CircularRevealView) findViewById(R.id.reveal);
        button = (ImageView) findViewById(R.id.button);
        graphs_btn = (ImageView) findViewById(R.id.graphs);
        graphs_btn.setImageDrawable(new IconicsDrawable(this)
                .icon(CommunityMaterial.Icon.cmd_chart_bar)
                .color(ContextCompat.getColor(getBaseContext(), R.color.heaven_white))
                .sizeDp(36));
        invite_btn = (ImageView) findViewById(R.id.invite);
        invite_btn.setImageDrawable(new IconicsDrawable(this)
                .icon(CommunityMaterial.Icon.cmd_share_variant)
                .color(ContextCompat.getColor(getBaseContext(), R.color.heaven_white))
                .sizeDp(36));
        featuresButton = (Button) findViewById(R.id.features);
        mAdView = (AdView)findViewById(R.id.adView);
        scrollview = (ScrollView) findViewById(R.id.scrollView);
        getSupportActionBar().hide();
        // Toasty.Config applies to the whole process, so success and warning toasts everywhere get
        // the white colour with blue text.
        Toasty.Config.getInstance()
                .setSuccessColor(ContextCompat.getColor(getBaseContext(), R.color.heaven_white))
                .setWarningColor(ContextCompat.getColor(getBaseContext(), R.color.heaven_white))
                .setTextColor(ContextCompat.getColor(getBaseContext(), R.color.blue_primary))
                .apply();

        // The features button starts detached. update_ui later re-attaches it through
        // showFeatureButton, and does so only while buy_all_features is false.
        mFrameLayout.removeView(featuresButton);
        prefsy = PreferenceManager.getDefaultSharedPreferences(this);
        // The rate bar is built with a trigger count of 3, and each launch calls count once before
        // asking it to show its request.
        showRateBar();
        if(mRateBar !=null) {
            mRateBar.count();
            mRateBar.showRequest();
        }
        // Clearing the static interstitial makes reloadAds build a new one for this activity
        // instead of reusing the one from an earlier instance.
        mInterstitialAd = null;
        reloadAds();

        String pkg = getApplicationContext().getPackageName();
        // Builds the five in-app SKU ids in the form "<package>.<key>", for example
        // "<package>.remove_ads".
        for(int i=0;i<product_key.length;i++) {
            in_app_products.add(pkg+"."+product_key[i]);
        }
        mCheckout.start();
        mInventory = mCheckout.makeInventory();
        // One request loads all purchases, the in-app SKUs and the single "<package>.trial"
        // subscription, and passes the result to InventoryCallback.
        mInventory.load(Inventory.Request.create()
                        .loadAllPurchases()
                        .loadSkus(ProductTypes.IN_APP, in_app_products)
                        .loadSkus(ProductTypes.SUBSCRIPTION, pkg+".trial"),
                new InventoryCallback());

        // Usage-stats access is requested only when the waze_enable setting is on and the device
        // runs Android 7.0 (N) or later.
        if(prefsy.getBoolean("waze_enable", false)==true&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SettingsActivity.requestUsageStatsPermission(getBaseContext());
        }

        Drawable[] backgrounds = new Drawable[2];
        Display mdisp = getWindowManager().getDefaultDisplay();
        Point mdispSize = new Point();
        mdisp.getSize(mdispSize);
        maxX = mdispSize.x;
        maxY = mdispSize.y;

        // A failed check has already shown a dialog. In that case, as when the device has no
        // Bluetooth adapter, none of the listeners below are set.
        if(!checkForGooglePlayServices()) {

        }
        else if(BluetoothAdapter.getDefaultAdapter() == null)
        {
            show_bluetooth_dialog();
            Bundle params = new Bundle();
            params.putBoolean("bluetooth_not_supported", true);
            mFirebaseAnalytics.logEvent("bluetooth_not_supported", params);
        }
        else {

            graphs_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle params = new Bundle();
                    // An end_driving_time of 0 means no drive has been recorded yet, so the graphs
                    // stay locked and a dialog explains how to unlock them.
                    long end_driving_time = prefsy.getLong("end_driving_time", 0);
                    if(end_driving_time!=0) {
                        // Set before the graphs screen opens, so the next onResume shows the
                        // invite tooltip when the user returns.
                        show_invite_tooltip = true;
                        Intent stackedActivity = new Intent(MainActivity.this, StackedBarActivity.class);
                        openScreen(stackedActivity);
                        last_intent = stackedActivity;
                        params.putBoolean("graphs", true);
                        mFirebaseAnalytics.logEvent("graphs_button_unlock", params);
                    }
                    else {
                        show_unlock_graph_dialog();
                        params.putBoolean("graphs", true);
                        mFirebaseAnalytics.logEvent("graphs_btn_lock", params);
                    }
                }
            });

            invite_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open_share_window();
                    Bundle params = new Bundle();
                    params.putBoolean("invite", true);
                    mFirebaseAnalytics.logEvent("invite_button", params);
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is a toggle. A running service leads to an ad attempt and a
                    // dialog asking to confirm the stop; a stopped service is started right away.
                    if (isMyServiceRunning(AutomaticBluetoothService.class)) {
                        displayAd(prefsy);
                        show_power_off_dialog(v);
                    } else {
                        boolean show_promote_dialog = prefsy.getBoolean("show_promote_dialog", true);
                        SharedPreferences.Editor editor = prefsy.edit();
                        // stop_it is committed as false before the service starts. onBackPressed
                        // reads it to decide whether to show the reminder dialog.
                        editor.putBoolean("stop_it", false);
                        editor.commit();
                        int color = Color.parseColor("#448AFF");
                        featuresButton.setTextColor(color);
                        // The reveal starts at the button centre, measured in revealView
                        // coordinates, with a starting radius of half the button height and a
                        // duration of 500 ms.
                        Point p = getLocationInView(revealView, v);
                        revealView.reveal(p.x, p.y, color, v.getHeight()/2, 500, null);
                        startService(new Intent(getBaseContext(), AutomaticBluetoothService.class));
                        Toasty.success(getBaseContext(), getString(R.string.app_started), Toast.LENGTH_SHORT, true).show();
                        Bundle params = new Bundle();
                        params.putBoolean("power_on", true);
                        mFirebaseAnalytics.logEvent("powerON", params);
                        // The promote tooltip appears only on the first start, because its flag is
                        // cleared straight away and later starts skip this branch.
                        if(show_promote_dialog==true) {
                            editor.putBoolean("show_promote_dialog", false).commit();

                            boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);
                            if(buy_all_features==false) {
                                // Read by onResume, which then shows the share dialog and the
                                // features tooltip if the features button is attached.
                                show_features_tooltip = true;
                            }
                            show_tooltip_view(image, getString(R.string.promote_dialog), Gravity.TOP);
                        }
                    }
                }
            });
            // The settings icon starts in the current background colour: grey #303030 when the
            // service is stopped, blue #448AFF when it runs. It therefore looks as if it fades in
            // to white.
            if (isMyServiceRunning(AutomaticBluetoothService.class) == false) {
                backgroundColor = Color.parseColor("#303030");
                featuresButton.setTextColor(backgroundColor);
                scrollview.setBackgroundColor(backgroundColor);
                backgrounds[0] =  new IconicsDrawable(this)
                        .icon(CommunityMaterial.Icon.cmd_settings)
                        .color(backgroundColor)
                        .sizeDp(36);
            } else {
                int color = Color.parseColor("#448AFF");
                featuresButton.setTextColor(color);
                scrollview.setBackgroundColor(color);
                backgrounds[0] = new IconicsDrawable(this)
                        .icon(CommunityMaterial.Icon.cmd_settings)
                        .color(color)
                        .sizeDp(36);
            }
            backgrounds[1] = new IconicsDrawable(this)
                    .icon(CommunityMaterial.Icon.cmd_settings)
                    .color(Color.WHITE)
                    .sizeDp(36);
            // Fades from backgrounds[0] to the white icon over 2000 ms while the rotation
            // animation plays on the same view.
            TransitionDrawable crossfader = new TransitionDrawable(backgrounds);
            image = (ImageView) findViewById(R.id.settings);
            image.setImageDrawable(crossfader);
            crossfader.startTransition(2000);
            final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
            image.startAnimation(rotation);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
                    openScreen(settings);
                    last_intent = settings;
                    Bundle params = new Bundle();
                    params.putBoolean("settings", true);
                    mFirebaseAnalytics.logEvent("settings_button", params);
                }
            });
            boolean show_tutorial = prefsy.getBoolean("show_tutorial", true);
            // The flag is committed before the dialog opens, so the tutorial is offered once even
            // if the dialog is dismissed or the app is closed.
            if(show_tutorial) {
                SharedPreferences.Editor editor = prefsy.edit();
                editor.putBoolean("show_tutorial", false);
                editor.commit();
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.quick_tutorial));
                alertDialog.setMessage(getString(R.string.tutorial_dialog));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.sure),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showTutorial();
                                dialog.dismiss();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
            long end_driving_time = prefsy.getLong("end_driving_time", 0);
            boolean launch_second_time = prefsy.getBoolean("launch_second_time", true);
            // Shows the graph tip once, on the first launch after a drive has been recorded, and
            // clears launch_second_time so it does not repeat.
            if(end_driving_time!=0&&launch_second_time) {
                SharedPreferences.Editor editor = prefsy.edit();
                editor.putBoolean("launch_second_time", false).commit();
                show_tooltip_view(graphs_btn, getString(R.string.unlock_graph_tip), Gravity.TOP);
            }
        }
    }

    /**
     * Shared by the settings, graphs and features buttons to open their screen.
     */
    private void openScreen(Intent intent) {
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
        boolean disable_full_screen_ads = prefsy.getBoolean("disable_full_screen_ads", false);
        boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);
        if(disable_full_screen_ads==false&&buy_remove_ads==false&&buy_all_features==false) {
            startActivity(intent);
        }
        else if(intent!=null) {
            startActivity(intent);
        }
    }

    /**
     * Shows the interstitial only when none of the three ad-free flags is set. Trace from the
     * start: ad_counter is -1, a shown ad raises it to 0 and the next line lifts it to 1, so a
     * shown ad leaves it at 1 or more. If no ad is loaded, it is set to 0 and onResume calls this
     * method again.
     */
    public static void displayAd(SharedPreferences prefs) {
        boolean buy_remove_ads = prefs.getBoolean("buy_remove_ads", false);
        boolean disable_full_screen_ads = prefs.getBoolean("disable_full_screen_ads", false);
        boolean buy_all_features = prefs.getBoolean("buy_all_features", false);
        if(disable_full_screen_ads==false&&buy_remove_ads==false&&buy_all_features==false) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                ad_counter++;
                if (ad_counter == 0) ad_counter++;
            } else {
                ad_counter = 0;
            }
        }
    }

    /**
     * Does nothing once all features or ad removal has been bought. Otherwise it re-adds the
     * banner if update_ui removed it. With no interstitial it initialises MobileAds and loads the
     * banner and the interstitial with one request; with an interstitial that is not loaded it
     * only requests a new one.
     */
    private void reloadAds() {
        boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);

        if(buy_all_features==false&&buy_remove_ads==false) {
            if(mAdView.getParent()==null) {
                mFrameLayout.addView(mAdView);
            }
            if(mInterstitialAd==null) {
                MobileAds.initialize(MainActivity.this, "ca-app-pub-0000000000000000~0000000000");
                final AdView adView = new AdView(MainActivity.this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                mInterstitialAd = new InterstitialAd(MainActivity.this);
                mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/2222222222");
                mInterstitialAd.loadAd(adRequest);
                // Reloading when an ad closes keeps one ready for the next displayAd call.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                    }

                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        super.onAdFailedToLoad(errorCode);
                    }
                });
            }
            else if(mInterstitialAd.isLoaded()==false) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }

        }
    }

    /**
     * Highlights the power, settings, graph and share buttons in that order, and shows the
     * power-button tooltip when the sequence finishes.
     */
    private void showTutorial() {
        TapTargetSequence sequence = new TapTargetSequence(this)
                .targets(
                        TapTarget.forView(findViewById(R.id.button), getString(R.string.power_button_title), getString(R.string.power_button_info)).
                                outerCircleColor(R.color.heaven_white).
                                transparentTarget(true).
                                textColor(R.color.black_primary),
                        TapTarget.forView(findViewById(R.id.settings), getString(R.string.settings_button_title), getString(R.string.settings_button_info)).
                                outerCircleColor(R.color.heaven_white).
                                transparentTarget(true).
                                textColor(R.color.black_primary),
                        TapTarget.forView(findViewById(R.id.graphs), getString(R.string.graph_button_title), getString(R.string.graph_button_info)).
                                outerCircleColor(R.color.heaven_white).
                                transparentTarget(true).
                                textColor(R.color.black_primary),
                        TapTarget.forView(findViewById(R.id.invite), getString(R.string.share_button_title), getString(R.string.share_button_info)).
                                outerCircleColor(R.color.heaven_white).
                                transparentTarget(true).
                                textColor(R.color.black_primary)
                        )
                .listener(new TapTargetSequence.Listener() {

                    @Override
                    public void onSequenceFinish() {
                        show_tooltip_view(button, getString(R.string.power_tooltip), Gravity.TOP);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                });
        // A tap on the outer circle counts as cancelling the current target, and the sequence then
        // moves on to the next one rather than stopping.
        sequence.continueOnCancel(true);
        sequence.considerOuterCircleCanceled(true);
        sequence.start();
    }

    /**
     * The check on getParent keeps repeated update_ui calls from adding the button twice. The
     * slide animation and click listener are set each time the button is attached.
     */
    private void showFeatureButton() {
        boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);
        if(buy_all_features==false&&featuresButton.getParent()==null) {
            mFrameLayout.addView(featuresButton);
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide);
            featuresButton.startAnimation(slide);
            featuresButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent featuresActivity = new Intent(MainActivity.this, FeaturesActivity.class);
                    openScreen(featuresActivity);
                    last_intent = featuresActivity;
                    Bundle params = new Bundle();
                    params.putBoolean("features", true);
                    mFirebaseAnalytics.logEvent("features_button", params);
                }
            });
        }
    }

    /**
     * Returns the centre of target in src's coordinates, taken from the difference of their
     * on-screen positions. Example: src at (0, 100) and target at (200, 400), size 80×80, give
     * (200-0+40, 400-100+40) = (240, 340).
     */
    private Point getLocationInView(View src, View target) {
        final int[] l0 = new int[2];
        src.getLocationOnScreen(l0);

        final int[] l1 = new int[2];
        target.getLocationOnScreen(l1);
        l1[0] = l1[0] - l0[0] + target.getWidth() / 2;
        l1[1] = l1[1] - l0[1] + target.getHeight() / 2;
        return new Point(l1[0], l1[1]);
    }

    /**
     * Any result other than SUCCESS logs a play_services_fail event, shows a message dialog and
     * returns false.
     */
    private boolean checkForGooglePlayServices() {
        //checking for Google Play services
        boolean bolResult = true;
        GoogleApiAvailability mGoogleApiAvailability =
                GoogleApiAvailability.getInstance();
        int intPlayAvailable = mGoogleApiAvailability
                .isGooglePlayServicesAvailable(this);
        if (intPlayAvailable != ConnectionResult.SUCCESS) {
            Bundle params = new Bundle();
            params.putBoolean("play_services_fail", true);
            mFirebaseAnalytics.logEvent("play_services_fail", params);
            AlertDialog alertDialog = new AlertDialog.Builder(
                    this, R.style.MyAlertDialogStyle)
                    .setMessage(getString(R.string.play_services_message))
                    .create();
            alertDialog.show();
            bolResult = false;
        }
        return bolResult;
    }

    /**
     * Two delayed posts: after 300 ms the reveal shrinks back to backgroundColor at the power
     * button centre, and after 500 ms layout becomes visible.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        final Point p = getLocationInView(revealView, button);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                revealView.hide(p.x, p.y, backgroundColor, 0, 500, null);
            }
        }, 300);

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                layout.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Compares the fully qualified class name with each running service reported by
     * ActivityManager, and returns true at the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * XOR toggles each flag, so a second call restores the previous state. Each flag is touched
     * only on API levels where it exists: 14, 16 and 18.
     */
    public void toggleHideyBar() {
        int uiOptions = getWindow().getDecorView()
                .getSystemUiVisibility();
        int newUiOptions = uiOptions;
        if (Build.VERSION.SDK_INT >= 14) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= 18) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView()
                .setSystemUiVisibility(newUiOptions);
    }

    /**
     * Keeps the banner and features button in line with the purchase flags. It runs after the
     * inventory loads and on every resume, and does nothing while prefsy is unset.
     */
    private void update_ui() {
        if(prefsy!=null) {
            boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
            boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);

            if (mFrameLayout == null) {
                mFrameLayout = (FrameLayout) findViewById(R.id.FrameContainer);
            }
            // Either purchase removes the banner. Without one, reloadAds re-adds it and reloads a
            // missing or unloaded interstitial.
            if (buy_all_features == true || buy_remove_ads == true) {
                if (mAdView != null) {
                    mFrameLayout.removeView(mAdView);
                }
            } else {
                if (mAdView != null) {
                    reloadAds();
                }
            }

            if (buy_all_features == true) {
                if (featuresButton != null) mFrameLayout.removeView(featuresButton);
            } else {
                if (featuresButton != null) showFeatureButton();
            }
        }
    }

    /**
     * Called once Checkout has loaded products. It writes a "buy_" flag for each known in-app SKU,
     * sets buy_all_features from the trial subscription, and then refreshes the UI.
     */
    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(Inventory.Products products) {
            SharedPreferences.Editor editor = prefsy.edit();
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            String unique_id, product_id;
            ArrayList<String> remaining_products_key = new ArrayList<>();

            // Only a supported product type is read, so an unsupported one leaves the stored flags
            // as they were.
            if (product.supported) {
                for (Sku sku : product.getSkus()) {
                    unique_id = sku.id.toString();
                    // Takes the SKU id after its last '.' (char code 46). For example
                    // "com.quarador.automaticbluetoothenable.remove_ads" gives "remove_ads", which
                    // is then compared with product_key. An id without a dot gives -1 + 1 = 0, so
                    // the whole id is kept.
                    product_id = unique_id.substring(unique_id.lastIndexOf(46)+1);
                    // A null result means the SKU has no purchase in the PURCHASED state, so its
                    // flag is written as false.
                    final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    for(int i=0;i<product_key.length;i++)
                    {
                        // The first key that matches wins, and SKUs whose suffix matches no key
                        // are skipped. Keys not bought are collected in remaining_products_key.
                        if(product_id.equals(product_key[i])) {
                            if (purchase == null) {
                                remaining_products_key.add(product_key[i]);
                                editor.putBoolean("buy_" + product_key[i], false);
                            } else {
                                editor.putBoolean("buy_" + product_key[i], true);
                            }
                            break;
                        }
                    }
                }
                // The flags are committed before update_ui reads them at the end of this callback.
                editor.commit();
            }

            final Inventory.Product product1 = products.get(ProductTypes.SUBSCRIPTION);
            if (product1.supported) {
                for (Sku sku : product1.getSkus()) {
                    unique_id = sku.id.toString();
                    product_id = unique_id.substring(unique_id.lastIndexOf(46)+1);
                    final Purchase purchase = product1.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    if (purchase != null) {
                        // A trial subscription in the PURCHASED state unlocks every feature.
                        if(product_id.equals("trial")) editor.putBoolean("buy_all_features", true);

                    } else {
                        // With no trial purchase, buy_all_features is cleared.
                        if(product_id.equals("trial")) {
                            editor.putBoolean("buy_all_features", false);
                            for(int i=0;i<remaining_products_key.size();i++) {
                                editor.putBoolean(remaining_products_key.get(i), false);
                            }
                        }
                    }
                }
                editor.commit();
            }
            update_ui();
        }
    }

    /**
     * Shown on back press while stop_it is set. Both buttons clear show_happy_dialog and log an
     * event, but only the quit button finishes the activity.
     */
    private void show_reminder_dialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(
                this, R.style.PromoteDialogStyle)
                .setMessage(R.string.reminder_dialog)
                .setPositiveButton(getString(R.string.quit_dialog_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefsy.edit().putBoolean("show_happy_dialog", false).commit();
                                Bundle params = new Bundle();
                                params.putBoolean("quit", true);
                                mFirebaseAnalytics.logEvent("quit", params);
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNeutralButton(getString(R.string.stay_dialog_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefsy.edit().putBoolean("show_happy_dialog", false).commit();
                                Bundle params = new Bundle();
                                params.putBoolean("forgot", true);
                                mFirebaseAnalytics.logEvent("forgot", params);
                                dialog.dismiss();
                            }
                        })
                .create();
        alertDialog.show();
    }

    /**
     * A single-button notice shown when the graphs are tapped before any drive has been recorded.
     */
    private void show_unlock_graph_dialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(
                this, R.style.PromoteDialogStyle)
                .setMessage(R.string.unlock_graph_dialog)
                .setPositiveButton(getString(R.string.cool),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
        alertDialog.show();
    }

    /**
     * Shown from onResume together with the features tooltip. Its button opens the same share
     * chooser as the invite button.
     */
    private void show_share_dialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(
                this, R.style.PromoteDialogStyle)
                .setMessage(R.string.share_dialog)
                .setPositiveButton(getString(R.string.share),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                open_share_window();
                                Bundle params = new Bundle();
                                params.putBoolean("share_dialog", true);
                                mFirebaseAnalytics.logEvent("share_dialog", params);
                                dialog.dismiss();
                            }
                        })
                .create();
        alertDialog.show();
    }

    /**
     * Shown when the device has no Bluetooth adapter. Pressing OK tries an interstitial before the
     * dialog closes.
     */
    private void show_bluetooth_dialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(
                this, R.style.PromoteDialogStyle)
                .setMessage(R.string.bluetooth_not_supported)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                displayAd(prefsy);
                                dialog.dismiss();

                            }
                        })
                .create();
        alertDialog.show();
    }

    /**
     * On OK it commits stop_it as true, fades the reveal out toward a translucent grey, sets the
     * background and text back to grey, stops the service and logs powerOFF. Cancel only closes
     * the dialog.
     */
    private void show_power_off_dialog(final View v) {
        final AlertDialog alertDialog = new AlertDialog.Builder(
                this, R.style.PromoteDialogStyle)
                .setMessage(R.string.power_off_dialog_message)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = prefsy.edit();
                                editor.putBoolean("stop_it", true);
                                editor.commit();
                                int color = Color.parseColor("#11303030");
                                int color2 = Color.parseColor("#303030");
                                Point p = getLocationInView(revealView, v);
                                revealView.hide(p.x, p.y, color, 0, 500, null);
                                scrollview.setBackgroundColor(color2);
                                featuresButton.setTextColor(color2);
                                stopService(new Intent(getBaseContext(), AutomaticBluetoothService.class));
                                Toasty.warning(getBaseContext(), getString(R.string.app_stopped), Toast.LENGTH_SHORT, true).show();
                                Bundle params = new Bundle();
                                params.putBoolean("power_off", true);
                                mFirebaseAnalytics.logEvent("powerOFF", params);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
        alertDialog.show();
    }

    /**
     * Kept in the tooltip field so onDestroy can dismiss the last one. Any exception from building
     * or showing it is logged to Crashlytics instead of being thrown.
     */
    private void show_tooltip_view(final View v, final String message, final int position) {
        try {
            tooltip = new SimpleTooltip.Builder(this)
                    .anchorView(v)
                    .text(message)
                    .gravity(position)
                    .textColor(ContextCompat.getColor(this, R.color.heaven_white))
                    .animated(true)
                    .transparentOverlay(false)
                    .build();
            tooltip.show();

        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }
    }

    /**
     * Tapping feedback opens a mail chooser, while the rate and dismiss callbacks do nothing.
     */
    private void showRateBar() {
        mRateBar = new Rate.Builder(this)
                .setMessage(R.string.please_rate_short)
                .setMinimumInstallTime(0)
                .setTriggerCount(3)
                .setFeedbackAction(new OnFeedbackListener() {
                    @Override
                    public void onFeedbackTapped() {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto: feedback@mail.example"));
                        startActivity(Intent.createChooser(emailIntent, "Send feedback"));
                    }

                    public void onRateTapped() {

                    }

                    public void onRequestDismissed(boolean dontAskAgain) {

                    }
                })
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only one pending tooltip is handled per resume, and the features one takes priority.
        // Each flag is cleared before use so it fires once.
        if(show_features_tooltip==true) {
            show_features_tooltip = false;
            // The share dialog and the features tooltip both need the features button to be
            // attached, which it is not once all features are bought.
            if(featuresButton.getParent()!=null) {
                show_share_dialog();
                show_tooltip_view(featuresButton, getString(R.string.special_features_tooltip), Gravity.TOP);
            }
        }
        else if(show_invite_tooltip==true) {
            show_invite_tooltip = false;
            show_tooltip_view(invite_btn, getString(R.string.invite_tooltip), Gravity.TOP);
        }
        // Runs on every resume, so purchases made on another screen take effect on return.
        update_ui();
        // A counter of 0 means the last displayAd call found no loaded ad, so another attempt is
        // made here.
        if(ad_counter==0) {
            displayAd(prefsy);
        }
    }

    @Override
    public void onBackPressed() {
        // Defaults to true, so the reminder also appears when the service was never started with
        // the power button.
        boolean stop_it = prefsy.getBoolean("stop_it",true);
        if(stop_it) {
            show_reminder_dialog();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the start call in onCreate.
        mCheckout.stop();
        if(mAdView!=null) {
            mAdView.destroy();
        }
        if(tooltip!=null) {
            tooltip.dismiss();
        }
        // The static interstitial and its listener hold this activity; the next launch builds a new one.
        if(isFinishing()) {
            mInterstitialAd = null;
        }
    }

    /**
     * Registers for IN_VEHICLE enter transitions, which are delivered to
     * ActivityTransitionService. The PendingIntent uses request code 0 and FLAG_UPDATE_CURRENT so
     * that deregisterHandler can build a matching one. A failure only prints the stack trace.
     */
    public static void start_activity_transition(Context context) {
        List<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

        Intent intent = new Intent(context, ActivityTransitionService.class);
        final PendingIntent myPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Task<Void> task = ActivityRecognition.getClient(context)
                .requestActivityTransitionUpdates(request, myPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }
        });

        task.addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Builds the same PendingIntent as start_activity_transition and removes the updates,
     * cancelling the PendingIntent only after the removal succeeds.
     */
    public static void deregisterHandler(Context context) {
        Intent intent = new Intent(context, ActivityTransitionService.class);
        final PendingIntent myPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Task<Void> task = ActivityRecognition.getClient(context).removeActivityTransitionUpdates(myPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                myPendingIntent.cancel();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends the store listing link as plain text through a system chooser, using the invite title
     * as the subject.
     */
    private void open_share_window() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_invite_title));
        String sAux = "https://play.google.com/store/apps/details?id=com.quarador.automaticbluetoothenable";
        i.putExtra(Intent.EXTRA_TEXT, sAux);
        startActivity(Intent.createChooser(i, getString(R.string.app_invite_message)));
    }
}
