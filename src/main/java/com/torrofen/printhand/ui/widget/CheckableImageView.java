/*
 * A frame that shows an image with a check icon laid over it, inflated from its own layout, and
 * implements Checkable by swapping that overlay between two drawables. The image is a default
 * thumbnail until setImage supplies a bitmap.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torrofen.printhand.huawei.R;

import androidx.appcompat.content.res.AppCompatResources;

public class CheckableImageView extends FrameLayout implements Checkable {

	private boolean checked;
	/**
	 * Package-visible, so other code in this package can reach the image and check-icon views
	 * directly.
	 */
	ImageView image;
	ImageView checkIcon;
	
	public CheckableImageView(Context context, boolean checked) {
		super(context);
		
		setBackgroundResource(R.drawable.checkable_image_view);
		
	    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layoutInflater.inflate(R.layout.checkable_image_view, this);
	    
	    image = (ImageView)findViewById(R.id.item_image);
	    image.setImageResource(R.drawable.thumbnail);
	    
	    checkIcon = (ImageView)findViewById(R.id.check_image);
	    
	    // Calling setChecked here draws the first overlay icon; setting only the field would leave
	    // the overlay empty.
	    this.checked = checked;
	    setChecked(this.checked);
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
		checkIcon.setImageDrawable(AppCompatResources.getDrawable(getContext(), checked ? R.drawable.icon_ok4 : R.drawable.icon_not_ok4));
	}

	public void setImage(Bitmap bitmap) {
		image.setImageBitmap(bitmap);
		// Applies the current overlay icon again after the image changes, without changing the
		// checked state.
		setChecked(this.checked);
	}

	public ImageView getImage() {
		return image;
	}
	
	public boolean isChecked() {
		return checked;
	}

	public void toggle() {
		setChecked(!checked);
	}

}
