/*
 * Lists the critical setup issues for one automatic-update feature, picked by the "asuType" intent
 * extra, above a continue button. The button works only once every critical issue is resolved.
 * onCreate builds the header, the issue list and the adapter, but fills no rows. Rows are first
 * filled, and refilled, each time the window regains focus. A user who leaves to fix a setting
 * therefore sees updated rows and button state on return. Continuing hands asuType back as the
 * result code.
 */
package com.daldaren.android.activities.settings;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.adapters.RequestPermissionsListAdapter;
import com.daldaren.android.helpers.IntentURLHelper;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssueList;
import com.daldaren.android.models.issuechecks.BeaconIssueList;
import com.daldaren.android.models.issuechecks.GeofenceIssueList;
import com.daldaren.android.models.issuechecks.MasterSwitchIssueList;
import com.daldaren.android.models.issuechecks.NetworkIssueList;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows permissions/settings that need to be enabled for automatic status updates to work.
 */
public class RequestPermissionsActivity extends SIOActivity {
    /**
     * These codes serve both as the "asuType" extra that selects the feature and as the result
     * code returned on continue.
     */
    public static final int REQUEST_GEOFENCE_PERMISSIONS = 666;
    public static final int REQUEST_BEACON_PERMISSIONS = 777;
    public static final int REQUEST_NETWORK_PERMISSIONS = 888;

    public static final int REQUEST_DISABLED_ITEMS_PERMISSION = 999;

    /**
     * A value of 0, or any value that is not one of the three feature codes, selects the master
     * switch issue list.
     */
    private int asuType = 0;
    /**
     * The adapter holds this same list object, so refreshList changes it in place rather than
     * replacing it.
     */
    private List<AutoUpdatesIssue> adapterList = new ArrayList<>();
    private AutoUpdatesIssueList issueListType;
    private ViewGroup header;
    private RequestPermissionsListAdapter listViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_permissions);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        asuType = getIntent().getIntExtra("asuType", 0);

        // The header must exist before setIssueListAndBodyText, which looks up the body text
        // inside it. It is also added before setAdapter, the order ListView expects for header
        // views.
        addListViewHeader();
        setIssueListAndBodyText();
        addListViewAdapter();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus returns after a permission dialog or a settings screen opened from a row closes.
        // Rebuilding here picks up issues resolved meanwhile.
        if (hasFocus)
            refreshList();
    }

    private void addListViewHeader() {
        ListView listView = findViewById(R.id.listView);

        // The ListView is passed as the parent only for layout parameters. attachToRoot is false
        // because addHeaderView attaches the header itself.
        header = (ViewGroup) getLayoutInflater().inflate(R.layout.request_permissions_header, listView, false);

        TextView learnMoreLink = header.findViewById(R.id.learnMoreLink);
        // The underline flag is ORed in, so the paint flags already set on the link are kept.
        learnMoreLink.setPaintFlags(learnMoreLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The false argument makes the header row not selectable.
        listView.addHeaderView(header, null, false);
    }

    private void addListViewAdapter() {
        ListView listView = findViewById(R.id.listView);

        listViewAdapter = new RequestPermissionsListAdapter(this, adapterList);
        listView.setAdapter(listViewAdapter);
    }

    private void refreshList() {
        adapterList.clear();
        // Only critical issues are shown, and the continue button also depends only on them.
        adapterList.addAll(issueListType.getCritical());

        setContinueButtonState();

        listViewAdapter.notifyDataSetChanged();
    }

    private void setIssueListAndBodyText() {
        String body1Type;
        // For example, asuType 777 selects BeaconIssueList and puts the beacons string into the
        // body text.
        if (asuType == REQUEST_GEOFENCE_PERMISSIONS) {
            issueListType = new GeofenceIssueList();
            body1Type = getString(R.string.geofences);
        } else if (asuType == REQUEST_BEACON_PERMISSIONS) {
            issueListType = new BeaconIssueList();
            body1Type = getString(R.string.beacons);
        } else if (asuType == REQUEST_NETWORK_PERMISSIONS) {
            issueListType = new NetworkIssueList();
            body1Type = getString(R.string.networks);
        } else {
            issueListType = new MasterSwitchIssueList();
            body1Type = getString(R.string.automatic_status_updates);
        }
        TextView body1 = header.findViewById(R.id.body1);
        body1.setText(getString(R.string.request_permissions_body1, body1Type));
    }

    private void setContinueButtonState() {
        View continueButtonHolder = findViewById(R.id.continueButtonHolder);
        TextView continueButton = findViewById(R.id.continueButton);

        // While any critical issue is open, the holder is dimmed to 60% opacity and the button is
        // disabled with different text.
        if (issueListType.areCriticalResolved()) {
            continueButtonHolder.setAlpha(1.0f);
            continueButton.setEnabled(true);
            continueButton.setText(R.string.string_continue);
        } else {
            continueButtonHolder.setAlpha(0.6f);
            continueButton.setEnabled(false);
            continueButton.setText(R.string.request_permissions_disabled_button);
        }
    }

    public void continueButtonOnClick(View view) {
        // The result code is the feature code itself, for example 666 for geofences, not a
        // standard OK code.
        setResult(asuType);
        finish();
    }

    public void learnMoreOnClick(View view) {
        new IntentURLHelper(this).openURLInWebBrowser("https://help.example/article/277-why-do-i-need-to-change-device-settings-to-use-automatic-status-updates");
    }
}
