/*
 * Renders one square avatar bitmap in layers: a filled circle, the uppercased first letter of the
 * name, the loaded picture drawn as a same-sized circle over it, and a border ring. For a
 * non-empty status it may add a dim layer, then draws a lower-right circle with the eraser paint.
 * build runs the private steps in that order on a canvas wrapping the builder's own bitmap, so
 * later layers cover earlier ones.
 */
package com.lordabex.roundedstatusavatar.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.Glide;
import com.lordabex.roundedstatusavatar.PaintHelper;

// Draws the circle, background, initial letter, and bitmap.
public class AvatarBitmapBuilder {

  int centerPoint;
  boolean isTransparentIfOut;
  int size;
  Bitmap mainBitmap;
  Canvas bitmapCanvas;

  /**
   * Integer halving sets both the center and the radius, so size 101 gives 50. The bitmap is
   * allocated once and build draws onto it without clearing, so each instance serves one build.
   */
  public AvatarBitmapBuilder(int size, boolean transparentIfOut) {
    super();
    this.size = size;
    centerPoint = size / 2;
    mainBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    bitmapCanvas = new Canvas(mainBitmap);
    isTransparentIfOut = transparentIfOut;
  }

  /**
   * Blocks on Glide's future until the image is decoded at width by height. Any exception yields
   * null, which build treats as no picture, leaving the initial visible.
   */
  public static Bitmap getAvatarBitmapFromURL(Context context, String url, int width, int height) {
    try {
      return Glide.with(context)
        .asBitmap()
        .load(url)
        .submit(width, height).get();
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Used to create a Circular Background
   */
  private void drawCanvasCircle() {
    bitmapCanvas.drawCircle(centerPoint, centerPoint, centerPoint, PaintHelper.getAvatarBackgroundPaint());
  }

  /**
   * Draws name initials
   *
   * @param name the string to compute the initials
   */
  private void drawCanvasNameInitial(String name) {
    if (name.isEmpty()) {
      return;
    }
    Paint textPaint = PaintHelper.getInitialTextPaint(AvatarCalculationHelper.calculateTextSize(size));
    // ascent is negative, so subtracting half of ascent plus descent lowers the baseline until the
    // glyph sits centered on centerPoint.
    float centerYCoordinate = centerPoint - (textPaint.descent() + textPaint.ascent()) / 2;
    bitmapCanvas.drawText(name.toUpperCase().charAt(0) + "", centerPoint, centerYCoordinate, textPaint);
  }

  /**
   * Draws the bitmap loaded from glide
   *
   * @param loadedAvatarBitmap the loaded bitmap
   */
  private void drawCanvasAvatarBitmap(Bitmap loadedAvatarBitmap) {
    if (loadedAvatarBitmap == null) {
      return;
    }
    bitmapCanvas.drawCircle(centerPoint, centerPoint, centerPoint, PaintHelper.getLoadedAvatarBitmapPaint(loadedAvatarBitmap));

  }

  private void drawCanvasBorder() {
    // The radius is reduced by half the border width: size 100 gives width 1 and radius 49.5.
    float borderWidth = AvatarCalculationHelper.calculateBorderWidth(size);
    bitmapCanvas.drawCircle(centerPoint, centerPoint, centerPoint - borderWidth / 2,
      PaintHelper.getBorderPaint(borderWidth));
  }

  private void drawCanvasTransparency() {
    bitmapCanvas.drawPaint(PaintHelper.getDimmedViewPaint());
  }

  private void eraseCanvasCircleForStatusIndicator() {
    float offset = AvatarCalculationHelper.calculateTransparentCircleOffset(size);
    float radius = AvatarCalculationHelper.calculateTransparentCircleRadius(size);
    // Size 100 gives offset 14.5 and radius 20.5, a circle centered at (85.5, 85.5), the spot
    // where AvatarCanvasHelper places the indicator.
    bitmapCanvas.drawCircle(size - offset, size - offset, radius, PaintHelper.getEraserPaint());
  }

  public Bitmap build(Bitmap loadedAvatarBitmap, String name, String status) {
    drawCanvasCircle();
    drawCanvasNameInitial(name);
    drawCanvasAvatarBitmap(loadedAvatarBitmap);
    drawCanvasBorder();
    // name and status must be non-null. The notch comes last so it also cuts through the dim
    // layer.
    if (!status.isEmpty()) {
      if (isTransparentIfOut && status.equalsIgnoreCase("out")) {
        drawCanvasTransparency();
      }
      eraseCanvasCircleForStatusIndicator();
    }
    return mainBitmap;
  }

}
