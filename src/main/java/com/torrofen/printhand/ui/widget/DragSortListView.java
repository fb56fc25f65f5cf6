package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Checkable list whose rows can be moved: hold a row, drag it and let go over its new place. The
 * DropListener gets the old and the new index and reorders the data itself.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private boolean dragEnabled;
	private int dragFrom = INVALID_POSITION;
	private long downTime;
	private boolean dragging;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChoiceMode(CHOICE_MODE_MULTIPLE);
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragEnabled || dropListener == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
				downTime = ev.getEventTime();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A row held for the long-press time and then moved is being dragged.
				if (!dragging && dragFrom != INVALID_POSITION
						&& ev.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
					dragging = true;
				}
				if (dragging) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					dragging = false;
					int to = pointToPosition((int) ev.getX(), (int) ev.getY());
					if (to == INVALID_POSITION) {
						to = ev.getY() < 0 ? 0 : getCount() - 1;
					}
					dropListener.drop(dragFrom, to);
					dragFrom = INVALID_POSITION;
					// The list itself saw no release: end its press and scroll state.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				dragFrom = INVALID_POSITION;
				break;
		}
		return super.onTouchEvent(ev);
	}

	/** Moves the checked state of row from to row to, shifting the rows in between by one. */
	public void moveCheckState(int from, int to) {
		SparseBooleanArray checked = getCheckedItemPositions();
		boolean moved = checked != null && checked.get(from);
		int step = from < to ? 1 : -1;
		for (int i = from; i != to; i += step) {
			setItemChecked(i, checked != null && checked.get(i + step));
		}
		setItemChecked(to, moved);
	}

}
