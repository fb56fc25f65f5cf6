/*
 * An image button that implements Checkable by swapping between checked and unchecked icons over a
 * round background, starting unchecked.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.torrofen.printhand.huawei.R;

import androidx.appcompat.content.res.AppCompatResources;

public class CheckButton extends ImageView implements Checkable {

	private boolean checked;
	
	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.round_button));
		// The constructor sets no icon of its own; setChecked or toggle chooses it.
		checked = false;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		setImageResource(checked ? R.drawable.icon_checked : R.drawable.icon_unchecked);
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggle() {
		setChecked(!checked);
	}

}
