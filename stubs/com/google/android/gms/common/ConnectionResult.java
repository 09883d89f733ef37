// Stand-in for Google Play services (com.google.android.gms:play-services-base): the served
// client only asks the Play services app, which these machines lack.
// Here the stand-in Play services are present.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
