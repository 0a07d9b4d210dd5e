/*
 * Builds a new Paint for each drawing role in the avatar views, so a caller can change one without
 * affecting another. Most start from DITHER_FLAG with anti-aliasing and take their colours from
 * Constants. Two use Porter-Duff modes that erase or fade pixels already drawn rather than add
 * colour.
 */
package com.lordabex.roundedstatusavatar;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

public final class PaintHelper {

    private static int FULL_OPACITY = 255;
    /**
     * 255 * 0.5 = 127.5, which the cast truncates to 127; likewise 255 * 0.55 = 140.25 becomes 140
     * below.
     */
    private static int HALF_OPACITY = (int)(FULL_OPACITY * 0.5);
    private static int OUT_DIMMED_OPACITY = (int)(FULL_OPACITY * 0.55);

    private PaintHelper() {
        // NO-OP
    }

    public static Paint getAvatarBackgroundPaint() {
        Paint result = new Paint(Paint.DITHER_FLAG);
        result.setColor(Constants.COLOR_BACKGROUND);
        result.setStyle(Paint.Style.FILL);
        result.setAntiAlias(true);
        return result;
    }

    public static Paint getSolidWhitePaint() {
        Paint result = new Paint(Paint.DITHER_FLAG);
        result.setColor(Color.WHITE);
        result.setStyle(Paint.Style.FILL);
        result.setAntiAlias(true);
        return result;
    }

    /**
     * Starts from the solid white fill and centres text, so the x passed to drawText marks the
     * text's middle.
     */
    public static Paint getInitialTextPaint(float textSize) {
        Paint result = getSolidWhitePaint();
        result.setTextAlign(Paint.Align.CENTER);
        result.setTextSize(textSize);
        return result;
    }

    public static Paint getBorderPaint(float strokeWidth) {
        Paint result = new Paint(Paint.DITHER_FLAG);
        result.setColor(Constants.COLOR_BORDER);
        // Alpha is set after the colour because setColor also replaces the alpha.
        result.setAlpha(HALF_OPACITY);
        result.setStrokeWidth(strokeWidth);
        result.setStyle(Paint.Style.STROKE);
        result.setAntiAlias(true);
        return result;
    }

    /**
     * DST_IN keeps the existing pixels and scales their alpha by this paint's alpha, so it fades
     * them to about 140/255. setAlpha overrides the transparent colour's alpha.
     */
    public static Paint getDimmedViewPaint() {
        Paint result = new Paint();
        result.setColor(Color.TRANSPARENT);
        result.setAntiAlias(true);
        result.setAlpha(OUT_DIMMED_OPACITY);
        result.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        return result;
    }

    /**
     * CLEAR makes every covered pixel fully transparent, whatever the colour, cutting holes in
     * earlier drawing.
     */
    public static Paint getEraserPaint() {
        Paint result = new Paint(Paint.DITHER_FLAG);
        result.setColor(Color.TRANSPARENT);
        result.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        result.setAntiAlias(true);
        return result;
    }

    public static Paint getOutIndicatorPaint() {
        Paint result = new Paint(Paint.DITHER_FLAG);
        result.setColor(Constants.COLOR_OUT);
        result.setStyle(Paint.Style.FILL);
        result.setAntiAlias(true);
        return result;
    }

    public static Paint getInIndicatorPaint() {
        Paint result = new Paint(Paint.DITHER_FLAG);
        result.setColor(Constants.COLOR_IN);
        result.setStyle(Paint.Style.FILL);
        result.setAntiAlias(true);
        return result;
    }

    public static Paint getCanvasPaint() {
        Paint result = new Paint(Paint.DITHER_FLAG);
        result.setAntiAlias(true);
        return result;
    }

    /**
     * CLAMP repeats the edge pixels beyond the bitmap's bounds, so a larger shape is filled
     * without tiling.
     */
    public static Paint getLoadedAvatarBitmapPaint(Bitmap loadedAvatar) {
        Paint result = new Paint();
        result.setShader(new BitmapShader(loadedAvatar,
                Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP));
        result.setAntiAlias(true);
        return result;
    }
}
