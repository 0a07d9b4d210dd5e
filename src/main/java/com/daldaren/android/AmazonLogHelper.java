/*
 * Uploads either the collected app logs or a single image file to an S3 bucket, fetching storage
 * keys from the app's API when none are stored or when S3 rejects the access key. upload is the
 * entry point: with all three keys present it goes to uploadWithSetKeys. Otherwise
 * retrieveNewAmazonKeys asks the API, and saveKeys stores the new keys in shared preferences and
 * calls upload again. Logs go through SimpleAmazonLogs to a per-user path; images go through
 * TransferUtility under a random name, after which a background task makes the object publicly
 * readable and records its URL. Each path ends by calling the AmazonUploadCallback with true or
 * false.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Report;
import com.bugsnag.android.Severity;
import com.google.gson.JsonObject;
import com.daldaren.android.helpers.BackgroundErrorHelper;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.daldaren.android.models.issuechecks.TroubleshootingIssueList;
import com.lordabex.Callback;
import com.lordabex.simple_logger_android.SimpleAmazonLogCallback;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.io.File;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class AmazonLogHelper {

    /**
     * Any code other than CODE_UPLOAD_LOGS takes the image path in uploadWithSetKeys.
     */
    static final int CODE_UPLOAD_LOGS = 1;
    static final int CODE_UPLOAD_IMAGE = 2;

    Context context;
    /**
     * Must be set with setFile before an image upload; it is deleted once the transfer completes.
     */
    File file;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * image_url stays null until an image upload and its permission change both succeed.
     */
    String amazon_access_key, amazon_secret_key, amazon_bucket, image_url;

    public interface AmazonUploadCallback{
        void callback(boolean success);
    }


    public AmazonLogHelper(Context context){
        this.context = context;

        // Missing stored keys load as empty strings, which upload treats as "no keys" and triggers
        // a fetch.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();

        amazon_access_key = preferences.getString("amazon_access_key", "");
        amazon_secret_key = preferences.getString("amazon_secret_key", "");
        amazon_bucket = preferences.getString("amazon_bucket", "");
    }

    public void setFile(File file){
        this.file = file;
    }

    public String getImageUrl(){
        return image_url;
    }

    /**
     * The failure reason is written into the log buffer itself before false is reported.
     */
    public void processFailed(String message, AmazonUploadCallback callback){
        SimpleAmazonLogs.addLog("Amazon Upload Failed - " + message);
        callback.callback(false);
    }

    public void retrieveNewAmazonKeys(int code, AmazonUploadCallback callback){
        try{
            // Any exception while building or sending the key request is reported as a failed
            // upload rather than thrown.
            Callback<JsonObject> getKeysCallback = getKeysCallback(code, callback);
            ((MyApplication) context.getApplicationContext())
                    .getApi().getApiKeys(getKeysCallback);
        }catch(Exception e){
            e.printStackTrace();
            processFailed(e.getMessage(), callback);
        }
    }

    public Callback<JsonObject> getKeysCallback(int code, AmazonUploadCallback callback){
        return new Callback<JsonObject>(){

            public void onResponse(Response<JsonObject> response){
                // A null or malformed body is not checked here; it ends in the catch inside
                // saveKeys and is reported there.
                saveKeys(response.body(), code, callback);
            }

            public void onFailure(Throwable error){
                BackgroundErrorHelper.parse(error);
                processFailed(error.getMessage(), callback);
            }

        };
    }


    /**
     * Key-problem reports get ERROR severity and a fixed grouping hash, so they group together as
     * one issue.
     */
    protected com.bugsnag.android.Callback getBugsnagCallback(final String groupingHash){
        return new com.bugsnag.android.Callback(){
            public void beforeNotify(Report report){
                report.getError().setSeverity(Severity.ERROR);
                report.getError().setGroupingHash(groupingHash);
            }
        };
    }

    public void saveKeys(JsonObject response, int code, AmazonUploadCallback callback){

        // Locals shadow the fields so the fetched keys can be compared with the stored ones before
        // anything is overwritten.
        String amazon_access_key="", amazon_secret_key="", amazon_bucket="";

        try{
            JsonObject keys = response.getAsJsonObject("keys");

            amazon_access_key = keys.get("amazon_access_key").getAsString();
            amazon_secret_key = keys.get("amazon_secret_key").getAsString();
            amazon_bucket = keys.get("amazon_bucket").getAsString();
        }catch(Exception e){
            e.printStackTrace();
            Bugsnag.notify(new Exception("API Keys not set"), getBugsnagCallback("API_KEYS"));
            processFailed("The amazon keys are not set for this application", callback);
            return;
        }

        // This check ends the retry cycle: an invalid-key error refetches keys, and if the server
        // returns the same ones (compared case-insensitively) the upload fails instead of looping
        // back into upload.
        if(amazon_access_key.equalsIgnoreCase(this.amazon_access_key) &&
                amazon_secret_key.equalsIgnoreCase(this.amazon_secret_key) &&
                amazon_bucket.equalsIgnoreCase(this.amazon_bucket)){

            processFailed("Keys have not changed", callback);
        }else{
            this.amazon_access_key = amazon_access_key;
            this.amazon_secret_key = amazon_secret_key;
            this.amazon_bucket = amazon_bucket;

            editor.putString("amazon_access_key", this.amazon_access_key);
            editor.putString("amazon_secret_key", this.amazon_secret_key);
            editor.putString("amazon_bucket", this.amazon_bucket);
            // commit writes synchronously, so the new keys are persisted before the retry starts.
            editor.commit();

            upload(code, callback);
        }
    }

    public void upload(int code, AmazonUploadCallback callback){
        // Any single empty key is enough to fetch a fresh set.
        if(amazon_access_key.isEmpty() || amazon_secret_key.isEmpty() || amazon_bucket.isEmpty()){
            retrieveNewAmazonKeys(code, callback);
        }else{
            uploadWithSetKeys(code, callback);
        }
    }

    protected CurrentUser getCurrentUser(){
        return CurrentUser.first(CurrentUser.class);
    }

    protected String getCurrentUserId(){
        CurrentUser currentUser = getCurrentUser();
        // "-1" stands in for no logged-in user and makes log uploads fail with "No User Found".
        return (currentUser == null) ? "-1" : currentUser.user_id;
    }

    public void uploadWithSetKeys(int code, AmazonUploadCallback callback){
        if(code == CODE_UPLOAD_LOGS){
            String user_id = getCurrentUserId();
            if(user_id != "-1"){

                // For user 42 with device id "abc" this becomes
                // "app-logs/42/daldaren-android/abc/". Without a device id the path ends at
                // "daldaren-android/".
                String log_destination = "app-logs/" + user_id + "/daldaren-android/";
                String device_unique_id = preferences.getString("device_id", "");

                if(!device_unique_id.isEmpty()) log_destination += device_unique_id + "/";

                // Credentials and the fixed US_EAST_1 region are set on the log library just
                // before each log upload.
                SimpleAmazonLogs.setAmazonCredentials(amazon_access_key, amazon_secret_key, amazon_bucket, Regions.US_EAST_1);
                SimpleAmazonLogs.uploadLogsToAmazon(log_destination, getLogUploadCallback(code, callback));
            }else{
                processFailed("No User Found", callback);
            }
        }else{
            uploadImage(code, callback);
        }
    }

    protected TransferUtility getTransferUtility(AmazonS3 s3){
        return new TransferUtility(s3, this.context);
    }

    protected void uploadImage(int code, AmazonUploadCallback callback){
        // The random UUID becomes the object name and is passed on so the permission task and the
        // final URL refer to the same object.
        String key = UUID.randomUUID().toString();
        AmazonS3 s3 = new AmazonS3Client(new BasicAWSCredentials(amazon_access_key, amazon_secret_key));
        s3.setRegion(Region.getRegion(Regions.US_EAST_1));
        // A "daldaren.server_url" system property, when set, replaces the S3 endpoint.
        if (System.getProperty("daldaren.server_url") != null)
            s3.setEndpoint(System.getProperty("daldaren.server_url"));

        TransferUtility transferUtility = getTransferUtility(s3);
        TransferObserver transferObserver = transferUtility.upload(amazon_bucket,
                "avatar-temporary/" + key + ".jpg", file);

        transferObserver.setTransferListener(getTransferListener(code, s3, key, callback));
    }

    public TransferListener getTransferListener(final int code, final AmazonS3 s3,
                                                 final String fileName, final AmazonUploadCallback callback){
        return new TransferListener(){
            // onError comes before the FAILED state of the same failure and reports it itself.
            boolean errorTaken;

            public void onStateChanged(int id, TransferState state){

                if(state.equals(TransferState.COMPLETED)){
                    // The ACL change runs in a background task; the callback fires only when that
                    // task finishes.
                    getModifyPermissionTask(s3, fileName, callback).execute();

                    // The local file is removed as soon as the transfer completes, without waiting
                    // for the permission change.
                    file.delete();
                }

                if(state.equals(TransferState.CANCELED) || (state.equals(TransferState.FAILED) && !errorTaken)){
                    processFailed("Image Upload Canceled or Failed", callback);
                }
            }

            public void onProgressChanged(int id, long current, long total){}

            public void onError(int id, Exception e){
                errorTaken = true;
                checkAmazonException(e, code, callback);
            }

        };
    }

    /**
     * An inner class, so it reads the helper's amazon_bucket and writes its image_url.
     */
    public class ModifyPermissionTask extends AsyncTask<Void, Void, Void>{
        String name;
        AmazonS3 s3;
        AmazonUploadCallback callback;
        AmazonClientException error;

        public ModifyPermissionTask(AmazonS3 s3, String name, AmazonUploadCallback callback){
            this.name = name;
            this.s3 =s3;
            this.callback = callback;
        }

        protected void onPreExecute(){
            super.onPreExecute();
        }

        protected Void doInBackground(Void...args){
            // This is a blocking network call, which is why it lives in doInBackground. Its failure
            // is reported in onPostExecute.
            try{
                s3.setObjectAcl(amazon_bucket, "avatar-temporary/" + name + ".jpg", CannedAccessControlList.PublicRead);
            }catch(AmazonClientException e){
                error = e;
            }
            return null;
        }

        protected void onPostExecute(Void v){
            super.onPostExecute(v);
            // A failed ACL change counts as a failed upload even though the file itself was
            // stored.
            if(error != null){
                processFailed(error.getMessage(), callback);
                return;
            }
            image_url = "https://" + amazon_bucket + ".s3.amazonaws.com/avatar-temporary/" + name + ".jpg";
            callback.callback(true);
        }
    }

    protected ModifyPermissionTask getModifyPermissionTask(AmazonS3 s3, String name, AmazonUploadCallback callback){
        return new ModifyPermissionTask(s3, name, callback);
    }

    protected SimpleAmazonLogCallback getLogUploadCallback(final int code, final AmazonUploadCallback callback){
        return new SimpleAmazonLogCallback(){
            public void onSuccess(int id){
                System.out.println("UPLOAD SUCCESS");
                // Records the time of the last successful log upload in epoch milliseconds.
                editor.putLong("last_amazon_upload", System.currentTimeMillis());
                editor.commit();
                callback.callback(true);
            }

            public void onFailure(Exception e, final int bytes_read, int bytes_total){
                checkAmazonException(e, code, callback);
            }
        };
    }

    protected void checkAmazonException(Exception e, int code, AmazonUploadCallback callback){
        e.printStackTrace();
        boolean was_invalid_key_error = false;

        // An exact class match, so only AmazonS3Exception itself, not a subclass, is checked for a
        // key error.
        if(e.getClass() == AmazonS3Exception.class){
            was_invalid_key_error = isErrorDueToInvalidKeys((AmazonS3Exception) e);
        }

        // Only a rejected access key leads to a refetch; every other error fails at once.
        if(was_invalid_key_error){
            retrieveNewAmazonKeys(code, callback);
        }else{
            processFailed(e.getMessage(), callback);
        }
    }

    protected boolean isErrorDueToInvalidKeys(AmazonS3Exception e){
        // Matches S3's "InvalidAccessKeyId" error code, ignoring case.
        return (e.getErrorCode().equalsIgnoreCase("InvalidAccessKeyId"));
    }

    public void addAutomaticStatusUpdateTroubleshootingInformationLogs(){
        List<AutoUpdatesIssue> troubleshooting_issues = new TroubleshootingIssueList().getAll();

        // Each issue becomes a line such as "Diagnostics | <title> = RESOLVED".
        for(AutoUpdatesIssue issue : troubleshooting_issues){
            SimpleAmazonLogs.addLog("Diagnostics | " + issue.getTitle() +
                    " = " + getStringFromResolved(issue.getResolutionState()));
        }

        MyApplication app = (MyApplication) this.context.getApplicationContext();

        // These three lines record whether any geofence, beacon or network trigger is enabled in
        // the app.
        String geofences = "Geofences Enabled = " + app.areAnyGeofencesEnabled();
        String beacons = "Beacons Enabled = " + app.areAnyBeaconsEnabled();
        String wifi = "Networks Enabled = " + app.areAnyNetworksEnabled();

        SimpleAmazonLogs.addLog(geofences);
        SimpleAmazonLogs.addLog(beacons);
        SimpleAmazonLogs.addLog(wifi);
    }

    public void addDeviceInformationLogs(){
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String api = "API " + Build.VERSION.SDK_INT;
        // The version in the log line is this fixed string, not read from the build.
        String version = "9.9.5";

        // For model M, manufacturer X on SDK 30 this logs "Device Info = { 9.9.5, M, X, API 30 }".
        SimpleAmazonLogs.addLog("Device Info = { " + version + ", " + model + ", " + manufacturer
                        + ", " + api + " }");

    }

    protected void addExtraInformationLogs(){
        // Device details are logged before the troubleshooting lines, so they come first in the
        // uploaded log.
        addDeviceInformationLogs();
        addAutomaticStatusUpdateTroubleshootingInformationLogs();
    }

    // Resolution states: 0 = resolve required, 1 = resolve recommended, anything else = resolved
    protected String getStringFromResolved(int resolutionState){
        if(resolutionState == AutoUpdatesIssue.RESOLVE_REQUIRED) return "RESOLVE REQUIRED";
        if(resolutionState == AutoUpdatesIssue.RESOLVE_RECOMMENDED) return "RESOLVE RECOMMENDED";

        return "RESOLVED";
    }
}
