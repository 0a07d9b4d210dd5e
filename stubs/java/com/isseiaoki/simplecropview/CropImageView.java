/*
 * Shows an image with a fixed, centred square frame and optional guide lines at thirds, turns it
 * by quarter turns, and crops the centred square of the turned bitmap.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the image-cropping view (its library is not served by any registry). It holds only
 * the members UploadImage calls: it shows the image with a square crop frame, rotates the image by
 * quarter turns, and crops the largest centred square of the rotated image.
 */
public class CropImageView extends ImageView
{
    public enum ShowMode { SHOW_ALWAYS, NOT_SHOW }

    public enum RotateDegrees
    {
        ROTATE_90D(90);

        private final int degrees;

        RotateDegrees(int degrees) { this.degrees = degrees; }

        public int getValue() { return degrees; }
    }

    private final Paint framePaint = new Paint();
    private int handleColor;
    private ShowMode guideShowMode = ShowMode.SHOW_ALWAYS;
    private int minFrameSizeDp;
    private int rotation;

    public CropImageView(Context context) { this(context, null); }

    public CropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setHandleColor(int color) { handleColor = color; invalidate(); }

    public void setFrameColor(int color) { framePaint.setColor(color); invalidate(); }

    public void setGuideShowMode(ShowMode mode) { guideShowMode = mode; invalidate(); }

    public void setMinFrameSizeInDp(int minDp) { minFrameSizeDp = minDp; }

    public void rotateImage(RotateDegrees degrees)
    {
        rotation = ((rotation + degrees.getValue()) % 360 + 360) % 360;
        // This stub turns the whole view with View.setRotation, whereas the library turns the
        // image inside its frame.
        setRotation(rotation);
    }

    /**
     * The source bitmap turned by the rotation so far, then its centred square; null without an image.
     */
    public Bitmap getCroppedBitmap()
    {
        // This stub always crops the centred square, because its frame cannot be moved; the
        // library crops to the frame the user has set.
        Bitmap source = sourceBitmap();
        if (source == null)
            return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        int side = Math.min(rotated.getWidth(), rotated.getHeight());
        return Bitmap.createBitmap(rotated, (rotated.getWidth() - side) / 2, (rotated.getHeight() - side) / 2, side, side);
    }

    private Bitmap sourceBitmap()
    {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return null;
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        int width = Math.max(1, drawable.getIntrinsicWidth()), height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float minSide = minFrameSizeDp * getResources().getDisplayMetrics().density;
        float side = Math.max(minSide, Math.min(getWidth(), getHeight()) * 0.8f);
        float left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, framePaint);
        if (guideShowMode == ShowMode.SHOW_ALWAYS)
        {
            Paint guide = new Paint(framePaint);
            guide.setColor(handleColor);
            guide.setStrokeWidth(1);
            for (int i = 1; i < 3; i++)
            {
                canvas.drawLine(left + side * i / 3, top, left + side * i / 3, top + side, guide);
                canvas.drawLine(left, top + side * i / 3, left + side, top + side * i / 3, guide);
            }
        }
    }
}
