package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Plain one-line list of label or folder names for a single-choice picker dialog.
 */
public class LabelListAdapter extends ArrayAdapter<String> {

	public LabelListAdapter(Context context, List<String> labels) {
		super(context, android.R.layout.simple_list_item_1, labels);
	}

}
