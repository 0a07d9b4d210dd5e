package com.daldaren.android;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lordabex.simple_logger_android.SimpleAmazonLogs;

/**
 * Scheduled log upload (daily, or a retry after a failure). The upload itself runs in
 * UploadAmazonLogsForegroundService, which records success and schedules the next retry.
 */
public class AmazonLogAutoUploader extends Worker {

    public AmazonLogAutoUploader(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        SimpleAmazonLogs.addLog("Automatic log upload started");
        Context context = getApplicationContext();
        ContextCompat.startForegroundService(context, new Intent(context, UploadAmazonLogsForegroundService.class));
        return Result.success();
    }
}
