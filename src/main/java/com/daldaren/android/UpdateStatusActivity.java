/*
 * Lets the signed-in user set their in/out status and a short comment, sends it to the server, and
 * stores what comes back. onCreate loads the saved CurrentUser and fills the screen. It wires the
 * two toggle labels that set selectedStatus, then applies any status or comment passed in the
 * starting intent. updateStatus, a view click handler, guards with inProgress, shows the progress
 * dialog and starts the request. The callback then either saves the returned user and statuses,
 * sets the activity result and finishes, or reports the error and re-enables sending.
 * getActivityPendingIntent builds intents that open this screen with a preset status.
 */
package com.daldaren.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daldaren.android.helpers.RandomHelper;
import com.daldaren.android.helpers.SoundEffectHelper;
import com.daldaren.android.widgets.UpdateWidgetData;
import com.lordabex.Callback;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.models.CreateStatusResponse;
import com.lordabex.models.Status;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.roundedstatusavatar.RoundedAvatarView;

import retrofit2.Response;

public class UpdateStatusActivity extends SIOActivity {

    /**
     * The choice to send: updateStatus sends 0 as "in" and 1 as "out". Value 1 always goes with
     * in_unpressed shown and out_unpressed hidden, and value 0 with the reverse.
     */
    int selectedStatus = 0; // 0 = in, 1 = out
    CurrentUser currentUser = null;

    /**
     * Set while a status request is in flight, so repeated taps on send start only one request.
     * The callback clears it on success and on any failure other than a 403.
     */
    boolean inProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_status);
        getSupportActionBar().hide();

        // Load the stored user; stays null if none is saved
        try {
            // Only the first stored CurrentUser is used. An empty table makes get(0) throw, which
            // the empty catch swallows, leaving currentUser null.
            currentUser = CurrentUser.listAll(CurrentUser.class).get(0);
        } catch (Exception e) {

        }


        // Without a stored user there is nothing to show or send, so the screen closes after a
        // short message.
        if (currentUser == null) {
            Toast.makeText(this, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            finish();
        } else {

            // Handle pressing buttons
            final View inUnpressed = findViewById(R.id.in_unpressed);
            final View outUnpressed = findViewById(R.id.out_unpressed);
            View textView = findViewById(R.id.in_unpressed_text);
            // Tapping the "in" label selects 0, which updateStatus sends as "in". The "out" label
            // below does the reverse with 1.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inUnpressed.setVisibility(View.GONE);
                    outUnpressed.setVisibility(View.VISIBLE);
                    selectedStatus = 0;
                }
            });
            textView = findViewById(R.id.out_unpressed_text);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    outUnpressed.setVisibility(View.GONE);
                    inUnpressed.setVisibility(View.VISIBLE);
                    selectedStatus = 1;
                }
            });

            // Get name and set background image
            TextView name = this.findViewById(R.id.name);
            TextView comment = this.findViewById(R.id.comment);
            RoundedAvatarView avatar = this.findViewById(R.id.roundedAvatar);


            name.setText(currentUser.name);
            comment.setText(currentUser.comment);

            // The preselected choice is the opposite of the current status: a user who is "in"
            // starts with 1 ("out") selected, and vice versa. A null or empty comment is replaced
            // by the localized in or out text, and a user who is out is drawn at 70% opacity.
            if (currentUser.status.equalsIgnoreCase("in")) {
                selectedStatus = 1;
                inUnpressed.setVisibility(View.VISIBLE);
                outUnpressed.setVisibility(View.GONE);

                if (currentUser.comment == null) {
                    comment.setText(getResources().getString(R.string.in));
                } else if (currentUser.comment.equalsIgnoreCase("")) {
                    comment.setText(getResources().getString(R.string.in));
                }

                name.setAlpha(1f);
                comment.setAlpha(1f);
            } else {
                selectedStatus = 0;
                inUnpressed.setVisibility(View.GONE);
                outUnpressed.setVisibility(View.VISIBLE);

                if (currentUser.comment == null) {
                    comment.setText(getResources().getString(R.string.out));
                } else if (currentUser.comment.equalsIgnoreCase("")) {
                    comment.setText(getResources().getString(R.string.out));
                }

                name.setAlpha(0.7f);
                comment.setAlpha(0.7f);

            }

            avatar.setData(currentUser.name, currentUser.status, currentUser.image, getApplicationContext());

            final EditText editText = findViewById(R.id.et);
            final TextView counter = findViewById(R.id.counter);
            counter.setText(getResources().getString(R.string.chars_remaining, "50"));

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Counts down from 50 as the user types, so 12 characters shows 38 remaining.
                    counter.setText(getResources().getString(R.string.chars_remaining, (50-s.length()) + ""));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // Runs after the toggle listeners are attached, because presetStatusField triggers
            // them through callOnClick.
            presetCommentField();
            presetStatusField();


        }
    }

    private void presetCommentField() {
        String preSetComment = getIntent().getStringExtra("comment");
        if (preSetComment != null && !preSetComment.isEmpty()) {
            ((EditText) findViewById(R.id.et)).setText(preSetComment);
        }
    }

    private void presetStatusField() {
        String preset = getIntent().getStringExtra("status");
        // An "in" extra clicks the in label and selects 0; any other non-empty value selects out.
        // A null or empty extra keeps the status-based default set in onCreate.
        if (preset != null && !preset.isEmpty()) {

            if (preset.equalsIgnoreCase("in")) {
                findViewById(R.id.in_unpressed_text).callOnClick();
            } else {
                findViewById(R.id.out_unpressed_text).callOnClick();
            }
        }
    }

    protected void playSound(int soundType) {
        SoundEffectHelper.play(soundType);
    }

    public Callback<CreateStatusResponse> updateStatusCallback() {
        return new Callback<CreateStatusResponse>() {
            @Override
            public void onResponse(Response<CreateStatusResponse> response) {
                // Reads the body without checking it. statuses.user carries the refreshed profile
                // and its list of recent statuses.
                User user = response.body().statuses.user;

                // Update the sync timestamps
                PreferenceHelper.put("updateBoard", 0L);
                PreferenceHelper.put("updateStatus", System.currentTimeMillis());

                // Save status options
                UserStatus.deleteAll(UserStatus.class);
                // All UserStatus rows were deleted just before, so afterwards the table holds only
                // the entries from user.recents.
                for (Status status : user.recents) {
                    UserStatus dbUserStatus = new UserStatus(status.comment, status.status, status.favorite);
                    dbUserStatus.save();
                }


                // Update the CurrentUser all at once
                currentUser.name = user.name;
                currentUser.email = user.email;
                currentUser.image = user.image_url;
                currentUser.details = user.details;
                // Status and comment come from the statuses object of the response, while the
                // other profile fields come from its user.
                currentUser.status = response.body().statuses.status;
                currentUser.comment = response.body().statuses.comment;
                currentUser.save();

                PreferenceHelper.put("user_lang", user.lang);

                if (response.body().statuses.status.equalsIgnoreCase("in")) {
                    playSound(SoundEffectHelper.IN_SOUND);
                } else {
                    playSound(SoundEffectHelper.OUT_SOUND);
                }

                inProgress = false;

                // Exit with data
                Intent result = new Intent();
                result.putExtra("status", response.body().statuses.status);
                result.putExtra("comment", response.body().statuses.comment);
                setResult(Activity.RESULT_OK, result);

                new CompareMeta().compare((MyApplication) getApplication(), response.body().meta);

                // Widgets
                UpdateWidgetData.update(getApplication());

                // Finish and go back to board page
                activityWorkComplete();
            }

            @Override
            public void onFailure(Throwable e) {
                playSound(SoundEffectHelper.ERROR_SOUND);

                // A 403 is recognised by this exact exception message. The cause's message is
                // saved as the new token through ParseError.saveNewDataAfter403, and the screen
                // then closes without reaching the handling below.
                if ("403 Unauthorized".equalsIgnoreCase(e.getMessage())) {
                    String newToken = e.getCause().getMessage();
                    ParseError.saveNewDataAfter403(getApplicationContext(), newToken);
                    finish();
                    return;
                }
                // Other errors are shown by ParseError.parse. Clearing inProgress and dismissing
                // the dialog then lets the user send again.
                ParseError.parse(UpdateStatusActivity.this, e);
                inProgress = false;
                progressDialogInstance.dismiss();

            }
        };
    }

    /**
     * Whenever all work is finished, and successful, this function should be called by the thread.
     * If you call this function in an asynchronous task, please call it when the task has returned
     * successfully.
     */
    protected void activityWorkComplete() {
        // Skipped when the activity is already closing, so a late call does not dismiss the dialog
        // or finish a second time.
        if (! isFinishing()) {
            progressDialogInstance.dismiss();
            finish();
        }
    }

    public void updateStatusTask(String comment, String status) {
        // Only comment, status and soft are set on the outgoing Status. The reply arrives in
        // updateStatusCallback, whose success path reads the response's user.recents list.
        Status statusToUpdate = new Status();
        statusToUpdate.comment = comment;
        statusToUpdate.status = status;
        statusToUpdate.soft = false;
        ((MyApplication) getApplication()).getApi().usersUpdateMyStatus(statusToUpdate, "user.recents", updateStatusCallback());
    }

    public void updateStatus(View v) {

        if (!inProgress) {
            inProgress = true;
            progressDialogInstance.show();

            EditText editText = findViewById(R.id.et);
            String newComment = editText.getText().toString();

            // Turn all new lines into spaces
            newComment = newComment.replace("\r\n", " ");
            // Runs after the CRLF replacement, so a CRLF pair becomes one space rather than two:
            // "a\r\nb" gives "a b".
            newComment = newComment.replace("\n", " ");

            String status = "in";

            if (selectedStatus == 0) {
                status = "in";
            } else {
                status = "out";
            }

            updateStatusTask(newComment, status);
        }
    }

    /**
     * Each call gets a random action and a random request code, so PendingIntents built for
     * different statuses stay distinct, and FLAG_UPDATE_CURRENT does not overwrite one intent's
     * status extra with another's. FLAG_ACTIVITY_NEW_TASK allows the launch from a non-activity
     * context.
     */
    public static PendingIntent getActivityPendingIntent(String status) {

        Intent updateStatusIntent = new Intent(ContextHelper.get(), UpdateStatusActivity.class);
        updateStatusIntent.putExtra("status", status);
        updateStatusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        updateStatusIntent.setAction(RandomHelper.newString());
        return PendingIntent.getActivity(ContextHelper.get(), RandomHelper.newInt(), updateStatusIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
