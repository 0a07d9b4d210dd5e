/*
 * Turns Wi-Fi connect and disconnect broadcasts on stored company networks into entry and exit
 * events. onReceive stops unless the "location" preference is on and at least one network row is
 * enabled. It then keeps the current SSID in the "wifi_ssid" preference: a connect stores it and
 * fires entry, and a disconnect reads and clears it and fires exit. networkTriggered looks up the
 * matching network and passes its id to AutomaticUpdateEventHelper. The stored SSID is what
 * filters out repeated broadcasts.
 */
package com.daldaren.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.List;

public class WifiChangeReceiver extends BroadcastReceiver {

    /**
     * These three helper accessors are instance methods, so a subclass can override them to supply
     * other instances.
     */
    protected SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public NetworkHelper getNetworkHelper(Context context) {
        return new NetworkHelper(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        if (!preferences.getBoolean("location", false)) return;// if find my location is off. This must be on

        // Counts only rows whose enabled column is 1. An empty result means no event could fire,
        // so the broadcast is ignored.
        List<CompanyNetworks> networkList = CompanyNetworks.find(CompanyNetworks.class, "enabled = ?", "1");

        if (networkList.size() == 0) {
            return;
        } // no networks with enabled - so do nothing

        // May be null for broadcasts without network info, in which case both branches below skip.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);


        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {

            NetworkHelper networkHelper = getNetworkHelper(context);

            String ssid = networkHelper.getCurrentSSID();

            // Paranoid programming in action
            if (ssid.equals("")) {
                Log.d("WIFI EVENT", "Connected to WIFI Network - SSID Unknown - Do Nothing");
                SimpleAmazonLogs.addLog("Connected to WIFI Network - SSID Empty - Do Nothing");
                return;
            }

            // Repeat connect broadcasts for the network already stored are dropped. For example, a
            // second CONNECTED for "Office" after "Office" was saved fires no second entry.
            if (ssid.equalsIgnoreCase(preferences.getString("wifi_ssid", ""))) {
                Log.d("WIFI EVENT", "Connected to WIFI Network - SSID Already Stored - Do Nothing");
                SimpleAmazonLogs.addLog("Connected to WIFI Network - SSID Already Stored - Do Nothing");
                return;

            }

            Log.d("WIFI EVENT", "Connected to WIFI Network - SSID = " + ssid);

            // Stored before firing so the later disconnect knows which network to exit; commit
            // writes synchronously.
            editor.putString("wifi_ssid", ssid);
            editor.commit();


            this.networkTriggered(this.getNetworkBySSID(ssid), "entry", context);

        }

        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            // The disconnect intent's own network is not used; the exit targets the SSID saved on
            // connect.
            String ssid = preferences.getString("wifi_ssid", "");

            // Paranoid programming in action
            if (ssid.equalsIgnoreCase("")) {
                Log.d("WIFI EVENT", "Disconnected from WIFI Network - Duplicate Event - Do Nothing");
                SimpleAmazonLogs.addLog("Disconnected from WIFI Network - Duplicate Event - Do Nothing");
                return;
            }

            Log.d("WIFI EVENT", "Disconnected from WIFI Network - Store Empty SSID");
            SimpleAmazonLogs.addLog("Disconnected from WIFI Network - Store Empty SSID");
            // Clearing the SSID makes a repeated DISCONNECTED read an empty value and return
            // above, so each stored connect yields at most one exit.
            editor.putString("wifi_ssid", "");
            editor.commit();


            this.networkTriggered(this.getNetworkBySSID(ssid), "exit", context);

        }

    }

    /**
     * Logs and drops the event when the SSID had no stored network or that network is disabled.
     * Otherwise it passes category "Network", the event name and the network id as a string to
     * regionDidTrigger.
     */
    protected void networkTriggered(CompanyNetworks company_networks, String event, Context context) {

        // ignore if ssid does not match a stored network
        if (company_networks == null) {
            SimpleAmazonLogs.addLog("Network " + event + " Triggered - No SIO Network for SSID");
            return;
        }


        // if ssid is not enabled - do nothing.
        if (!company_networks.enabled) {
            SimpleAmazonLogs.addLog("Network " + event + " Triggered - SIO Network disabled");
            return;
        }

        SimpleAmazonLogs.addLog("Network is Enabled - Add " + event  + " event");


        AutomaticUpdateEventHelper automaticUpdateEventHelper = this.getAutomaticUpdateEventHelper(context);

        automaticUpdateEventHelper.regionDidTrigger("Network", event, "" + company_networks.network_id);


    }

    public AutomaticUpdateEventHelper getAutomaticUpdateEventHelper(Context context) {

        return new AutomaticUpdateEventHelper(context);
    }

    protected List<CompanyNetworks> getNetworksList() {
        return CompanyNetworks.listAll(CompanyNetworks.class);

    }

    /**
     * Scans every stored network and keeps the last one whose ssid matches exactly, case included;
     * returns null when none match.
     */
    protected CompanyNetworks getNetworkBySSID(String ssid) {
        List<CompanyNetworks> companyNetworksList = CompanyNetworks.listAll(CompanyNetworks.class);

        CompanyNetworks networkFound = null;

        for (int i = 0; i < companyNetworksList.size(); i++) {

            if (companyNetworksList.get(i).ssid.equals(ssid)) {
                networkFound = companyNetworksList.get(i);
            }
        }

        return networkFound;

    }
}
