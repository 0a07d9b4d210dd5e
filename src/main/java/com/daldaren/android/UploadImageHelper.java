/*
 * Creates a new empty .jpg file in the given folder.
 */
package com.daldaren.android;

import java.io.File;
import java.io.IOException;

public class UploadImageHelper {

    private UploadImageHelper() {

    }

    protected static File createImageFile(File theFolder) throws IOException {
        // Create an image file name
        String timeStamp = "" + System.currentTimeMillis();
        String imageFileName = "JPEG_SIO_" + timeStamp;
        // createTempFile inserts a generated part between prefix and suffix, so names stay unique
        // within one millisecond.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                theFolder      /* directory */
        );

        return image;
    }

}
