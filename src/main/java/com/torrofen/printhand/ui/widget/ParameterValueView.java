/*
 * A selectable row for one choice in a parameter list, showing a label and a checkmark that is
 * visible only when checked. The two constructors inflate the same layout and differ only in where
 * the label comes from: the first from PrintLabels.optionDisplayName for a DriverOptionValue, the
 * second from a given string.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;

import app.files.PrintLabels;
import app.print.DriverOptionValue;

public class ParameterValueView extends LinearLayout {

    private TextView nameView;
    private ImageView checkedView;
    private boolean checked;

    public ParameterValueView(Context context, DriverOptionValue property, boolean checked) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.parameter_value, this);
        setBackgroundResource(R.drawable.list_bg);
        setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
        this.nameView = (TextView) findViewById(R.id.item_name);
        this.nameView.setText(PrintLabels.optionDisplayName(context, property));
        this.checkedView = (ImageView) findViewById(R.id.item_checked);
        // Runs after checkedView is found, because setChecked changes that view's visibility.
        setChecked(checked);
    }

    public ParameterValueView(Context ctx, String name, boolean checked) {
        super(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.parameter_value, this);
        setBackgroundResource(R.drawable.list_bg);
        setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
        this.nameView = (TextView) findViewById(R.id.item_name);
        this.nameView.setText(name);
        this.checkedView = (ImageView) findViewById(R.id.item_checked);
        // Same order as the other constructor: checkedView has to be set before setChecked uses
        // it.
        setChecked(checked);
    }

    public void setName(String name) {
        this.nameView.setText(name);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // An unchecked row removes the checkmark with GONE, so the check takes no space.
        this.checkedView.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

}
