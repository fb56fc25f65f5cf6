/*
 * A row that shows a name and an optional value side by side, inflated from a shared parameter
 * layout. It can be built from XML, taking the name from its first styled attribute, or from code
 * with a name and value; either way it gets the list background and the minimum row height. A null
 * value hides the value text.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;

public class OptionView extends LinearLayout {
	
	TextView nameView;
	TextView valueView;

	public OptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Only this XML constructor makes the row focusable; the code constructor keeps the
		// default.
		setFocusable(true);
		
		// Index 0 is the first attribute in R.styleable.OptionView; the array must be
		// recycled after reading.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.OptionView, 0, 0);
		// A missing attribute gives null here, which leaves the name blank.
		String name = attributes.getString(0);
		
		Resources r = getResources();
		
		setBackgroundResource(R.drawable.dashboard_button_bg);
		// The dimension comes back as a float in pixels and is truncated to an int for the minimum
		// height.
		setMinimumHeight((int) r.getDimension(R.dimen.simple_list_item_height));
		
	    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(R.layout.printer_parameter, this);

	    nameView = (TextView)findViewById(R.id.item_name);
	    nameView.setText(name);

	    valueView = (TextView)findViewById(R.id.item_value);
	    
	    // Recycled only after every read from the array is finished.
	    attributes.recycle();
	    
	}
	
	public OptionView(Context context, String name, String value) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(R.layout.printer_parameter, this);

	    setBackgroundResource(R.drawable.dashboard_button_bg);
	    setMinimumHeight((int) getResources().getDimension(R.dimen.simple_list_item_height));
	    
	    nameView = (TextView) findViewById(R.id.item_name);
	    nameView.setText(name);

	    valueView = (TextView) findViewById(R.id.item_value);
	    setValue(value);
	    
	}

	public void setValue(String value) {
		// GONE lets the layout close up the space; an empty string still counts as a value and
		// stays visible.
		valueView.setVisibility(value == null ? View.GONE : View.VISIBLE);
	    valueView.setText(value);
	}

	public void setName(String name) {
		nameView.setText(name);
	}

}
