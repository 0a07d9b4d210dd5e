/*
 * Shows the entries returned by SimpleAmazonLogs.getLogsFromDaysAgo(0), one per row in a plain
 * list, and the up arrow closes the screen.
 */
package com.daldaren.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreviewLogs extends SIOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_logs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadAmazonLogs();
    }

    public void loadAmazonLogs() {
        ListView lv = findViewById(R.id.listview);
        List<String> results;

        results = getListAsStrings(0);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, results));
    }

    protected static List<String> getListAsStrings(int days) {
        String everything = SimpleAmazonLogs.getLogsFromDaysAgo(days);
        // Splitting on runs of CR and LF drops blank lines between entries, so "a\r\n\r\nb" gives
        // [a, b]; a leading line break still yields an empty first item.
        String[] lines = everything.split("[\\r\\n]+");
        return new ArrayList<String>(Arrays.asList(lines));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            // Other menu items are reported as unhandled without calling super.
            return false;
        }
    }
}
