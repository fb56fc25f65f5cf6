/*
 * A list row with an icon, a name and an optional description for one network entry. One
 * constructor builds the ".." up row with no description; the other fills the row from an item's
 * name, URI and type. The setters let a recycled row be rebound to a different entry without
 * inflating it again.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;

import app.smb.model.SmbItem;

public class ServerRowView extends LinearLayout {
	
	TextView nameView;
	TextView descriptionView;
	ImageView iconView;

	public ServerRowView(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(R.layout.row_server, this);

	    setBackgroundResource(R.drawable.list_bg);
	    setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
	    
	    nameView = (TextView)findViewById(R.id.item_name);
	    setName("..");

	    descriptionView = (TextView)findViewById(R.id.item_description);
	    setDescription(null);
	    
	    iconView = (ImageView)findViewById(R.id.item_icon);
	    setType("up");
	    
	}
	
	public ServerRowView(Context context, SmbItem smbItem) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(R.layout.row_server, this);

	    setBackgroundResource(R.drawable.list_bg);
	    setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
	    
	    nameView = (TextView)findViewById(R.id.item_name);
	    setName(smbItem.getName());

	    descriptionView = (TextView)findViewById(R.id.item_description);
	    setDescription(smbItem.getUri());
	    
	    iconView = (ImageView)findViewById(R.id.item_icon);
	    setType(smbItem.getType());
	    
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	public void setDescription(String description) {
		descriptionView.setText(description);
		// A description made only of spaces is hidden just like a null or empty one.
		descriptionView.setVisibility(description == null || description.trim().length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setType(String type) {
		// Any type other than "up" or "server" falls back to the workgroup icon; the type must be
		// non-null because equals is called on it.
		int iconId = R.drawable.icon_workgroup;
		if (type.equals("up")) {
			iconId = R.drawable.icon_up;
		} else if (type.equals("server")) {
			iconId = R.drawable.icon_comp;
		}
		iconView.setImageResource(iconId);
	}

	/**
	 * An empty marker type with no members.
	 */
	public static class EmptyPlaceholder {}

}
