/*
 * Lets a user's status be set to in or out, with an optional comment, starting from the name,
 * image, status and comment passed in the launching intent. onCreate fills the header, the toggle
 * views and the character counter. The two toggle texts write selectedStatus, which updateStatus
 * turns into "in" or "out" and sends through the application's API, together with the edited
 * message and the intent's "id". The response callback hands the new status and comment back to
 * the caller as the activity result. handleFailure decides whether the activity finishes or stays
 * open for another try.
 */
package com.daldaren.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordabex.Callback;
import com.lordabex.models.CreateStatusResponse;
import com.lordabex.models.Status;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.roundedstatusavatar.RoundedAvatarView;

import retrofit2.Response;

public class StatusFromAdmin extends SIOActivity {

    /**
     * Read only by updateStatus: 0 is sent as "in" and any other value as "out".
     */
    int selectedStatus = 0; // 0 = in, 1 = out

    String user_name;
    String user_image;
    String user_status;
    String user_comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_status);

        getSupportActionBar().hide();

        final Intent intent = getIntent();

        TextView nameTextView;
        TextView commentTextView;

        user_name = intent.getStringExtra("name");
        user_image = intent.getStringExtra("image");
        user_status = intent.getStringExtra("status");
        user_comment = intent.getStringExtra("comment");

        final View inUnpressed = findViewById(R.id.in_unpressed);
        final View outUnpressed = findViewById(R.id.out_unpressed);

        // Tapping the in text hides inUnpressed, shows outUnpressed and records 0, which
        // updateStatus sends as "in". The out handler mirrors this with 1.
        findViewById(R.id.in_unpressed_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inUnpressed.setVisibility(View.GONE);
                outUnpressed.setVisibility(View.VISIBLE);
                selectedStatus = 0;
            }
        });

        findViewById(R.id.out_unpressed_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                outUnpressed.setVisibility(View.GONE);
                inUnpressed.setVisibility(View.VISIBLE);
                selectedStatus = 1;
            }
        });

        nameTextView = findViewById(R.id.name);
        commentTextView = findViewById(R.id.comment);

        RoundedAvatarView avatarView = findViewById(R.id.roundedAvatar);

        nameTextView.setText(user_name);
        commentTextView.setText(user_comment);

        // The match ignores case, so "IN" also takes this branch; every other value takes the else
        // branch. In each branch a null or empty comment is replaced by that branch's status text.
        // The name and comment are fully opaque here and at 0.7 in the else branch.
        if (user_status.equalsIgnoreCase("in")) {
            selectedStatus = 1;
            inUnpressed.setVisibility(View.VISIBLE);
            outUnpressed.setVisibility(View.GONE);
            if (user_comment == null) {
                commentTextView.setText(this.getResources().getString(R.string.in));
            }
            else if (user_comment.equalsIgnoreCase("")) {
                commentTextView.setText(this.getResources().getString(R.string.in));
            }
            nameTextView.setAlpha(1.0f);
            commentTextView.setAlpha(1.0f);
        }
        else {
            selectedStatus = 0;
            inUnpressed.setVisibility(View.GONE);
            outUnpressed.setVisibility(View.VISIBLE);
            if (user_comment == null) {
                commentTextView.setText(this.getResources().getString(R.string.out));
            }
            else if (user_comment.equalsIgnoreCase("")) {
                commentTextView.setText(this.getResources().getString(R.string.out));
            }
            nameTextView.setAlpha(0.7f);
            commentTextView.setAlpha(0.7f);
        }

        avatarView.setData(user_name, user_status, user_image, getApplicationContext());

        final EditText et = findViewById(R.id.et);
        final TextView counterTextView = findViewById(R.id.counter);

        // The counter starts at 50 and is recomputed on every change as 50 minus the current
        // length, so 12 typed characters show 38.
        counterTextView.setText(getResources().getString(R.string.chars_remaining, "50"));

        et.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                counterTextView.setText(getResources().getString(R.string.chars_remaining, "" + (50 - s.length())));
            }
        });
    }

    /**
     * Plays nothing when the "sound" preference is off; the preference counts as on when it is
     * unset. Values 0 and 1 pick their own clips, and every other value, such as the 2 used on
     * failures, picks the third. Each player resets and releases itself in its completion
     * listener, so no reference to it is kept.
     */
    protected void playSound(final int sound) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean soundOn = preferences.getBoolean("sound", true);
        MediaPlayer mp;

        if (soundOn) {
            if (sound == 0) {
                mp= MediaPlayer.create(this, R.raw.glossy_interface_26);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                mp.start();
            }
            else if (sound == 1) {
                mp = MediaPlayer.create(this, R.raw.glossy_interface_25);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                mp.start();
            }
            else {
                mp = MediaPlayer.create(this, R.raw.glossy_interface_56);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                        mp.release();
                    }
                });
                mp.start();
            }
        }
    }

    /**
     * Builds the request body from the comment and status and hands it to the API with
     * getStatusResponse's callback. The outcome arrives later through that callback.
     */
    protected void updateStatusAdminTask(String id, String message, String userStatus) {

        Status newStatus = new Status();
        newStatus.comment = message;
        newStatus.status = userStatus;

        ((MyApplication)getApplication()).getApi().usersUpdateStatus(id, newStatus, getStatusResponse());
    }

    protected Callback<CreateStatusResponse> getStatusResponse() {
        return new Callback<CreateStatusResponse>() {
            @Override
            public void onResponse(Response<CreateStatusResponse> response) {

                PreferenceHelper.put("updateBoard", 0L);

                // The new status and comment go back to the caller as the "status" and "comment"
                // extras. The meta comparison below still runs after finish(), because finish()
                // does not end this method.
                Intent i = new Intent();
                i.putExtra("status", response.body().statuses.status);
                i.putExtra("comment", response.body().statuses.comment);
                setResult(Activity.RESULT_OK, i);
                finish();

                getCompareMeta().compare((MyApplication)getApplication(), response.body().meta);
            }

            @Override
            public void onFailure(Throwable t) {
                handleFailure(t);
            }
        };
    }

    /**
     * Returns a new CompareMeta on each call; because the method is protected, a subclass can
     * supply another.
     */
    protected CompareMeta getCompareMeta() {
        return new CompareMeta();
    }

    /**
     * Expects t.getCause() for 403; t.getMessage() may be null. A 403 stores data
     * parsed from the cause and returns RESULT_CANCELED. A 404 sets "user404" and finishes without
     * setting a result. Any other error plays the error sound and dismisses the progress dialog so
     * the user can try again.
     */
    protected void handleFailure(Throwable t) {
        if ("403 Unauthorized".equalsIgnoreCase(t.getMessage())) {
            String errorMessage = t.getCause().getMessage();

            // Parse the new kind of data-after 403
            ParseError.saveNewDataAfter403(getApplicationContext(), errorMessage);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else {
            ParseError.parse(this, t);
            if ("404".equalsIgnoreCase(t.getMessage())) {
                PreferenceHelper.put("user404", true);
                finish();
            }
            else {
                playSound(2);
                progressDialogInstance.dismiss();
            }
        }
    }

    public void updateStatus(View view) {
        // Shown before the request is sent. Success and 403 or 404 failures finish the activity,
        // and only the other failures dismiss it in handleFailure.
        progressDialogInstance.show();

        String userStatus;

        if (selectedStatus == 0) {
            userStatus = "in"; // in
        }
        else {
            userStatus = "out"; // out
        }

        EditText messageEditText = findViewById(R.id.et);
        // CRLF is replaced first so that it becomes one space rather than two: "a\r\nb" gives "a
        // b". A lone "\r" is left as it is.
        String message = messageEditText.getText().toString()
                .replace("\r\n", " ").replace("\n", " ");

        // The user id comes from the launching intent's "id" extra, not from the fields read in
        // onCreate.
        updateStatusAdminTask(getIntent().getStringExtra("id"), message, userStatus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home/up item finishes without setting a result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
