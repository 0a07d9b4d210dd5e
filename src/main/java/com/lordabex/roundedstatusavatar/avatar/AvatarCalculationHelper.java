/*
 * Turns the avatar's pixel size into the measures used by AvatarBitmapBuilder and
 * AvatarCanvasHelper, each a fixed linear fraction of size.
 */
package com.lordabex.roundedstatusavatar.avatar;

public final class AvatarCalculationHelper {



  private AvatarCalculationHelper() {
   super();
  }

  protected static float calculateTextSize(int size) {
    final float textSizeScale = 0.5f;
    return size * textSizeScale;
  }

  protected static float calculateBorderWidth(int size) {
    final float borderPercentage = 0.01f;
    return size * borderPercentage;
  }

  /**
   * Half of the 0.29 indicator width, so the notch center matches the indicator center: size 100
   * gives 14.5.
   */
  public static float calculateTransparentCircleOffset(int size) {
    final float transparentCircleSizeScale = 0.29f;
    return size * transparentCircleSizeScale / 2;
  }

  public static float calculateStatusIndicatorCircleWidth(int size) {
    final float transparentCircleSizeScale = 0.29f;
    return size * transparentCircleSizeScale;
  }

  protected static float calculateTransparentCircleRadius(int size) {
    final float transparentCircleSizeScale = 0.41f;
    return size * transparentCircleSizeScale / 2;
  }


}
