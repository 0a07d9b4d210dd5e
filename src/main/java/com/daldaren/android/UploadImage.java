/*
 * Shows the image named by the "uri" extra in a crop view and lets the user rotate and crop it.
 * doAmazonUpload takes the cropped bitmap and scales it to fit within 270 by 270. It writes the
 * result as JPEG into a new cache file and finishes with that file's absolute path in the "result"
 * extra. Any failure while saving keeps the screen open with a retry message.
 */
package com.daldaren.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class UploadImage extends SIOActivity {


    CropImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();

        imageView = findViewById(R.id.cropImageView);

        // Set the colors to my accent colors
        int accentColor = ThemeAttributes.getColorFromAttribute(this, R.attr.colorAccent);
        imageView.setHandleColor(accentColor);
        imageView.setFrameColor(accentColor);

        // Hide the grid lines
        imageView.setGuideShowMode(CropImageView.ShowMode.NOT_SHOW);

        // Set the crop area size
        imageView.setMinFrameSizeInDp(pxToDp(270));

        loadImage();
    }

    protected void loadImage() {
        String intentUri = getIntent().getStringExtra("uri");

        // No URI was passed through, so end this activity
        if (intentUri == null) {
            Toast.makeText(this, getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Uri uri = Uri.parse(intentUri);

        // Glide loads the image into the crop view asynchronously.
        Glide.with(this).load(uri).into(imageView);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after the base call also drops the state the base class wrote, so a recreated
        // screen starts fresh and reloads the image from the intent in onCreate.
        outState.clear();
    }

    /**
     * convert Pixel to dp.
     * @param pixel The value in pixels
     * @return The value in dp
     */
    public int pxToDp(float pixel) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Divides by screen density and rounds: 270 px at density 2.625 gives 103 dp, and at
        // density 1 it stays 270.
        return Math.round(pixel / displayMetrics.density);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void rotate(View view) {
        // Each call turns the image a further 90 degrees.
        imageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
    }

    // Scale the bitmap to fit the given bounds, keeping its aspect ratio
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        // A zero or negative bound returns the image unchanged.
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // Bounds wider than the image fix the height, other bounds fix the width. At 270x270,
            // an 800x600 crop gives 270x202 and a 600x800 crop 202x270.
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float)maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float)maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }

    public void doAmazonUpload(View view) {

        try {
            File file = UploadImageHelper.createImageFile(getCacheDir());

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Bitmap bm = imageView.getCroppedBitmap();

            Bitmap smallerBM = resize(bm, 270, 270);
            // Quality 100 is the highest JPEG setting. The bytes are gathered in memory first and
            // then written to the file in one call.
            smallerBM.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(byteArray);

                fos.flush();
            }

            // Exit with data
            Intent result = new Intent();
            // The caller receives the absolute path of the new cache file, not the image data.
            result.putExtra("result", file.getAbsolutePath());
            setResult(Activity.RESULT_OK, result);

            finish();

        } catch (Exception e) {
            // Any failure sets no result and leaves the activity open, so the user can try again.
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.please_try_again), Toast.LENGTH_LONG).show();
        }
    }

}
