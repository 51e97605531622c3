package com.bralalia.android.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Locale;

public class NetConf {

    private static final String TAG = "NetConf";

    private static final int PRIMARY_MAR_DEFAULT_FINAL_OCTET = 11;

     /**
     *
     * Get the IP address for the primary MAR.
     *
     * If 'Use Default IP Address' is checked, try to establish the address from
     * the WiFI connection details, otherwise use the user-entered address.
     *
     * @param ctx
     *            Context of the calling activity
     */
    public static String getPrimaryMarAddress(Context ctx) {
        // With auto addressing this is the Wi-Fi-derived address. Otherwise it is whatever
        // override AppSettings holds, which is not validated here.
        String ipAddress;

        if (AppSettings.getUseDefaultIPAddress(ctx)) {
            ipAddress = getAutoAddress(ctx);
            Log.d(TAG, "Primary MAR IP Address (Auto) = " + ipAddress);
        } else {
            ipAddress = AppSettings.getOverrideIPAddress(ctx);
            Log.d(TAG, "Primary MAR IP Address (Override) = " + ipAddress);
        }

        return ipAddress;
    }

    /**
     * Builds the MAR address from the first three octets of the WiFi address
     * and a fixed final octet.
     */
    public static String getAutoAddress(Context context) {
        String marIPAddressAsString = "0.0.0.0";

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // An address of zero means Wi-Fi is not connected, and the default stays.
            if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                /* Get the IP address, if WiFi is connected */
                int localIPAddress = wifiInfo.getIpAddress();
                marIPAddressAsString = String.format(Locale.US, "%d.%d.%d.%d",
                        (localIPAddress >> 0 & 0xff),
                        (localIPAddress >> 8 & 0xff),
                        (localIPAddress >> 16 & 0xff),
                        (PRIMARY_MAR_DEFAULT_FINAL_OCTET & 0xff));
            }
        }
        return marIPAddressAsString;
    }

    /* ----------------------------------------------------------------------
       Returns true if Android has an active network
       ---------------------------------------------------------------------- */
    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is true even when the active network is still connecting; use isConnected to
        // require a live connection.
        return cm.getActiveNetworkInfo() != null;
    }

    /* ----------------------------------------------------------------------
       Returns true if the active network is connected
       ---------------------------------------------------------------------- */
    public static boolean isConnected(Context ctx) {
        boolean isConnected = false;
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            isConnected = networkInfo.isConnected();
        }
        return isConnected;
    }

}
