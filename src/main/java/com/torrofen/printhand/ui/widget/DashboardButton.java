/*
 * A checkable dashboard button whose layout, normal background and checked background are chosen
 * by a type string from three shared lookup tables. The constructor inflates the layout for that
 * type into the button, fills in its icon and text, and starts with the normal background and text
 * color. setChecked switches background and text color together, and an order value lets buttons
 * be sorted.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.HashMap;
import java.util.Map;

public class DashboardButton extends LinearLayout implements Checkable, Comparable<DashboardButton> {
	
	/**
	 * The null key holds the defaults used when no type is given; all three tables have entries
	 * for the same four keys.
	 */
	public final static Map<String, Integer> LAYOUT_BY_TYPE = new HashMap<String, Integer>();
	public final static Map<String, Integer> BACKGROUND_BY_TYPE = new HashMap<String, Integer>();
	public final static Map<String, Integer> CHECKED_BACKGROUND_BY_TYPE = new HashMap<String, Integer>();
	static {
		LAYOUT_BY_TYPE.put(null, R.layout.dashboard_button);
		LAYOUT_BY_TYPE.put("printer_dashboard", R.layout.printer_dashboard_button);
		LAYOUT_BY_TYPE.put("files_device", R.layout.files_toolbar_button);
		LAYOUT_BY_TYPE.put("settings", R.layout.settings_dashboard_button);
		
		BACKGROUND_BY_TYPE.put(null, R.drawable.dashboard_button_bg);
		BACKGROUND_BY_TYPE.put("printer_dashboard", R.drawable.dashboard_button_bg);
		BACKGROUND_BY_TYPE.put("files_device", R.drawable.files_toolbar_device_button_bg);
		BACKGROUND_BY_TYPE.put("settings", R.drawable.dashboard_button_bg);
		
		CHECKED_BACKGROUND_BY_TYPE.put(null, R.drawable.dashboard_button_checked_bg);
		CHECKED_BACKGROUND_BY_TYPE.put("printer_dashboard", R.drawable.dashboard_button_checked_bg);
		CHECKED_BACKGROUND_BY_TYPE.put("files_device", R.drawable.files_toolbar_device_button_checked_bg);
		CHECKED_BACKGROUND_BY_TYPE.put("settings", R.drawable.dashboard_button_checked_bg);
	}

	private String type, text;
	/**
	 * Sort key read by compareTo; buttons built without it keep order 0.
	 */
	private int order;
	private Drawable icon, background, checkedBackground;
	private ColorStateList normalTextColor, checkedTextColor;
	/**
	 * Protected, so subclasses can read the state directly.
	 */
	protected boolean checked;
	
	/**
	 * The four-argument constructor does the full setup, and only after it the sort order is
	 * recorded.
	 */
	public DashboardButton(Context context, int iconId, String text, String type, int order) {
		this(context, iconId, text, type);
		this.order = order;
	}

	public DashboardButton(Context context, int iconId, String text, String type) {
		super(context);
		
		setFocusable(true);
		setGravity(Gravity.CENTER_VERTICAL);
		
		normalTextColor = AppCompatResources.getColorStateList(context, R.color.button_color);
		checkedTextColor = AppCompatResources.getColorStateList(context, R.color.solid_white);
		this.type = type;
		// An id of zero means no icon, which leaves the layout's own image in place.
		if (iconId != 0) icon = AppCompatResources.getDrawable(context, iconId);
		this.text = text;
		
		// The type must be null or one of the keys in the tables; any other value finds no
		// resource id.
		background = AppCompatResources.getDrawable(getContext(), BACKGROUND_BY_TYPE.get(this.type));
		checkedBackground = AppCompatResources.getDrawable(getContext(), CHECKED_BACKGROUND_BY_TYPE.get(this.type));
		setBackground(background);
		
	    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The inflated layout must hold an item_text view, which the text color and setText calls
	    // rely on, and an item_icon view whenever an icon is given.
	    layoutInflater.inflate(LAYOUT_BY_TYPE.get(this.type), this);
	    
	    if (icon != null) ((ImageView)findViewById(R.id.item_icon)).setImageDrawable(icon);
	    
	    if (this.text != null) {
	    	((TextView)findViewById(R.id.item_text)).setText(this.text);
	    }
	    
	    ((TextView)findViewById(R.id.item_text)).setTextColor(normalTextColor);
		
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		setBackground(checked ? checkedBackground : background);
		((TextView)findViewById(R.id.item_text)).setTextColor(checked ? checkedTextColor : normalTextColor);
	}
	
	public void setText(String text) {
		this.text = text;
		((TextView)findViewById(R.id.item_text)).setText(this.text);
		findViewById(R.id.item_text).invalidate();
	}

	public int compareTo(DashboardButton other) {
		// Sorts in ascending order: order 2 against order 5 gives -3, so the first button comes
		// before the second.
		return order - other.order;
	}

	public ImageView getImageView() {
		return (ImageView)findViewById(R.id.item_icon);
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggle() {
		setChecked(!checked);
	}

	public String getText() {
		return text;
	}

}
