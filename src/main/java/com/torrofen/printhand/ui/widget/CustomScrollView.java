/*
 * A scroll view that takes touch events away from its children only for mostly vertical drags, and
 * draws no fading edges.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.log.AnalyticsTracker;

public class CustomScrollView extends ScrollView {
	
	private GestureDetector gestureDetector;

	public CustomScrollView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				try {
					// Example: a move of 3 pixels across and 10 down returns true; 10 across and 3
					// down returns false.
					return Math.abs(distanceY) > Math.abs(distanceX);
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
				return false;
			}

		});
		setFadingEdgeLength(0);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean r = super.onInterceptTouchEvent(ev);
		// The detector sees every event before the results are combined, so its gesture state
		// stays current; interception needs both the scroll view's own decision and a vertical
		// scroll.
		return gestureDetector.onTouchEvent(ev) && r;
	}
	
}
