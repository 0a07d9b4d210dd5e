package com.daldaren.android;

import com.lordabex.models.Network;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

/**
 * Local row for one company Wi-Fi network, matched by SSID. network_id is the server id.
 */
public class CompanyNetworks extends SugarRecord {

    public int network_id;
    public String name;
    public String ssid;
    public String comment_on_entry, comment_on_exit, status_on_entry, status_on_exit;
    public int dwell_time_on_entry, dwell_time_on_exit;
    public boolean enabled = false;

    @Ignore
    public boolean isMultiselectChecked = false;

    public CompanyNetworks() {
    }

    public CompanyNetworks(Network network) {
        network_id = Integer.parseInt(network.id);
        name = network.name;
        ssid = network.ssid;
        comment_on_entry = network.comment_on_entry;
        comment_on_exit = network.comment_on_exit;
        status_on_entry = network.status_on_entry;
        status_on_exit = network.status_on_exit;
        dwell_time_on_entry = network.dwell_time_on_entry;
        dwell_time_on_exit = network.dwell_time_on_exit;
    }
}
