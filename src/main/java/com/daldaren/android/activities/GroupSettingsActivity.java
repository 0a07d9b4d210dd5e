/*
 * Lets the user list, add, rename and delete company groups. The list is drawn only from locally
 * stored CompanyGroups rows. Every change goes to the API first, and the local row is saved or
 * deleted only in the success callback, after which loadGroupList redraws everything. A swipe
 * refresh pulls the group list from the server into local storage. A progress dialog is shown for
 * each add, edit or delete and dismissed on both callback paths.
 */
package com.daldaren.android.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daldaren.android.MyApplication;
import com.daldaren.android.ParseError;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.models.CompanyGroups;
import com.lordabex.Callback;
import com.lordabex.models.CreateGroupResponse;
import com.lordabex.models.Group;
import com.lordabex.models.ListGroupResponse;

import java.util.List;

import retrofit2.Response;

public class GroupSettingsActivity extends SIOActivity implements  SwipeRefreshLayout.OnRefreshListener {


    /**
     * Its spinner is stopped on both outcomes of the refresh request.
     */
    SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView empty1 = findViewById(R.id.empty_text1);
        empty1.setText(getString(R.string.you_have_no_item, getString(R.string.groups)));
        ImageView imageView = findViewById(R.id.empty_image);
        imageView.setImageResource(R.mipmap.ic_group_white);

        mSwipeLayout = findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        // The first draw uses local data only; the server is asked only on swipe.
        loadGroupList();
    }

    /**
     * Opens a dialog with one centered text field. The keyboard request is posted 100 ms later
     * through loadSoftKeyboard rather than made at once.
     */
    public void addNewGroup(View v) {

        final EditText edittext = new EditText(this);

        edittext.setHint(getString(R.string.name));
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        edittext.requestFocus();
        edittext.postDelayed(this.loadSoftKeyboard(edittext), 100);

        edittext.setGravity(Gravity.CENTER_HORIZONTAL);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.add_item, getString(R.string.group)));

        alert.setCancelable(true);
        alert.setView(edittext);
        alert.setPositiveButton(getString(R.string.add), this.getAddGroupButtonListener(edittext));
        alert.setNegativeButton(getString(R.string.back), this.getDialogBackButtonListener());

        alert.show();
    }

    /**
     * Wraps the keyboard request in a Runnable so it can be posted with a delay.
     */
    private Runnable loadSoftKeyboard(final View viewToFocus) {
        return new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(viewToFocus, 0);
            }
        };
    }

    private DialogInterface.OnClickListener getAddGroupButtonListener(final EditText input) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();
                // An empty name sends nothing and marks the field with a required error.
                if (name.length() > 0) {
                    addGroupTask(name);
                } else {
                    input.setError(getString(R.string.required));
                }
            }
        };
    }

    /**
     * Shared cancel action for the add and delete dialogs; it only logs.
     */
    private DialogInterface.OnClickListener getDialogBackButtonListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d("CANCEL", "Do nothing");
            }
        };
    }

    private void loadGroupList() {
        LinearLayout placesContainer = findViewById(R.id.addviews);
        // Cleared first so each redraw replaces the previous rows instead of appending to them.
        placesContainer.removeAllViews();

        // Sorted by the name column; with zero rows only the empty view is shown.
        List<CompanyGroups> groups = CompanyGroups.listAll(CompanyGroups.class, "name");
        if (groups.size() == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            return;
        } else {
            findViewById(R.id.empty).setVisibility(View.GONE);
        }
        for (CompanyGroups groupItem : groups) {
            View v = getLayoutInflater().inflate(R.layout.grouprow2, placesContainer, false);
            TextView tv = v.findViewById(R.id.tv);
            tv.setText(groupItem.name);
            //Store group item object within the view for use later
            tv.setTag(groupItem);
            //Add each view to the main container linearLayout
            placesContainer.addView(v);
            // A long press opens a delete confirmation for this row's group.
            v.setOnLongClickListener(this.getGroupOnLongClickListener(groupItem));
        }
    }

    private View.OnLongClickListener getGroupOnLongClickListener(final CompanyGroups groupItem) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(GroupSettingsActivity.this);
                alert.setTitle(getString(R.string.delete_item, getString(R.string.group)));
                alert.setMessage(getString(R.string.this_item_will_be_deleted, getString(R.string.group)));

                alert.setCancelable(true);
                alert.setPositiveButton(getString(R.string.delete), getDeleteGroupButtonListener(groupItem));
                alert.setNegativeButton(getString(R.string.back), getDialogBackButtonListener());
                alert.show();
                return true;
            }
        };
    }

    private DialogInterface.OnClickListener getDeleteGroupButtonListener(final CompanyGroups groupItem) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteGroupTask(groupItem);
            }
        };
    }

    /**
     * Tap handler for a row: it reads the CompanyGroups stored as the text view's tag in
     * loadGroupList, so rows must come from there. It opens a rename dialog prefilled with the
     * current name and requests the keyboard after 200 ms.
     */
    public void pressGroup(View v) {
        final TextView tv = v.findViewById(R.id.tv);

        final String currentName = tv.getText().toString();

        final CompanyGroups groupItem = (CompanyGroups) tv.getTag();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(this.getResources().getString(R.string.edit_item, this.getResources().getString(R.string.group)));
        alert.setCancelable(true);

        final EditText input = new EditText(this);
        input.setText("" + currentName);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.requestFocus();
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        }, 200);

        input.setGravity(Gravity.CENTER_HORIZONTAL);

        alert.setView(input);

        alert.setPositiveButton(this.getResources().getString(R.string.save_caps), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty text sends nothing; any non-empty name goes to editGroupTask with the
                // row's group.
                if (input.getText().length() > 0) {
                    String name = "" + input.getText();
                    editGroupTask(name, groupItem, tv);
                } else {
                    input.setError(getResources().getString(R.string.required));
                }
            }
        });
        alert.setNegativeButton(this.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        input.setHint(this.getResources().getString(R.string.name));
        alert.show();
    }


    private void addGroupTask(String name) {
        progressDialogInstance.show();
        // The new group has a null first argument and the typed name; the stored record comes from
        // the server response.
        Group group = new Group(null, name);
        ((MyApplication) this.getApplication()).getApi().groupsCreate(group, this.getGroupAddResponse());
    }

    private Callback<CreateGroupResponse> getGroupAddResponse() {
        return new Callback<CreateGroupResponse>() {
            @Override
            public void onResponse(Response<CreateGroupResponse> response) {
                // The created group from the response is saved locally before the redraw, so the
                // new row appears in name order.
                CompanyGroups groupItem = new CompanyGroups(response.body().groups);
                groupItem.save();
                loadGroupList();
                progressDialogInstance.dismiss();
            }
            @Override
            public void onFailure(Throwable error) {
                // A company-limit error shows a toast with a fixed 100 in the message; other
                // errors go to ParseError.
                if (ParseError.isCompanyLimitReached(error)) {
                    Toast.makeText(GroupSettingsActivity.this, getString(R.string.item_exceed_limit_of_item, getString(R.string.groups),
                            "100"), Toast.LENGTH_SHORT).show();
                } else {
                    ParseError.parse(GroupSettingsActivity.this, error);
                }
                progressDialogInstance.dismiss();
            }
        };
    }

    /**
     * Deletes by group_id sent as a string; the groupItem is kept for the callback to remove
     * locally.
     */
    private void deleteGroupTask(CompanyGroups groupItem) {
        progressDialogInstance.show();
        ((MyApplication) this.getApplication()).getApi().groupsDelete("" + groupItem.group_id, this.getGroupDeleteResponse(groupItem));
    }

    private Callback<Object> getGroupDeleteResponse(final CompanyGroups groupToDelete) {
        return new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response) {
                // The local row is removed only after the server confirms, so a failed delete
                // leaves the list unchanged.
                groupToDelete.delete();
                loadGroupList();
                progressDialogInstance.dismiss();
            }
            @Override
            public void onFailure(Throwable error) {
                ParseError.parse(GroupSettingsActivity.this, error);
                progressDialogInstance.dismiss();
            }
        };
    }

    /**
     * Sends the new name for the group's group_id as a string.
     */
    private void editGroupTask(String name, CompanyGroups groupItem, TextView tv) {
        progressDialogInstance.show();
        ((MyApplication) this.getApplication()).getApi().groupsUpdate("" + groupItem.group_id, new Group(null, name), this.getGroupEditResponse(groupItem));
    }

    private Callback<CreateGroupResponse> getGroupEditResponse(final CompanyGroups groupItem) {
        return new Callback<CreateGroupResponse>() {
            @Override
            public void onResponse(Response<CreateGroupResponse> response) {
                // Copies the server's version of the group onto the existing local row, then saves
                // it and redraws.
                groupItem.updateAttributes(response.body().groups);
                groupItem.save();
                loadGroupList();
                progressDialogInstance.dismiss();
            }
            @Override
            public void onFailure(Throwable error) {
                ParseError.parse(GroupSettingsActivity.this, error);
                progressDialogInstance.dismiss();
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getGroupsTask() {
        ((MyApplication) this.getApplication()).getApi().groupsListAll(this.getGroupListResponse());
    }

    private Callback<ListGroupResponse> getGroupListResponse() {
        return new Callback<ListGroupResponse>() {
            @Override
            public void onResponse(Response<ListGroupResponse> response) {
                // Passes the server groups and their last-updated time to
                // CompanyGroups.updateList, then redraws from local storage.
                CompanyGroups.updateList(response.body().groups, response.body().meta.last_updated_at.groups);
                loadGroupList();
                mSwipeLayout.setRefreshing(false);
            }
            @Override
            public void onFailure(Throwable error) {
                ParseError.parse(GroupSettingsActivity.this, error);
                mSwipeLayout.setRefreshing(false);
            }
        };
    }

    @Override
    public void onRefresh() {
        this.getGroupsTask();
    }
}
