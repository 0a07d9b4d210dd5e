/*
 * Lists every issue from TroubleshootingIssueList in three sections (required, recommended, and
 * all others) and rebuilds the lists from scratch each time the window gains focus. runDiagnostics
 * clears the three containers and shows each section's empty placeholder. inflateRow then builds a
 * row for each issue, skipping RESOLVE_GONE ones, and setRowSection places the row and hides that
 * section's placeholder. A row can be clicked only when its issue supplies a listener, and rows in
 * the last section are dimmed and can never be clicked.
 */
package com.daldaren.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.daldaren.android.models.issuechecks.TroubleshootingIssueList;
import com.lordabex.roundedstatusavatar.StatusIndicatorView;

import java.util.List;

public class AutoUpdatesTroubleshootingActivity extends SIOActivity {
    /**
     * Containers filled by setRowSection: red holds required issues, black holds recommended
     * issues, green holds all the rest.
     */
    LinearLayout list_red;
    LinearLayout list_black;
    LinearLayout list_green;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_updates_troubleshooting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((StatusIndicatorView) findViewById(R.id.status1)).setData("in");
        ((StatusIndicatorView) findViewById(R.id.status2)).setData("in");
        list_red = findViewById(R.id.list_red);
        list_black = findViewById(R.id.list_black);
        list_green = findViewById(R.id.list_green);
    }

    //Rerun the diagnostics whenever the screen regains focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus returns, for example, after a screen opened from a row closes, so issues the user
        // has just fixed move to their new section.
        if (hasFocus) {
            runDiagnostics();
        }
    }

    public void runDiagnostics() {
        // Clearing first is needed because this runs on every focus gain; without it the rows
        // would be duplicated each time.
        list_red.removeAllViews();
        list_black.removeAllViews();
        list_green.removeAllViews();
        findViewById(R.id.no_items_to_show1).setVisibility(View.VISIBLE);
        findViewById(R.id.no_items_to_show2).setVisibility(View.VISIBLE);
        findViewById(R.id.no_items_to_show3).setVisibility(View.VISIBLE);

        TroubleshootingIssueList troubleshootingIssueList = new TroubleshootingIssueList();

        List<AutoUpdatesIssue> issues = troubleshootingIssueList.getAll();

        for (AutoUpdatesIssue issue : issues) {
            inflateRow(issue);
        }
    }

    public void inflateRow(AutoUpdatesIssue issueObject) {
        int resolution = issueObject.getResolutionState();

        // Issues in RESOLVE_GONE get no row at all, so a section holding only such issues keeps
        // its placeholder.
        if (resolution == AutoUpdatesIssue.RESOLVE_GONE) {
            return;
        }

        // Inflated with no parent; setRowSection attaches it to one of the three containers.
        View current_row = getLayoutInflater().inflate(R.layout.troubleshooting_row, null, false);
        TextView title = current_row.findViewById(R.id.title);
        TextView description = current_row.findViewById(R.id.text);
        ImageView image = current_row.findViewById(R.id.image);
        title.setText(issueObject.getTitle());
        description.setText(issueObject.getDescription());

        // The icon comes from the category; an unknown category gets ic_track.
        if (issueObject.getCategory() == AutoUpdatesIssue.CATEGORY_NETWORKS) {
            image.setImageResource(R.mipmap.ic_networks);
        } else if (issueObject.getCategory() == AutoUpdatesIssue.CATEGORY_GEOFENCES) {
            image.setImageResource(R.mipmap.ic_location);
        } else if (issueObject.getCategory() == AutoUpdatesIssue.CATEGORY_BEACONS) {
            image.setImageResource(R.mipmap.ic_bluetooth);
        } else {
            image.setImageResource(R.mipmap.ic_track);
        }

        View.OnClickListener clickListener = issueObject.getOnClickListener(this);
        setRowClickListener(current_row, clickListener);
        setRowSection(current_row, resolution, image);
    }

    //Add listeners to the current_row
    private void setRowClickListener(View current_row, View.OnClickListener clickListener) {
        // A row with no listener is disabled, so issues with no action do not respond to taps.
        current_row.setEnabled(clickListener != null);
        current_row.setOnClickListener(clickListener);
    }

    private void setRowSection(View current_row, int resolution, ImageView image) {
        if (resolution == AutoUpdatesIssue.RESOLVE_REQUIRED) {
            image.setColorFilter(ThemeAttributes.getColorFromAttribute(this, R.attr.dangerColor));
            list_red.addView(current_row);
            findViewById(R.id.no_items_to_show1).setVisibility(View.GONE);
        } else if (resolution == AutoUpdatesIssue.RESOLVE_RECOMMENDED) {
            image.setColorFilter(ThemeAttributes.getColorFromAttribute(this, R.attr.colorAccent));
            list_black.addView(current_row);
            findViewById(R.id.no_items_to_show2).setVisibility(View.GONE);
        } else {
            image.setColorFilter(ThemeAttributes.getColorFromAttribute(this, R.attr.mutedTextColor));
            current_row.setAlpha(.65f);
            current_row.setEnabled(false);
            // Clears the listener that setRowClickListener attached, so rows here cannot be
            // clicked even when their issue supplies a listener.
            current_row.setOnClickListener(null);
            list_green.addView(current_row);
            findViewById(R.id.no_items_to_show3).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
