// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the served
// client only forwards to the Play services app, which these machines lack.
// A plain ad service: an ad loads at once and, shown, closes again.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
