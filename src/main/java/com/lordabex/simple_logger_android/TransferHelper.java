package com.lordabex.simple_logger_android;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.io.File;

public class TransferHelper {


    protected TransferHelper() {
        super();
    }

    protected static TransferObserver getTransferObserver(TransferUtility transferUtility, String destinationPrefix, String bucket, String fileName, File file) {
        // There is no separator between the prefix and the name, so the same inputs always map to
        // the same object key.
        String key = destinationPrefix + fileName + ".txt";
        // The returned observer reports the upload's state and progress.
        return transferUtility.upload(
                bucket,
                key,
                file);
    }
}
