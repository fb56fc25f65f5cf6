/*
 * Builds a file row by inflating row_file into itself and keeping its name, details and icon views
 * for later updates. The constructor sets all three, and the setters change them when the view is
 * reused. An icon type at or beyond the iconResIds table length falls back to the folder icon.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;

import app.files.FileItem;

/**
 * File list row: icon, name and an optional details line. contentView is the inflated row, so
 * subclasses can indent it.
 */
public class FileItemView extends LinearLayout {

	protected View contentView;
	TextView nameView;
	TextView detailsView;
	ImageView iconView;

	public FileItemView(Context context, String filename, int iconType, String details) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating without attaching, then calling addView with explicit params, makes the row
		// fill the width and wrap its height.
		contentView = layoutInflater.inflate(R.layout.row_file, this, false);
		addView(contentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		nameView = (TextView) findViewById(R.id.item_name);
		detailsView = (TextView) findViewById(R.id.item_details);
		iconView = (ImageView) findViewById(R.id.item_icon);
		nameView.setText(filename);
		// A null details string hides the line, and GONE also frees the space it would take.
		if (details != null) detailsView.setText(details);
		else detailsView.setVisibility(View.GONE);
		// Not setType: subclasses override it and their fields are not set yet.
		iconView.setImageResource(iconType < FileItem.iconResIds.length ? FileItem.iconResIds[iconType] : R.drawable.icon_folder);
	}

	public void setName(String filename) {
		nameView.setText(filename);
	}

	public void setDescription(String details) {
		// Visibility is set back to VISIBLE because a reused row may have been hidden by an
		// earlier null.
		if (details != null) {
			detailsView.setText(details);
			detailsView.setVisibility(View.VISIBLE);
		} else detailsView.setVisibility(View.GONE);
	}

	public void setType(int iconType) {
		// Same bounds check as the constructor: with five table entries, types 0 to 4 pick their
		// icon and type 5 shows the folder.
		iconView.setImageResource(iconType < FileItem.iconResIds.length ? FileItem.iconResIds[iconType] : R.drawable.icon_folder);
	}

}
