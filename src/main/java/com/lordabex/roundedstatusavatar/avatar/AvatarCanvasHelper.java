/*
 * Composes the final avatar onto a caller-supplied canvas. A fresh AvatarBitmapBuilder result goes
 * at the origin, then, for a non-empty status, an indicator bitmap goes at the lower right.
 */
package com.lordabex.roundedstatusavatar.avatar;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lordabex.roundedstatusavatar.PaintHelper;
import com.lordabex.roundedstatusavatar.indicator.IndicatorBitmapBuilder;

public class AvatarCanvasHelper {

  Canvas canvas;
  boolean transparentIfOut;

  public AvatarCanvasHelper(Canvas canvas, boolean transparentIfOut) {
    super();
    this.canvas = canvas;
    this.transparentIfOut = transparentIfOut;
  }

  public void drawBitmaps(int size, Bitmap loadedAvatarBitmap, String name, String status) {
    AvatarBitmapBuilder avatarBitmapBuilder = new AvatarBitmapBuilder(size, transparentIfOut);
    canvas.drawBitmap(avatarBitmapBuilder.build(loadedAvatarBitmap, name, status), 0, 0, PaintHelper.getCanvasPaint());
    if (!status.isEmpty()) {
      int indicatorSize = Math.round(AvatarCalculationHelper.calculateStatusIndicatorCircleWidth(size));
      IndicatorBitmapBuilder indicatorBitmapBuilder = new IndicatorBitmapBuilder(indicatorSize);
      // Placing the indicator's corner at size minus its width centers it on the notch. Size 100
      // gives width 29, offset 71 and center 85.5, leaving a 6 px ring between notch radius 20.5
      // and indicator radius 14.5.
      float offset = size - indicatorSize;
      canvas.drawBitmap(indicatorBitmapBuilder.build(status), offset, offset, PaintHelper.getCanvasPaint());
    }
  }

}
