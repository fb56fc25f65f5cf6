/*
 * A relative layout that implements Checkable by adding the platform's checked state to its
 * drawable state, so state-list backgrounds, and children that copy their parent's state, can show
 * a checked look.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckedRelativeLayout extends RelativeLayout implements Checkable {
	
	private boolean checked;

	private static final int[] CHECKED_STATE = {
	     android.R.attr.state_checked
	};

	@Override
	// overriding the onCreateDrawableState method to make the state_checked work
	protected int[] onCreateDrawableState(int extraSpace) {
	    // One extra slot is requested so the checked state has room when it is merged in.
	    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	    if (isChecked()) {
	        mergeDrawableStates(drawableState, CHECKED_STATE);
	    }
	    return drawableState;
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setChecked(boolean checked) {
		// Only a real change refreshes the drawable state, which rebuilds it through
		// onCreateDrawableState.
		if (this.checked != checked) {
			this.checked = checked;
		    refreshDrawableState();
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggle() {
		setChecked(!checked);
	}

}
