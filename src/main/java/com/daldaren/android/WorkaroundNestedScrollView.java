/*
 * NestedScrollView that calls computeScroll on each touch-down, before the normal intercept logic,
 * so a running scroll animation's position is brought up to date first.
 */
package com.daldaren.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class WorkaroundNestedScrollView extends NestedScrollView {

    public WorkaroundNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.computeScroll();
        }

        return super.onInterceptTouchEvent(ev);
    }
}
