/*
 * Draws a horizontal divider under each visible RecyclerView child, using the drawable that the
 * current theme's line_divider attribute resolves to. The line spans the parent's width inside its
 * left and right padding.
 */
package com.daldaren.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    protected Drawable mDivider;

    public SimpleDividerItemDecoration(Context context) {
        this.mDivider = ContextCompat.getDrawable(context, ThemeAttributes.getDrawableFromAttribute(context, R.attr.line_divider));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Adding bottomMargin puts the line below the child's margin rather than across it.
            // onDrawOver paints after the children, so the line is not hidden by them.
            int top = child.getBottom() + params.bottomMargin;
            // The line's height is the drawable's intrinsic height.
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
