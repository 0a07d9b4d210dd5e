/*
 * Provides a screen for creating a beacon or editing an existing one, with the mode chosen by the
 * "beacon_id" intent extra. initScreen fills the form, and in edit mode it loads the locally
 * stored beacon and wires up the entry/exit status spinners. Saving validates the form, builds a
 * Beacon, and sends a create or update through the application's API. The shared callback then
 * writes the returned beacon locally and restarts scanning if an enabled beacon's UUID changed.
 * Deleting asks for confirmation, calls the API, and then removes the local record, and result
 * codes tell the caller whether its list changed or is out of sync.
 */
package com.daldaren.android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.lordabex.Callback;
import com.lordabex.models.Beacon;
import com.lordabex.models.CreateBeaconResponse;

import java.util.UUID;

import retrofit2.Response;

public class AddEditBeaconActivity extends SIOActivity {

    /**
     * Null in add mode and set in edit mode; this null check decides the validation rules, the
     * save branch, how the response is stored, and whether the delete menu item shows.
     */
    CompanyBeacons currentBeacon;
    EditText name;
    EditText uuid;
    /**
     * The spinners and comment fields are only looked up in edit mode, so any code touching them
     * must sit behind a currentBeacon != null check.
     */
    AppCompatSpinner entry_status;
    AppCompatSpinner exit_status;
    EditText entry_comment;
    EditText exit_comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addedit_beacon);
        initScreen();
    }

    protected void initScreen() {
        // The default -1 means the extra was absent, which selects add mode.
        int beaconId = getIntent().getIntExtra("beacon_id", -1);
        String title;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.entry_behavior)).setText(getString(R.string.item_behavior, getString(R.string.entry)));
        ((TextView) findViewById(R.id.exit_behavior)).setText(getString(R.string.item_behavior, getString(R.string.exit)));

        name = findViewById(R.id.name);
        uuid = findViewById(R.id.uuid);

        if(beaconId == -1){
            title = getString(R.string.add_item, getString(R.string.beacon));
            // Status and comment settings are hidden when adding because saveBeacon only sends
            // name and UUID on create.
            findViewById(R.id.advanced_settings).setVisibility(View.GONE);

            // The form is prefilled with a random uppercase UUID that the user may overwrite.
            String generatedUUID = UUID.randomUUID().toString().toUpperCase();
            uuid.setText(generatedUUID);
        } else {
            title = getString(R.string.edit_item, getString(R.string.beacon));
            entry_status = findViewById(R.id.entry_status);
            exit_status = findViewById(R.id.exit_status);
            entry_comment = findViewById(R.id.entry_comment);
            exit_comment = findViewById(R.id.exit_comment);
            ((TextView) findViewById(R.id.entry_behavior_text)).setText(getString(R.string.enter_exit_behavior_text, getString(R.string.entering)));
            ((TextView) findViewById(R.id.exit_behavior_text)).setText(getString(R.string.enter_exit_behavior_text, getString(R.string.exiting)));

            // The lookup takes a string id, so an id of 42 becomes "42".
            currentBeacon = MyApplication.lookUpBeaconById(beaconId + "");
            // The local record is gone, so the caller is told its list is out of sync; the return
            // skips the rest of the setup, including the title.
            if(currentBeacon == null){
                setResult(BeaconSettings.BEACON_LIST_OUT_OF_SYNC);
                finish();
                return;
            }
            name.setText(currentBeacon.name);
            uuid.setText(currentBeacon.uuid);
            // Listeners are attached before the stored statuses are selected, so the extras'
            // visibility follows the loaded selection.
            setSpinnerListeners();
            setEntryExitStatusValues();
            entry_comment.setText(currentBeacon.comment_on_entry);
            exit_comment.setText(currentBeacon.comment_on_exit);
        }
        getSupportActionBar().setTitle(title);
    }

    protected void setSpinnerListeners(){
        entry_status.setOnItemSelectedListener(getSpinnerSelectedItemListener(findViewById(R.id.entry_extras)));
        exit_status.setOnItemSelectedListener(getSpinnerSelectedItemListener(findViewById(R.id.exit_extras)));
    }

    /**
     * bottomViews is the container of extra fields belonging to one spinner, and it is hidden
     * while that spinner shows "off".
     */
    protected AdapterView.OnItemSelectedListener getSpinnerSelectedItemListener(final View bottomViews){
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // No selected view means there is nothing to pad, so the visibility update is
                // skipped too.
                if(view == null)
                    return;

                //hide bottom content when selected is "off", show when selected any other option
                view.setPadding(findViewById(R.id.entry_behavior_text).getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                // Position 2 is "off" under the same mapping used by setEntryExitStatusValues and
                // getEntryExitStatusValue (0 = in, 1 = out).
                if(position == 2)
                    bottomViews.setVisibility(View.GONE);
                else
                    bottomViews.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    /**
     * Maps stored status strings to spinner positions, ignoring case: "IN" selects 0, "out"
     * selects 1, and any other value selects 2 (off).
     */
    public void setEntryExitStatusValues(){
        String entryStatus = currentBeacon.status_on_entry;
        String exitStatus = currentBeacon.status_on_exit;

        if(entryStatus.equalsIgnoreCase("in"))
            entry_status.setSelection(0);
        else if(entryStatus.equalsIgnoreCase("out"))
            entry_status.setSelection(1);
        else
            entry_status.setSelection(2);

        if(exitStatus.equalsIgnoreCase("in"))
            exit_status.setSelection(0);
        else if(exitStatus.equalsIgnoreCase("out"))
            exit_status.setSelection(1);
        else
            exit_status.setSelection(2);
    }

    /**
     * The inverse of setEntryExitStatusValues; any position other than 0 or 1, including -1 for no
     * selection, is sent as "off".
     */
    public String getEntryExitStatusValue(AppCompatSpinner spinner){
        if(spinner.getSelectedItemPosition() == 0)
            return "in";
        else if(spinner.getSelectedItemPosition() == 1)
            return "out";
        else
            return "off";
    }


    /**
     * Returns true when something is wrong. Every check runs instead of stopping at the first, so
     * all errors are flagged at once; an empty name and an empty UUID both get errors.
     */
    public boolean areInputFieldsInvalid(){
        String nameString = name.getText().toString();
        String uuidString = uuid.getText().toString();
        boolean invalid = false;

        if(nameString.isEmpty()){
            name.setError(getString(R.string.required));
            invalid = true;
        }
        if(uuidString.isEmpty()){
            uuid.setError(getString(R.string.required));
            invalid = true;
        }

        if(currentBeacon != null){
            //if editing beacons, check entry and exit text boxes
            String entryComment = entry_comment.getText().toString();
            String exitComment = exit_comment.getText().toString();
            // A comment is only required when its status is not off; status "out" with no comment
            // fails, while "off" with no comment passes.
            if(entryComment.isEmpty() && entry_status.getSelectedItemPosition() != 2){
                entry_comment.setError(getString(R.string.required));
                invalid = true;
            }
            if(exitComment.isEmpty() && exit_status.getSelectedItemPosition() != 2){
                exit_comment.setError(getString(R.string.required));
                invalid = true;
            }
            // A beacon with both behaviors off would do nothing on entry or exit, so that
            // combination is rejected with a toast.
            if(entry_status.getSelectedItemPosition() == 2 && exit_status.getSelectedItemPosition() == 2){
                Toast.makeText(this, getString(R.string.entry_exit_both_off_error), Toast.LENGTH_LONG).show();
                invalid = true;
            }
        }

        return invalid;
    }

    /**
     * Create sends only name and UUID. Update also sends statuses and comments, and copies dwell
     * times unchanged from the local record because the form does not edit them.
     */
    public void saveBeacon(){
        if(areInputFieldsInvalid())
            return;

        // The dialog stays up until the callback either finishes the activity on success or
        // dismisses it on failure.
        progressDialogInstance.show();
        Beacon beaconObject =  new Beacon();
        beaconObject.name = name.getText().toString();
        beaconObject.uuid = uuid.getText().toString();
        if(currentBeacon == null)
            ((MyApplication) getApplication()).getApi().beaconsCreate(beaconObject, saveBeaconCallback());
        else{
            // The API takes the beacon id as a string, so the int is concatenated with "".
            beaconObject.id = "" + currentBeacon.beacon_id;
            beaconObject.status_on_entry = getEntryExitStatusValue(entry_status);
            beaconObject.status_on_exit = getEntryExitStatusValue(exit_status);
            beaconObject.comment_on_entry = entry_comment.getText().toString();
            beaconObject.comment_on_exit = exit_comment.getText().toString();
            beaconObject.dwell_time_on_entry = currentBeacon.dwell_time_on_entry;
            beaconObject.dwell_time_on_exit = currentBeacon.dwell_time_on_exit;
            ((MyApplication) getApplication()).getApi().beaconsUpdate("" + currentBeacon.beacon_id, beaconObject, saveBeaconCallback());
        }
    }

    public Callback<CreateBeaconResponse> saveBeaconCallback(){
        return new Callback<CreateBeaconResponse>() {
            @Override
            public void onResponse(Response<CreateBeaconResponse> response) {
                // The response's beacons field holds the single beacon as the server stored it,
                // and that object is used as the source of truth locally.
                Beacon apiBeacon = response.body().beacons;
                storeBeaconChanges(apiBeacon);
                setResult(BeaconSettings.BEACON_LIST_MODIFIED_DATA);
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                // After the generic error report, a "404" message means the beacon no longer
                // exists on the server, so the caller is told to resync. A company limit error
                // instead shows a toast whose limit argument is the literal "100", and the screen
                // stays open.
                ParseError.parse(AddEditBeaconActivity.this, e);
                progressDialogInstance.dismiss();
                if("404".equalsIgnoreCase(e.getMessage())){
                    setResult(BeaconSettings.BEACON_LIST_OUT_OF_SYNC);
                    finish();
                }else if(ParseError.isCompanyLimitReached(e)){
                    Toast.makeText(AddEditBeaconActivity.this, getString(R.string.item_exceed_limit_of_item, getString(R.string.beacons), "100"), Toast.LENGTH_LONG).show();
                }
            }
        };
    }


    /**
     * In add mode a new local CompanyBeacons is built from the server response. In edit mode the
     * server's values are copied into the existing record before saving.
     */
    public void storeBeaconChanges(Beacon apiBeacon){
        if(currentBeacon == null)
            new CompanyBeacons(apiBeacon).save();
        else {
            // The old UUID is captured before the record is overwritten so the change can be
            // detected afterward.
            String originalUUID = new String(currentBeacon.uuid);
            currentBeacon.name = apiBeacon.name;
            currentBeacon.uuid = apiBeacon.uuid;
            currentBeacon.comment_on_entry = apiBeacon.comment_on_entry;
            currentBeacon.comment_on_exit = apiBeacon.comment_on_exit;
            currentBeacon.status_on_entry = apiBeacon.status_on_entry;
            currentBeacon.status_on_exit = apiBeacon.status_on_exit;
            currentBeacon.dwell_time_on_entry = apiBeacon.dwell_time_on_entry;
            currentBeacon.dwell_time_on_exit = apiBeacon.dwell_time_on_exit;
            currentBeacon.save();

            //uuid changed for enabled beacon - stop scanning for old uuid, start scanning for new one
            if(!originalUUID.equalsIgnoreCase(apiBeacon.uuid) && currentBeacon.enabled){

                // A throwaway beacon carries the old UUID and the same id, so the monitor stops
                // the scan for the old UUID before scanning for the new one.
                CompanyBeacons oldBeacon = new CompanyBeacons();
                oldBeacon.uuid = originalUUID;
                oldBeacon.beacon_id = currentBeacon.beacon_id;
                ((MyApplication) getApplication()).getBeaconMonitoringInstance().stopScanForBeacon(oldBeacon);
                ((MyApplication) getApplication()).getBeaconMonitoringInstance().startScanForBeacon(currentBeacon);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so even unhandled items are reported as consumed.
        if(item.getItemId() == android.R.id.home)
            finish();
        else if(item.getItemId() == R.id.save)
            saveBeacon();
        else if(item.getItemId() == R.id.delete)
            showDeleteConfirmationDialog();

        return true;
    }

    /**
     * The dialog is cancelable, so tapping outside it or pressing back dismisses it just as the
     * back button does.
     */
    protected void showDeleteConfirmationDialog(){

        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder();
        alertDialogBuilder.setTitle(getString(R.string.delete_item, getString(R.string.beacon)));
        alertDialogBuilder.setMessage(getString(R.string.this_item_will_be_deleted, getString(R.string.beacon)));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(getString(R.string.delete), getAlertDeleteButtonListener());
        alertDialogBuilder.setNegativeButton(getString(R.string.back), getAlertBackButtonListener());
        alertDialogBuilder.show();
    }

    protected DialogInterface.OnClickListener getAlertDeleteButtonListener(){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteBeaconTask();
            }
        };
    }

    protected DialogInterface.OnClickListener getAlertBackButtonListener(){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        };
    }

    protected AlertDialog.Builder getAlertDialogBuilder(){
        return new AlertDialog.Builder(this);
    }

    /**
     * Only reachable in edit mode, because onCreateOptionsMenu hides the delete item when
     * currentBeacon is null.
     */
    protected void deleteBeaconTask(){
        progressDialogInstance.show();
        ((MyApplication) getApplication()).getApi().beaconsDelete(""+currentBeacon.beacon_id, getDeleteBeaconCallback());
    }

    protected Callback<Object> getDeleteBeaconCallback(){
        return new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response) {
                // The local record is removed only after the server confirms the delete, and the
                // out-of-sync result makes the caller reload its list.
                currentBeacon.delete();
                setResult(BeaconSettings.BEACON_LIST_OUT_OF_SYNC);
                finish();
            }

            @Override
            public void onFailure(Throwable e) {
                ParseError.parse(AddEditBeaconActivity.this, e);
                // On failure the activity stays open with the beacon intact, so the user can
                // retry.
                progressDialogInstance.dismiss();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_and_delete_option, menu);
        // Hidden in add mode because there is no stored beacon to delete.
        if(currentBeacon == null)
            menu.findItem(R.id.delete).setVisible(false);
        else
            menu.findItem(R.id.delete).setVisible(true);
        return true;
    }
}
