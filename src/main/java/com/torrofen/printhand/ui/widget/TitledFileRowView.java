/*
 * A file list row with a name, an optional details line, an icon taken from a table of file-type
 * icons, and an optional title section above it. The setters let a recycled row be rebound; null
 * details or a null title hide their views.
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

public class TitledFileRowView extends LinearLayout {
	
	TextView nameView;
	TextView detailsView;
	TextView titleView;
	ImageView iconView;
	View titleHolder;

	public TitledFileRowView(Context context, String filename, int iconType, String details, String title) {
        super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        layoutInflater.inflate(R.layout.row_titled_file, this);

	        nameView = (TextView)findViewById(R.id.item_name);
	        nameView.setText(filename);

	        detailsView = (TextView)findViewById(R.id.item_details);
	        if (details != null) detailsView.setText(details);
	        else detailsView.setVisibility(View.GONE);

	        iconView = (ImageView)findViewById(R.id.item_icon);
	        // iconType indexes the file icon table and must not be negative; a value at or past
	        // the table's length falls back to the folder icon, so with 5 icons, type 7 shows the
	        // folder.
	        iconView.setImageResource(iconType < FileItem.iconResIds.length ? FileItem.iconResIds[iconType] : R.drawable.icon_folder);
	        
	        titleView = (TextView) findViewById(R.id.item_title);
	        titleHolder = findViewById(R.id.item_title_holder);
	        // Title visibility goes through setTitle, so construction and rebinding follow the
	        // same rule.
	        setTitle(title);
		
	}
	
	public void setDescription(String details) {
		if (details != null) {
			detailsView.setText(details);
			// Visibility is set again here because a recycled row may have had its details hidden.
			detailsView.setVisibility(View.VISIBLE);
		} else detailsView.setVisibility(View.GONE);
	}

	public void setTitle(String title) {
		titleView.setText(title);
		// With no title the whole holder is hidden, not just the text; an empty string keeps it
		// visible.
		titleHolder.setVisibility(title == null ? View.GONE : View.VISIBLE);
	}

	public void setName(String filename) {
		nameView.setText(filename);
	}

	public void setType(int iconType) {
		iconView.setImageResource(iconType < FileItem.iconResIds.length ? FileItem.iconResIds[iconType] : R.drawable.icon_folder);
	}

}
