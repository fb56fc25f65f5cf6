/*
 * Lists dashboard menu entries as rows of a platform multiple-choice list, each labelled from the
 * entry's string resource and led by its icon. removeItem and insertItem change the list through
 * ArrayAdapter, which by default redraws the list after each change.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Checkable rows of dashboard menu entries, each with its icon and label, in list order.
 */
public class MenuItemAdapter extends ArrayAdapter<MenuItem2> {

	public MenuItemAdapter(Context context, List<MenuItem2> items) {
		super(context, android.R.layout.simple_list_item_multiple_choice, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		MenuItem2 item = getItem(position);
		view.setText(item.getLabel());
		view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
		// An 8 dp gap between icon and label, for example 16 px at density 2.0.
		view.setCompoundDrawablePadding((int) (8 * getContext().getResources().getDisplayMetrics().density));
		return view;
	}

	public void removeItem(MenuItem2 item) {
		remove(item);
	}

	public void insertItem(MenuItem2 item, int position) {
		insert(item, position);
	}

}
