/*
 * Shows the notification problems reported by NotificationTroubleshootingHelper as a list of rows,
 * and closes itself once none remain. The list is rebuilt each time the window regains focus, so
 * coming back from a screen opened by a row's action shows the current state. Rows that carry an
 * action Intent are clickable and launch it; rows without one are disabled.
 */
package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class NotificationsTroubleshootingActivity extends SIOActivity {

    LinearLayout item_list;

    NotificationTroubleshootingHelper diagnostics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_troubleshooting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        item_list = findViewById(R.id.item_list);
        diagnostics = new NotificationTroubleshootingHelper(this);
    }

    /**
     * Runs on first display and again whenever the user returns from another screen or dialog, so
     * problems fixed elsewhere drop out of the list.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            runDiagnostics();
        }
    }

    public void runDiagnostics() {
        // Clearing first keeps rows from piling up, since this runs on every focus gain.
        item_list.removeAllViews();
        List<NotificationTroubleshootingHelper.Issue> issues = diagnostics.getListOfTroubleshootingItems();
        if (issues.isEmpty()) {
            // With nothing left to fix, the screen closes itself.
            finish();
        } else {
            for (NotificationTroubleshootingHelper.Issue issue : issues) {
                inflateRow(issue);
            }
        }
    }

    public void inflateRow(NotificationTroubleshootingHelper.Issue issue) {
        View view = getLayoutInflater().inflate(R.layout.troubleshooting_row, null, false);

        TextView title = view.findViewById(R.id.title);
        TextView text = view.findViewById(R.id.text);
        ImageView image = view.findViewById(R.id.image);

        title.setText(issue.title);
        text.setText(issue.text);
        image.setImageResource(R.mipmap.ic_notification);
        image.setColorFilter(ThemeAttributes.getColorFromAttribute(this, R.attr.dangerColor));

        // A null action means no screen is offered for this issue, so the row is made unclickable
        // and any old listener is dropped.
        if (issue.action != null) {
            view.setEnabled(true);
            view.setOnClickListener(getClickListener(issue.action));
        } else {
            view.setEnabled(false);
            view.setOnClickListener(null);
        }

        item_list.addView(view);
    }

    public View.OnClickListener getClickListener(final Intent intent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from startActivity is swallowed, so a failed launch leaves the
                // user on this screen.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        };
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
