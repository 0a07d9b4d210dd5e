/*
 * Screen for the application's logs: preview them, upload them on demand, and turn automatic daily
 * upload on or off. The switch starts from the "send_logs_automatically" preference. Toggling it
 * stores the new value and enqueues or cancels unique periodic work in WorkManager. send_logs()
 * shows the progress dialog, adds extra information to the logs and uploads them; the callback
 * dismisses the dialog, then either records the upload time or shows an error toast.
 */
package com.daldaren.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.daldaren.android.helpers.IntentURLHelper;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.concurrent.TimeUnit;

public class DebugInfo extends SIOActivity {
    /**
     * Unique work names. This class enqueues only AUTO_UPLOAD_LOGS and merely cancels the retry
     * name.
     */
    static String AUTO_UPLOAD_LOGS = "AUTO_UPLOAD_LOGS",
        AUTO_UPLOAD_LOGS_RETRY = "AUTO_UPLOAD_LOGS_RETRY";

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    AmazonLogHelper amazonLogHelper;

    SwitchCompat sw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        TextView info = findViewById(R.id.info);
        info.setPaintFlags(info.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        sw = findViewById(R.id.sw1);
        if(preferences.getBoolean("send_logs_automatically", false)){
            // The saved state is applied before the listener is attached, so restoring it does not
            // call set_automatic().
            sw.setChecked(true);
        }

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                set_automatic(b);
            }
        });

        amazonLogHelper = new AmazonLogHelper(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return false;
    }

    public void preview_logs(View v){
        Intent intent = new Intent(this, PreviewLogs.class);
        startActivity(intent);
    }

    public void send_automatically(View v){
        // Flipping the switch fires its listener, so tapping this row goes through set_automatic()
        // just like a direct toggle.
        sw.setChecked(!sw.isChecked());
    }

    public void set_automatic(boolean checked){
        PreferenceHelper.put("send_logs_automatically", checked);

        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        if(checked)enableAutomaticUploads(workManager);
        else //remove task
            disableAutomaticUploads(workManager);
    }

    public static void enableAutomaticUploads(WorkManager workManager) {
        // The upload runs every 24 hours and only while a network connection is available.
        PeriodicWorkRequest autoUploadRequest = new PeriodicWorkRequest.Builder(AmazonLogAutoUploader.class, 24, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // REPLACE swaps out any schedule already under this name, so enabling twice still leaves a
        // single job.
        workManager.enqueueUniquePeriodicWork(AUTO_UPLOAD_LOGS, ExistingPeriodicWorkPolicy.REPLACE, autoUploadRequest);
    }

    public static void disableAutomaticUploads(WorkManager workManager) {
        // Both names are cancelled, so a pending retry does not upload after automatic upload is
        // turned off.
        workManager.cancelUniqueWork(AUTO_UPLOAD_LOGS);
        workManager.cancelUniqueWork(AUTO_UPLOAD_LOGS_RETRY);
    }

    public void send_logs(View v){
        progressDialogInstance.show();
        amazonLogHelper.addExtraInformationLogs();
        amazonLogHelper.upload(1, getAmazonCallback());
    }

    public AmazonLogHelper.AmazonUploadCallback getAmazonCallback() {
        return new AmazonLogHelper.AmazonUploadCallback(){

            @Override
            public void callback(boolean success) {
                // The dialog is dismissed before either outcome, so it never stays up once the
                // upload reports back.
                progressDialogInstance.dismiss();
                if(!success){
                    String error = getString(R.string.upload_logs_error, getString(R.string.try_again));
                    Toast.makeText(ContextHelper.get(), error, Toast.LENGTH_SHORT).show();
                }else{
                    // On success, the time in milliseconds is saved under "last_amazon_upload".
                    PreferenceHelper.put("last_amazon_upload", System.currentTimeMillis());
                }
            }
        };
    }

    public void learnMore(View v){
        new IntentURLHelper(this).openURLInWebBrowser("https://help.example/article/247-what-are-application-logs");
    }
}
