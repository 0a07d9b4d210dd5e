/*
 * Keeps a per-day application log and sends it to S3. Each line is appended with a time-of-day
 * stamp to a text file named after the local date, under a "simple_logs" folder in the app's
 * files, and can be read back by how many days ago it was written. Credentials, region and an
 * optional endpoint sit in static fields, which are read only when an upload builds its S3 client,
 * so they must be set before uploading. An upload first deletes every file outside the last
 * KEPT_DAYS day names, then hands each remaining file to TransferHelper. Its listeners share a
 * countdown and a failure flag so the callback fires once. The log methods synchronize on the
 * class, so appends, reads and pruning never interleave.
 */
package com.lordabex.simple_logger_android;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.lordabex.libraries.ContextHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A rolling application log: one text file a day in the app's files, the last KEPT_DAYS days kept.
 * The kept days are uploaded to S3, each as prefix + day + ".txt".
 */
public final class SimpleAmazonLogs
{
    /**
     * Today plus the six days before it, day(0) through day(6); a file named for day(7) is deleted
     * on the next upload.
     */
    static final int KEPT_DAYS = 7;

    private static String accessKey, secretKey, bucket, endpoint;
    /**
     * Used until setAmazonCredentials replaces it.
     */
    private static Regions region = Regions.US_EAST_1;

    private SimpleAmazonLogs() {}

    private static File directory()
    {
        File dir = new File(ContextHelper.get().getFilesDir(), "simple_logs");
        // Called on every access so the folder exists before any write or listing; the result is
        // ignored when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * Local-calendar day name; adding a negative DAY_OF_YEAR rolls over month and year ends, so
     * one day ago on the first of a month names the previous month's last day.
     */
    private static String day(int daysAgo)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // Locale.US keeps the digits ASCII, so the names match those the upload compares against.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    public static synchronized void addLog(String line)
    {
        // Only the time is stamped on the line, because the day is already in the file name.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is resolved on each call, so a line written after midnight starts the new day's
        // file; true opens it for appending.
        try (FileWriter writer = new FileWriter(new File(directory(), day(0) + ".txt"), true))
        {
            writer.write(time + " " + line + "\n");
        }
        catch (IOException ignored)
        {
        }
    }

    public static synchronized String getLogsFromDaysAgo(int days)
    {
        // A negative count names a future day, which normally has no file.
        File file = new File(directory(), day(days) + ".txt");
        try
        {
            // A missing file and a read error both give "", so callers cannot tell an empty day
            // from a failure.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        catch (IOException e)
        {
            return "";
        }
    }

    /**
     * Overwrites all four fields together; the region is not checked for null here.
     */
    public static void setAmazonCredentials(String accessKey, String secretKey, String bucket, Regions region)
    {
        SimpleAmazonLogs.accessKey = accessKey;
        SimpleAmazonLogs.secretKey = secretKey;
        SimpleAmazonLogs.bucket = bucket;
        SimpleAmazonLogs.region = region;
    }

    /**
     * Null keeps the region's own S3 endpoint.
     */
    public static void setAmazonEndpoint(String endpoint)
    {
        SimpleAmazonLogs.endpoint = endpoint;
    }

    /**
     * Drops the days older than KEPT_DAYS, then uploads the others. The callback hears once: success
     * when every file is stored, or the first failure.
     */
    public static synchronized void uploadLogsToAmazon(String destinationPrefix, final SimpleAmazonLogCallback callback)
    {
        // The exact file names of the KEPT_DAYS days, newest first.
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < KEPT_DAYS; i++)
            kept.add(day(i) + ".txt");
        final List<File> files = new ArrayList<>();
        // listFiles can return null on an I/O error, which is treated as an empty folder.
        File[] all = directory().listFiles();
        for (File file : all == null ? new File[0] : all)
        {
            // Any file not named exactly after a kept day is deleted, whatever its name; the
            // result of delete is not checked.
            if (kept.contains(file.getName()))
                files.add(file);
            else
                file.delete();
        }
        // With nothing to send, success is reported at once with id -1, and no client is built.
        if (files.isEmpty())
        {
            callback.onSuccess(-1);
            return;
        }
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
        s3.setRegion(Region.getRegion(region));
        if (endpoint != null)
            s3.setEndpoint(endpoint);
        TransferUtility transferUtility = new TransferUtility(s3, ContextHelper.get());
        // One-element arrays let the anonymous listeners share and change a count and a flag. With
        // three files, the third COMPLETED brings the count to 0 and reports that transfer's id.
        final int[] remaining = {files.size()};
        final boolean[] failed = {false};
        for (File file : files)
        {
            // Passes the day name without ".txt", e.g. the file for day(1) gives its date string.
            String name = file.getName().substring(0, file.getName().length() - ".txt".length());
            TransferObserver observer = TransferHelper.getTransferObserver(transferUtility, destinationPrefix, bucket, name, file);
            observer.setTransferListener(new TransferListener()
            {
                public void onStateChanged(int id, TransferState state)
                {
                    // failed is checked before the decrement, so once a failure is reported no
                    // later completion is counted and success cannot follow.
                    if (state == TransferState.COMPLETED && !failed[0] && --remaining[0] == 0)
                        callback.onSuccess(id);
                    else if ((state == TransferState.FAILED || state == TransferState.CANCELED) && !failed[0])
                    {
                        failed[0] = true;
                        // Both byte counts are always 0 here, whatever was transferred.
                        callback.onFailure(new IOException("Upload " + state), 0, 0);
                    }
                }

                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {}

                public void onError(int id, Exception e)
                {
                    // Shared with the state failures, so only the first FAILED, CANCELED or error
                    // reaches the callback.
                    if (failed[0])
                        return;
                    failed[0] = true;
                    callback.onFailure(e, 0, 0);
                }
            });
        }
    }
}
