/*
 * Supplies the geometry for IndicatorBitmapBuilder: the check outline and the inner cutout radius,
 * both scaled from the badge size.
 */
package com.lordabex.roundedstatusavatar.indicator;

import android.graphics.Path;

public final class IndicatorCalculationHelper {

  private IndicatorCalculationHelper() {
    super();
  }

  protected static Path getCheckIndicatorPath(float size) {

    float checkDrawingWidth = 60;
    float checkDrawingHeight = 50;

    // Coordinates come from a 60 by 50 design grid, divided by the grid dimension and multiplied
    // by a box that is 60 by 50 percent of size and centered by x and y.
    float scaledCheckWidth = size * checkDrawingWidth / 100;
    float scaledCheckHeight = size * checkDrawingHeight / 100;
    float scopeWidth = size / 2;

    float x = scopeWidth - scaledCheckWidth / 2;
    float y = scopeWidth - scaledCheckHeight / 2;

    float topY = scaledCheckHeight * 30/checkDrawingHeight;
    float upperNotchX  = scaledCheckWidth * 20/checkDrawingWidth;
    float lowerNotchX = scaledCheckWidth * 10/checkDrawingWidth;
    float checkTipY = scaledCheckHeight * 20/checkDrawingHeight;



    // Size 29 gives a 17.4 by 14.5 box at (5.8, 7.25). The vertices run (5.8, 15.95), (11.6,
    // 21.75), (23.2, 10.15), (20.3, 7.25), (11.6, 15.95), (8.7, 13.05), then close.
    Path checkPath = new Path();
    // left edge
    checkPath.moveTo(x, y + topY);
    // bottom point
    checkPath.lineTo(x + upperNotchX, y + scaledCheckHeight * 50 / checkDrawingHeight);
    // upper right top point
    checkPath.lineTo(x + scaledCheckWidth * 60 / checkDrawingWidth, y + scaledCheckHeight * 10 / checkDrawingHeight);
    // arrow tip point
    checkPath.lineTo(x + scaledCheckWidth * 50 / checkDrawingWidth, y);
    // upper notch point
    checkPath.lineTo(x + upperNotchX, y + topY);
    // left point
    checkPath.lineTo(x + lowerNotchX, y + checkTipY);

    checkPath.close();
    return checkPath;
  }

  protected static float calculateInnerRedCircleCutoutOnlyIndicator(int size) {
    // Size 29 gives a cutout radius of 9.5 inside the 14.5 outer radius.
    final float cutoutRadiusScale = 0.6551724f;
    return size * cutoutRadiusScale / 2;
  }



}
