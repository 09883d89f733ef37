// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the served
// client only forwards to the Play services app, which these machines lack.
// A plain ad service: an ad loads at once and, shown, closes again.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
