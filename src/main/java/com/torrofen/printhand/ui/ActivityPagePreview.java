package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one rendered page or scanned image full screen. The bitmap is handed over in a static
 * field, since a full-size page is too large for an Intent extra.
 */
public class ActivityPagePreview extends Activity {
	private static Bitmap pendingBitmap;

	public static void showPreview(Activity activity, Bitmap bitmap) {
		pendingBitmap = bitmap;
		activity.startActivity(new Intent(activity, ActivityPagePreview.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.GRAY);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(pendingBitmap);
		setContentView(imageView);
	}
}
