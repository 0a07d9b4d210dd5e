/*
 * Turns each AutoUpdatesIssue into a row with a title, a description, a category icon and a
 * resolved or unresolved marker. getView runs three setters in turn on a new or recycled row. Each
 * setter writes every property it touches in both branches, so a recycled row carries no state
 * from its earlier item. Unresolved rows are bold, enabled and clickable through a listener built
 * by the issue from the activity. Resolved rows are plain, disabled and have no listener.
 */
package com.daldaren.android.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

import java.util.List;

public class RequestPermissionsListAdapter extends ArrayAdapter<AutoUpdatesIssue> {
    /**
     * The activity is kept so each unresolved issue can build its click listener from it.
     */
    SIOActivity activity;

    public RequestPermissionsListAdapter(SIOActivity activity, List<AutoUpdatesIssue> list) {
        super(activity, R.layout.request_permission_row, list);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        AutoUpdatesIssue item = getItem(position);

        if (v == null)
            v = LayoutInflater.from(getContext()).inflate(R.layout.request_permission_row, null);

        setIssueText(item, v);
        setIssueCategory(item, v);
        setIssueResolution(item, v);

        return v;
    }

    private void setIssueText(AutoUpdatesIssue item, View v) {
        TextView title = v.findViewById(R.id.issueTitle);
        TextView body = v.findViewById(R.id.issueBody);

        title.setText(item.getTitle());
        body.setText(item.getDescription());
    }

    private void setIssueCategory(AutoUpdatesIssue item, View v) {
        ImageView icon = v.findViewById(R.id.issueIcon);

        // categories: 0 = geofence, 1 = beacon, 2 = network, anything else = general
        if (item.getCategory() == AutoUpdatesIssue.CATEGORY_GEOFENCES) {
            icon.setImageResource(R.mipmap.ic_location);
            // Content descriptions come from ContextHelper.get() rather than from the adapter's
            // own context.
            icon.setContentDescription(ContextHelper.get().getString(R.string.geofences));
        } else if (item.getCategory() == AutoUpdatesIssue.CATEGORY_BEACONS) {
            icon.setImageResource(R.mipmap.ic_bluetooth);
            icon.setContentDescription(ContextHelper.get().getString(R.string.beacons));
        } else if (item.getCategory() == AutoUpdatesIssue.CATEGORY_NETWORKS) {
            icon.setImageResource(R.mipmap.ic_networks);
            icon.setContentDescription(ContextHelper.get().getString(R.string.networks));
        } else {
            // Any category other than geofences, beacons or networks falls back to the general
            // track icon.
            icon.setImageResource(R.mipmap.ic_track);
            icon.setContentDescription(ContextHelper.get().getString(R.string.automatic_status_updates));
        }
    }

    private void setIssueResolution(AutoUpdatesIssue item, View v) {
        TextView title = v.findViewById(R.id.issueTitle);
        TextView body = v.findViewById(R.id.issueBody);
        ImageView resolvedIcon = v.findViewById(R.id.issueResolved);
        ImageView unresolvedIcon = v.findViewById(R.id.issueUnresolved);

        // resolution state 2 means the issue is resolved
        if (item.getResolutionState() == AutoUpdatesIssue.RESOLVE_ALREADY_RESOLVED) {
            resolvedIcon.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the hidden marker's space, so both row states share one layout and
            // the text does not shift.
            unresolvedIcon.setVisibility(View.INVISIBLE);

            // The typeface is reset to normal because a recycled row may still be bold from an
            // unresolved issue.
            title.setTypeface(null, Typeface.NORMAL);
            body.setTypeface(null, Typeface.NORMAL);

            // The listener is cleared and the row disabled, so a recycled resolved row cannot fire
            // the earlier item's action.
            v.setOnClickListener(null);
            v.setEnabled(false);
        } else {
            resolvedIcon.setVisibility(View.INVISIBLE);
            unresolvedIcon.setVisibility(View.VISIBLE);

            title.setTypeface(null, Typeface.BOLD);
            body.setTypeface(null, Typeface.BOLD);

            // A new listener is requested from the issue on every bind of an unresolved row.
            v.setOnClickListener(item.getOnClickListener(activity));
            v.setEnabled(true);
        }
    }
}
