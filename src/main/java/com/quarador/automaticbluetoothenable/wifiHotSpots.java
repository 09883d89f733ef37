package com.quarador.automaticbluetoothenable;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Turns the Wi-Fi hotspot and Wi-Fi on or off. The hotspot goes through WifiManager's hidden
 * setWifiApEnabled, which API 26 and later refuse, so there it fails quietly.
 */
public class wifiHotSpots
{
    private static final String TAG = "wifiHotSpots";
    private WifiManager wifiManager;

    public wifiHotSpots(Context context)
    {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns whether the platform accepted the change. A null configuration keeps the saved
     * hotspot settings.
     */
    public boolean startHotSpot(boolean enable)
    {
        try {
            return (Boolean) wifiManager.getClass()
                    .getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                    .invoke(wifiManager, null, enable);
        } catch (Exception e) {
            Log.e(TAG, "hotspot not changed", e);
            return false;
        }
    }

    public void turnWiFi(boolean enable)
    {
        wifiManager.setWifiEnabled(enable);
    }
}
