/*
 * The screen renders at once from the launch extras, then loadProfileTask overwrites the same
 * fields and renders again, so the name and status show before the network answers. The fields
 * userId, name, status, comment and image are shared state. loadProfileTask and onActivityResult
 * write them, showStatus reads them, and updateStatus passes them on. Follow state comes from the
 * device record that FollowDetermine reads. follow sends the toggle, saves the device from the
 * reply and redraws the buttons.
 */
package com.daldaren.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldaren.android.models.CurrentDevice;
import com.lordabex.Callback;
import com.lordabex.models.CreateDeviceResponse;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.Phone;
import com.lordabex.models.Role;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.roundedstatusavatar.RoundedAvatarView;

import retrofit2.Response;

/**
 * A colleague's screen. It starts from the "id", "name", "status", "comment" and "image" extras,
 * then loads the profile. It follows or unfollows the user for this device, and opens the status,
 * history and schedule screens that the signed-in user's role allows.
 */
public class SelectedUserActivity extends SIOActivity {

    /**
     * Request code for StatusFromAdmin, checked in onActivityResult.
     */
    static final int UPDATE_STATUS = 1;

    /**
     * userId stays as the extra's text for API calls and is parsed to an int only where the follow
     * list is checked.
     */
    String userId, name, status, comment, image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        userId = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        status = intent.getStringExtra("status");
        comment = intent.getStringExtra("comment");
        image = intent.getStringExtra("image");

        // The fields must be filled first: showStatus reads them, and setupButtons calls
        // isFollowing, which parses userId.
        showStatus();
        setupButtons();
        loadProfileTask();
    }

    /**
     * Redraws the title, avatar, name and status from the fields, so every caller sets the fields
     * before calling this.
     */
    protected void showStatus() {
        getSupportActionBar().setTitle(name);
        ((RoundedAvatarView) findViewById(R.id.avatar)).setData(name, status, image, getApplicationContext());
        ((TextView) findViewById(R.id.name)).setText(name);
        // An empty comment falls back to the status word, as the board shows it.
        String statusText = comment;
        if (statusText == null || statusText.isEmpty())
            statusText = getString("in".equalsIgnoreCase(status) ? R.string.in : R.string.out);
        ((TextView) findViewById(R.id.status)).setText(statusText);
    }

    /**
     * Each action shows only when the role grants it; scheduling also needs the company setting.
     */
    protected void setupButtons() {
        // The role is the signed-in user's, not the role of the user on screen.
        Role role = MyApplication.getCurrentUser().role();
        findViewById(R.id.update_status).setVisibility(role.manage_others_status ? View.VISIBLE : View.GONE);
        findViewById(R.id.history).setVisibility(role.view_others_archives ? View.VISIBLE : View.GONE);
        // If the setting was never stored, the default false hides scheduling even when the role
        // allows it.
        boolean canSchedule = role.manage_others_futures && PreferenceHelper.get("scheduled_statuses", false);
        findViewById(R.id.schedule).setVisibility(canSchedule ? View.VISIBLE : View.GONE);
        // Following one user means nothing while the device follows everyone.
        boolean canFollow = role.followed_users && !PreferenceHelper.get("follow_all", false);
        findViewById(R.id.follow).setVisibility(canFollow ? View.VISIBLE : View.GONE);
        ((Button) findViewById(R.id.follow)).setText(isFollowing() ? R.string.unfollow : R.string.follow);
    }

    protected boolean isFollowing() {
        // userId must be a decimal integer string, or Integer.parseInt throws; for example "42"
        // counts as followed when 42 is in the id list.
        return new FollowDetermine(this).getListIds().contains(Integer.parseInt(userId));
    }

    protected void loadProfileTask() {
        ((MyApplication) getApplication()).getApi().usersProfile(null, userId, "phones,status", new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                User user = response.body().users;
                name = user.name;
                image = user.image_url;
                // When the reply has no status, the status and comment from the extras stay in
                // place.
                if (user.status != null) {
                    status = user.status.status;
                    comment = user.status.comment;
                }
                showStatus();
                ((TextView) findViewById(R.id.email)).setText(user.email);
                // Numbers are joined one per line: two phones give two lines, and none leave the
                // field empty.
                StringBuilder phones = new StringBuilder();
                if (user.phones != null) {
                    for (Phone phone : user.phones) {
                        if (phones.length() > 0) phones.append("\n");
                        phones.append(phone.number);
                    }
                }
                ((TextView) findViewById(R.id.phones)).setText(phones.toString());
                ((TextView) findViewById(R.id.details)).setText(user.details);
                new CompareMeta().compare((MyApplication) getApplication(), response.body().meta);
            }

            @Override
            public void onFailure(Throwable t) {
                ParseError.parse(SelectedUserActivity.this, t);
                // A 404 means the user was deleted, so the board is told and the screen closes.
                if ("404".equalsIgnoreCase(t.getMessage())) {
                    PreferenceHelper.put("user404", true);
                    finish();
                }
            }
        });
    }

    /**
     * One callback serves both directions, because either reply carries the updated device.
     */
    public void follow(View view) {
        progressDialogInstance.show();
        Callback<CreateDeviceResponse> callback = new Callback<CreateDeviceResponse>() {
            @Override
            public void onResponse(Response<CreateDeviceResponse> response) {
                // The device reply carries the new follow list, which isFollowing reads.
                CurrentDevice.save(response.body().devices);
                // Rerunning setupButtons switches the button label to match the saved follow list.
                setupButtons();
                progressDialogInstance.dismiss();
                new CompareMeta().compare((MyApplication) getApplication(), response.body().meta);
            }

            @Override
            public void onFailure(Throwable t) {
                ParseError.parse(SelectedUserActivity.this, t);
                progressDialogInstance.dismiss();
            }
        };
        // Whether to follow or unfollow is decided from the device's saved follow list at the
        // moment of the tap.
        if (isFollowing())
            ((MyApplication) getApplication()).getApi().devicesUnfollowUser(CurrentDevice.getId(), userId, callback);
        else
            ((MyApplication) getApplication()).getApi().devicesFollowUser(CurrentDevice.getId(), userId, callback);
    }

    /**
     * Hands over the current fields so the status editor starts from what this screen shows; the
     * new status returns under UPDATE_STATUS.
     */
    public void updateStatus(View view) {
        Intent intent = new Intent(this, StatusFromAdmin.class);
        intent.putExtra("id", userId);
        intent.putExtra("name", name);
        intent.putExtra("image", image);
        intent.putExtra("status", status);
        intent.putExtra("comment", comment);
        startActivityForResult(intent, UPDATE_STATUS);
    }

    /**
     * Only the user id is passed, here and in schedule below.
     */
    public void history(View view) {
        startActivity(new Intent(this, HistoryActivity.class).putExtra("id", userId));
    }

    public void schedule(View view) {
        startActivity(new Intent(this, FutureStatusActivity.class).putExtra("id", userId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without a comment extra leaves comment null, which showStatus turns into the
        // status word.
        if (requestCode == UPDATE_STATUS && resultCode == RESULT_OK && data != null) {
            status = data.getStringExtra("status");
            comment = data.getStringExtra("comment");
            showStatus();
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
