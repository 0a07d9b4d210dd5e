package com.daldaren.android;

import com.lordabex.models.Beacon;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

/**
 * Local row for one company beacon. beacon_id is the server id and the monitored region's unique
 * id; only the UUID is matched.
 */
public class CompanyBeacons extends SugarRecord {

    public int beacon_id;
    public String name;
    public String uuid;
    public String comment_on_entry, comment_on_exit, status_on_entry, status_on_exit;
    public int dwell_time_on_entry, dwell_time_on_exit;
    public boolean enabled = false;

    @Ignore
    public boolean isMultiselectChecked = false;

    public CompanyBeacons() {
    }

    public CompanyBeacons(Beacon beacon) {
        beacon_id = Integer.parseInt(beacon.id);
        name = beacon.name;
        uuid = beacon.uuid;
        comment_on_entry = beacon.comment_on_entry;
        comment_on_exit = beacon.comment_on_exit;
        status_on_entry = beacon.status_on_entry;
        status_on_exit = beacon.status_on_exit;
        dwell_time_on_entry = beacon.dwell_time_on_entry;
        dwell_time_on_exit = beacon.dwell_time_on_exit;
    }
}
