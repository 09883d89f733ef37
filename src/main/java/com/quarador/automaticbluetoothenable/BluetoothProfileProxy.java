package com.quarador.automaticbluetoothenable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

/**
 * Holds the headset profile proxy, through which phone calls are routed to the car. register()
 * asks BluetoothAdapter for it; until the proxy arrives the device counts as disconnected.
 */
public class BluetoothProfileProxy
{
    private static final String TAG = "BluetoothProfileProxy";
    private Context context;
    private BluetoothProfile headset;
    private boolean registered = false;

    private BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            headset = proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            headset = null;
        }
    };

    public BluetoothProfileProxy(Context context)
    {
        this.context = context;
    }

    public void register()
    {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, listener, BluetoothProfile.HEADSET);
        registered = true;
    }

    public boolean isRegistered()
    {
        return registered;
    }

    public void unregister()
    {
        if(headset != null){
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
        registered = false;
    }

    public int getConnectionState(BluetoothDevice device)
    {
        if(headset == null){
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        return headset.getConnectionState(device);
    }

    /**
     * BluetoothHeadset.connect is hidden from the SDK, so it is called by reflection. Returns
     * false while no proxy is connected or the call fails.
     */
    public boolean connect(BluetoothDevice device)
    {
        if(headset == null){
            return false;
        }
        try {
            return (Boolean) headset.getClass().getMethod("connect", BluetoothDevice.class).invoke(headset, device);
        } catch (Exception e) {
            Log.e(TAG, "connect failed", e);
            return false;
        }
    }

    @Override
    public void finalize() throws Throwable
    {
        unregister();
        super.finalize();
    }
}
