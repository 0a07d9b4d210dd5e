/*
 * Reports a log upload's end: a transfer id (-1 when nothing was sent), or an exception with byte
 * counts.
 */
package com.lordabex.simple_logger_android;

/**
 * Outcome of SimpleAmazonLogs.uploadLogsToAmazon.
 */
public interface SimpleAmazonLogCallback
{
    void onSuccess(int id);

    void onFailure(Exception e, int bytesRead, int bytesTotal);
}
