/*
 * Draws the status badge into its own square bitmap. For "out" in any case, it draws a filled
 * circle with a smaller central circle in eraser paint. Every other non-empty status gets a filled
 * circle with a white check path. Callers must pass a non-null status.
 */
package com.lordabex.roundedstatusavatar.indicator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;

import com.lordabex.roundedstatusavatar.PaintHelper;

// Draws the status indicator circle and its mark.
public class IndicatorBitmapBuilder {

  int centerPoint;
  int size;
  Bitmap mainBitmap;
  Canvas bitmapCanvas;

  public IndicatorBitmapBuilder(int size) {
    super();
    this.size = size;
    centerPoint = size / 2;
    mainBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    bitmapCanvas = new Canvas(mainBitmap);
  }


  public Bitmap build(String status) {

    // An empty status returns the blank bitmap untouched.
    if (status.isEmpty()) {
      return mainBitmap;
    }

    if (status.equalsIgnoreCase("out")) {
      bitmapCanvas.drawCircle(centerPoint, centerPoint, centerPoint, PaintHelper.getOutIndicatorPaint());
      // Add inner cutout red circle
      float cutoutRadius = IndicatorCalculationHelper.calculateInnerRedCircleCutoutOnlyIndicator(size);
      bitmapCanvas.drawCircle(centerPoint, centerPoint, cutoutRadius, PaintHelper.getEraserPaint());
    } else { // "in" status, default
      bitmapCanvas.drawCircle(centerPoint, centerPoint, centerPoint, PaintHelper.getInIndicatorPaint());
      Path checkPath = IndicatorCalculationHelper.getCheckIndicatorPath(size);
      bitmapCanvas.drawPath(checkPath, PaintHelper.getSolidWhitePaint());
    }
    return mainBitmap;
  }


}
