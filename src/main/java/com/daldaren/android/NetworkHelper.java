package com.daldaren.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

/**
 * Reads the SSID of the Wi-Fi network the device is connected to.
 */
public class NetworkHelper {

    Context context;

    public NetworkHelper(Context context) {
        this.context = context;
    }

    /**
     * The SSID without the quotes Android puts around it, or "" when there is no Wi-Fi connection
     * or the SSID is hidden from the app. Never null.
     */
    public String getCurrentSSID() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();

        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Stores the current SSID under "wifi_ssid", the key WifiChangeReceiver compares against, so
     * the network the device is already on gives no second entry event.
     */
    public void storeCurrentSSID() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("wifi_ssid", getCurrentSSID()).commit();
    }
}
