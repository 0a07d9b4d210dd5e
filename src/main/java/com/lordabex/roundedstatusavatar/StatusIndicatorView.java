/*
 * Custom View that draws a status indicator. setData stores the status, updates the content
 * description and redraws, but only when the new status differs ignoring case. dispatchDraw asks
 * IndicatorBitmapBuilder for a bitmap sized to the current width and draws it at the top-left
 * corner.
 */
package com.lordabex.roundedstatusavatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.lordabex.roundedstatusavatar.indicator.IndicatorBitmapBuilder;

public class StatusIndicatorView extends View {

    /**
     * Starts as "" rather than null, because setData calls equalsIgnoreCase on this field.
     */
    private String status = "";

    public StatusIndicatorView(Context context) {
        super(context);
    }

    public StatusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Public interface to set the status, to indicate whether "in" or "out".
     */
    public void setData(String status) {
        if ( ! this.status.equalsIgnoreCase(status)) {
            this.status = status;
            AccessibilityHelper.updateAccessibility(status, this);
            invalidate();
        }
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        // Trick the system to think alway this view has the same width and height.
        int size = Math.min(MeasureSpec.makeMeasureSpec(wSpec, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(hSpec, MeasureSpec.EXACTLY));
        super.onMeasure(size, size);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int size = getWidth();
        if (size != 0) {
            // A new bitmap is built on every draw and sized by the width alone, which suits the
            // square size that onMeasure aims for.
            Bitmap indicatorBitmap = new IndicatorBitmapBuilder(size).build(status);
            canvas.drawBitmap(indicatorBitmap, 0, 0, PaintHelper.getCanvasPaint());
        }
        super.dispatchDraw(canvas);
    }
}
