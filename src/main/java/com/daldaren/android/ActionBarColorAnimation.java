package com.daldaren.android;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;

import androidx.appcompat.app.ActionBar;

/**
 * Fades the action bar and status bar between the theme's primary colours and the grey that marks
 * search and multiselect mode.
 */
public class ActionBarColorAnimation {

    static final int MULTISELECT_BAR_COLOR = 0xFF616161;
    static final int MULTISELECT_STATUS_BAR_COLOR = 0xFF424242;
    static final long DURATION_MS = 250;

    public void animateMultiSelectColor(Activity activity, ActionBar actionBar, Window window) {
        animate(actionBar, window,
                ThemeAttributes.getColorFromAttribute(activity, R.attr.colorPrimary), MULTISELECT_BAR_COLOR,
                ThemeAttributes.getColorFromAttribute(activity, R.attr.colorPrimaryDark), MULTISELECT_STATUS_BAR_COLOR);
    }

    public void unanimateMultiSelectColor(Activity activity, ActionBar actionBar, Window window) {
        animate(actionBar, window,
                MULTISELECT_BAR_COLOR, ThemeAttributes.getColorFromAttribute(activity, R.attr.colorPrimary),
                MULTISELECT_STATUS_BAR_COLOR, ThemeAttributes.getColorFromAttribute(activity, R.attr.colorPrimaryDark));
    }

    private void animate(final ActionBar actionBar, final Window window, final int barFrom, final int barTo,
                         final int statusFrom, final int statusTo) {
        final ArgbEvaluator evaluator = new ArgbEvaluator();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                actionBar.setBackgroundDrawable(new ColorDrawable((Integer) evaluator.evaluate(fraction, barFrom, barTo)));
                // The status bar colour can only be set from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor((Integer) evaluator.evaluate(fraction, statusFrom, statusTo));
                }
            }
        });
        animator.start();
    }
}
