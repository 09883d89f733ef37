/*
 * Shows the purchasable upgrades as swipeable cards and drives in-app billing through the Checkout
 * library. onCreate adds one card and one SKU id for each feature not yet owned, in product_key
 * order. It then adds a subscription "trial" card for all features. A clicked card position
 * indexes all_products, which Button_clicked then buys. The inventory load and each successful
 * purchase record ownership as "buy_" flags in default shared preferences, and these flags also
 * decide whether ads load here. mCheckout is started in onCreate and stopped in onDestroy.
 */
package com.quarador.automaticbluetoothenable;

import static com.quarador.automaticbluetoothenable.MainActivity.product_key;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarador.automaticbluetoothenable.viewpagercards.CardItem;
import com.quarador.automaticbluetoothenable.viewpagercards.CardPagerAdapter;
import com.quarador.automaticbluetoothenable.viewpagercards.ShadowTransformer;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class FeaturesActivity extends AppCompatActivity {

    AdView mAdView;
    SharedPreferences prefsy;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean mShowingFragments = false;
    private Button mAddButton;
    private Inventory mInventory;
    private CardPagerAdapter mCardAdapter;
    private ShadowTransformer mCardShadowTransformer;
    private ViewPager mViewPager;

    /**
     * Parallel to card_text and product_key: entry i describes product_key[i]. The loop in
     * onCreate runs over this array's length, so product_key needs at least as many entries and
     * all three must keep the same order.
     */
    int[] card_titles = {
            R.string.fast_connection_title,
            R.string.force_connection_title,
            R.string.stable_connection_title,
            R.string.super_fast_connection_title,
            R.string.remove_ads_title //this is the last
    };

    int[] card_text = {
            R.string.fast_connection_text,
            R.string.force_connection_text,
            R.string.stable_connection_text,
            R.string.super_fast_connection_text,
            R.string.remove_ads_text //this is the last
    };

    /**
     * Full SKU ids of the form "<package>.<key>", one for each feature card shown.
     */
    ArrayList<String> in_app_products= new ArrayList<>();
    ArrayList<String> all_products= new ArrayList<>();

    /**
     * Bound to this activity at construction, using the Billing object obtained from
     * MyApplication.get().
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, MyApplication.get().getBilling());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.features);

        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.adapter, null);

        mAddButton = (Button) view.findViewById(R.id.addButton);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mAdView = (AdView) findViewById(R.id.adView);
        mCardAdapter = new CardPagerAdapter(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        prefsy = PreferenceManager.getDefaultSharedPreferences(this);

        reloadAds();

        // Marks that the features screen has been opened at least once.
        prefsy.edit().putBoolean("LaunchedFeaturesScreen",true).commit();

        String pkg = getApplicationContext().getPackageName();

        // Cards and SKU ids are appended in lockstep, so card position i and all_products index i
        // name the same product. For example, if fast_connection is owned, the first card and the
        // first id are both force_connection.
        for(int i = 0; i < card_titles.length; i++){
            /*
            * force_connection and stable_connection are not offered below API 17
            * */
            if((product_key[i].equals("force_connection") || product_key[i].equals("stable_connection" )) && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
                continue;
            }

            // The flag name is "buy_" plus the key, the same name that InventoryCallback and
            // PurchaseListener write.
            boolean buy_feature = prefsy.getBoolean("buy_" + product_key[i],false);

            if(!buy_feature){
                mCardAdapter.addCardItem(new CardItem(card_titles[i],card_text[i],R.string.regular_button_text));
                in_app_products.add(pkg + "." + product_key[i]);
            }
        }

        // Both names now refer to one list, so the trial id added below is also in in_app_products
        // when the inventory request is built.
        all_products = in_app_products;

        boolean all_buy = prefsy.getBoolean("buy_all_features",false);

        if(!all_buy){
            // The trial card is always added last, so its position equals the index of pkg +
            // ".trial" in all_products.
            mCardAdapter.addCardItem(new CardItem(R.string.buy_all_title,R.string.buy_all_text,R.string.trial_button_text));
            all_products.add(pkg + ".trial");
        }

        // Started before the purchase flow and the inventory are created. The flow created here is
        // the one Button_clicked later retrieves through getPurchaseFlow.
        mCheckout.start();
        mCheckout.createPurchaseFlow(new PurchaseListener());

        mInventory = mCheckout.makeInventory();
        // Requests all purchases plus SKU details for the in-app ids and the trial subscription;
        // the results arrive in InventoryCallback.onLoaded.
        mInventory.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.IN_APP, in_app_products)
                .loadSkus(ProductTypes.SUBSCRIPTION, pkg + ".trial"), new InventoryCallback());

        CoordinatorLayout CordLayout = (CoordinatorLayout) findViewById(R.id.CordLayout);
        mCardShadowTransformer = new ShadowTransformer(mViewPager, mCardAdapter,CordLayout);
        mCardShadowTransformer.enableScaling(true);
        mViewPager.setAdapter(mCardAdapter);
        mViewPager.setPageTransformer(false, mCardShadowTransformer);
        // Keeps three pages on each side of the current card alive, so nearby cards are not
        // rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setCurrentItem(0,true);
    }

    /**
     * Multiplies by the display density without rounding, e.g. 8 dp at density 2.0 gives 16.0 px.
     */
    public static float dpToPixels(int dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().density);
    }

    /**
     * Takes a card position and defers the request through whenReady until billing is connected.
     * An id containing "trial" is bought as a subscription and any other id as an in-app product.
     * The position must be below all_products.size(), or get throws IndexOutOfBoundsException.
     */
    public void Button_clicked(final int position) {

        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                String product_type = ProductTypes.IN_APP;
                if(all_products.get(position).contains("trial")){
                    product_type = ProductTypes.SUBSCRIPTION;
                }

                requests.purchase(product_type,all_products.get(position), null, mCheckout.getPurchaseFlow());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards billing activity results to Checkout, so the purchase flow can complete and
        // reach PurchaseListener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only when neither all features nor remove-ads is owned does this call MainActivity.displayAd
     * and load a banner into mAdView.
     */
    private void reloadAds() {
        boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);

        if (!buy_all_features && !buy_remove_ads) {
            MainActivity.displayAd(prefsy);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            mAdView.loadAd(adRequest);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Pairs with mCheckout.start in onCreate, releasing the checkout bound to this activity.
        mCheckout.stop();

        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Shown after a failed purchase while "show_happy_dialog" is true. Either button sets it to
     * false so the dialog does not appear again, and each button logs its own analytics event
     * before dismissing.
     */
    private void show_happy_dialog()
    {

        AlertDialog alertDialog = new AlertDialog.Builder(this,R.style.PromoteDialogStyle)
                .setMessage(R.string.not_happy_dialog)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        prefsy.edit().putBoolean("show_happy_dialog", false).commit();

                        Bundle params = new Bundle();
                        params.putBoolean("happy_dialog_ok", true);
                        mFirebaseAnalytics.logEvent("happy_dialog_ok", params);

                        dialog.dismiss();
                    }
                })
                .setNeutralButton(getString(R.string.contact), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        prefsy.edit().putBoolean("show_happy_dialog", false).commit();

                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto: support@app.example"));
                        startActivity(Intent.createChooser(emailIntent, "Bluetooth Auto Car Connection Support"));

                        Bundle params = new Bundle();
                        params.putBoolean("happy_dialog_contact", true);
                        mFirebaseAnalytics.logEvent("happy_dialog_contact", params);

                        dialog.dismiss();
                    }
                }).create();

        alertDialog.show();
    }

    /**
     * For each in-app SKU whose suffix matches a product key, sets "buy_<key>" true if a PURCHASED
     * purchase exists, and otherwise false while remembering the key. For the subscription, an
     * owned "trial" sets buy_all_features true. Otherwise it sets buy_all_features false and
     * writes false under each remembered key name. Nothing is written for a product type that is
     * not supported.
     */
    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(Inventory.Products products) {
            final SharedPreferences.Editor Edit = prefsy.edit();
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            ArrayList<String>remaining_products_key = new ArrayList<>();

            if (product.supported) {
                for (Sku sku : product.getSkus()) {
                    String unique_id = sku.id.toString();
                    // Keeps the text after the last '.', e.g. "pkg.fast_connection" gives
                    // "fast_connection". An id with no '.' is kept whole, since lastIndexOf
                    // returns -1.
                    String product_id = unique_id.substring(unique_id.lastIndexOf('.') + 1);

                    final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);

                    for (int i = 0; i < product_key.length; i++) {
                        if (product_id.equals(product_key[i])) {
                            if (purchase == null) {
                                remaining_products_key.add(product_key[i]);
                                Edit.putBoolean("buy_" + product_key[i], false);
                            } else {
                                Edit.putBoolean("buy_" + product_key[i], true);
                            }

                            break;
                        }
                    }

                    // Commits once per SKU, so flags written so far persist even if a later SKU
                    // throws.
                    Edit.commit();
                }
            }

            final Inventory.Product product_sub = products.get(ProductTypes.SUBSCRIPTION);

            if (product_sub.supported){
                for (Sku sku : product_sub.getSkus()) {
                    String unique_id = sku.id.toString();
                    String product_id = unique_id.substring(unique_id.lastIndexOf('.') + 1);

                    final Purchase purchase = product_sub.getPurchaseInState(sku, Purchase.State.PURCHASED);

                    if(purchase != null){
                        if(product_id.equals("trial")){
                            Edit.putBoolean("buy_all_features",true);
                        }
                    }
                    else{
                        if(product_id.equals("trial")){
                            Edit.putBoolean("buy_all_features",false);

                            for(int i = 0; i < remaining_products_key.size(); i++){
                                Edit.putBoolean(remaining_products_key.get(i),false);
                            }
                        }
                    }
                }

                Edit.commit();
            }
        }
    }

    private class PurchaseListener extends EmptyRequestListener<Purchase> {

        @Override
        public void onSuccess(@Nonnull Purchase purchase) {

            String unique_id = purchase.sku;

            SharedPreferences.Editor Edit = prefsy.edit();

            String toast_msg = getString(R.string.feature_added);

            // Any SKU containing "trial" grants every feature, and the plural toast text is used.
            if(unique_id.contains("trial")){
                toast_msg = getString(R.string.features_added);
                Edit.putBoolean("buy_all_features",true);
            }
            else{
                // Matches the key that directly follows a character other than '_'. For
                // "pkg.super_fast_connection", the key "fast_connection" is preceded by '_' and
                // skipped, while "super_fast_connection" is preceded by '.' and marked bought. A
                // key found at index 0 is never marked.
                for (int i = 0; i < product_key.length; i++) {
                    if(unique_id.contains(product_key[i])){
                        int index_position = unique_id.indexOf(product_key[i]);
                        if(index_position >  0){
                            String sp = unique_id.substring(index_position - 1,index_position);

                            // Skip keys that are only the tail of a longer key (e.g. "fast_connection" in "super_fast_connection")
                            if(!sp.equals("_")){
                                Edit.putBoolean("buy_" + product_key[i],true);
                                break;
                            }
                        }
                    }
                }
            }

            Edit.commit();

            Toasty.success(FeaturesActivity.this, toast_msg, Toast.LENGTH_LONG, true).show();

            // Closes the screen only on success; onError leaves it open so another card can be
            // tried.
            finish();
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // Defaults to true, so the first failed purchase shows the dialog.
            boolean show_happy_dlg = prefsy.getBoolean("show_happy_dialog", true);

            if (show_happy_dlg)
            {
                show_happy_dialog();
            }

            Toasty.warning(FeaturesActivity.this, getString(R.string.feature_not_added), Toast.LENGTH_LONG, true).show();
        }
    }
}
