package com.quarador.automaticbluetoothenable;

import android.app.Application;

import org.solovyev.android.checkout.Billing;

/**
 * The application object. It holds the one Billing that every screen's Checkout shares; get() is
 * set in onCreate, which runs before any activity is constructed.
 */
public class MyApplication extends Application
{
    private static MyApplication sInstance;
    private Billing mBilling;

    @Override
    public void onCreate()
    {
        super.onCreate();
        sInstance = this;
        mBilling = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                // The app's licence key from the Play console goes here.
                return "YOUR_PLAY_PUBLIC_KEY";
            }
        });
    }

    public static MyApplication get()
    {
        return sInstance;
    }

    public Billing getBilling()
    {
        return mBilling;
    }
}
