/*
 * Coordinator behaviour for a floating action button: it reacts only to vertical nested scrolls,
 * hides the button while content scrolls down and shows it when content scrolls up. setEnabled
 * switches this off and on.
 */
package com.daldaren.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FABBehavior extends FloatingActionButton.Behavior {

	private boolean enabled = true;
	
	/**
	 * Takes a context and attributes, the constructor form CoordinatorLayout uses for a behaviour
	 * named in a layout; it stores nothing.
	 */
	public FABBehavior(Context context, AttributeSet attributeSet){}

	@Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton fab, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type){
        super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        // While disabled, the button keeps whatever visibility it already has.
        if(!enabled) return;

        //Hide the fab when scrolling down, show it again when scrolling up
        if (dyConsumed > 0) {
            if (fab.getVisibility() == View.VISIBLE) {
                fab.hide(getVisibilityChangedListener());
            }
        } else if (dyConsumed < 0) {
            if (fab.getVisibility() != View.VISIBLE) {
                fab.show();
            }
        }
        
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton fab, View directTargetChild, View target, int nestedScrollAxes, int type) {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
    
    @Override
    public boolean getInsetDodgeRect(CoordinatorLayout parent, FloatingActionButton child, Rect rect) {
    	
        super.getInsetDodgeRect(parent, child, rect);
        // Returning false means the button's rect is not used for inset dodging.
        return false;
    }
    
    protected FloatingActionButton.OnVisibilityChangedListener getVisibilityChangedListener(){
    	return new FloatingActionButton.OnVisibilityChangedListener(){
        	
        	@Override
            public void onHidden(FloatingActionButton fab) {
                super.onHidden(fab);
                // After hiding, the button is set INVISIBLE rather than GONE; the show branch
                // above tests for anything other than VISIBLE, so it can reappear.
                fab.setVisibility(View.INVISIBLE);
            }
        };
    }
    
    public void setEnabled(boolean enabled){
    	this.enabled = enabled;
    }
}
