/*
 * Shows a grid of photo thumbnails whose checked flags pick the photos to print. addItem appends
 * an item and queues a download of its small-size source on a two-thread pool. Each decoded bitmap
 * is handed to the main thread, stored by photo id and followed by a redraw, so getView shows it
 * in place of the placeholder. The checked flags live in the ImageItem objects, and the getChecked
 * methods read them in list order; release ends the downloads and empties the bitmap cache.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.torrofen.printhand.huawei.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.AnalyticsTracker;

/**
 * Grid of checkable photo thumbnails. Thumbnails (the smallest size) are downloaded in the
 * background and kept until release.
 */
public class ImageSelectionAdapter extends BaseAdapter {

	private final Context context;
	private final List<ImageItem> items = new ArrayList<ImageItem>();
	private final Map<Long, Bitmap> thumbnails = new HashMap<Long, Bitmap>();
	/**
	 * Two worker threads: further downloads wait in the pool's queue in the order their items were
	 * added.
	 */
	private final ExecutorService loader = Executors.newFixedThreadPool(2);
	/**
	 * Bound to the main looper, so the map writes and notifyDataSetChanged run on the UI thread,
	 * which also reads the map in getView.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageSelectionAdapter(Context context) {
		this.context = context;
	}

	public void addItem(ImageItem item) {
		items.add(item);
		loader.execute(() -> loadThumbnail(item));
	}

	private void loadThumbnail(final ImageItem item) {
		try (InputStream in = new URL(item.min).openStream()) {
			// A stream that cannot be decoded gives null, and the item then keeps showing the
			// placeholder.
			final Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap != null) {
				handler.post(() -> {
					thumbnails.put(item.id, bitmap);
					notifyDataSetChanged();
				});
			}
		} catch (Exception e) {
			// A URL, network or decode error is only logged; the row keeps its placeholder.
			AnalyticsTracker.logError(e);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageItem item = items.get(position);
		CheckableImageView view;
		if (convertView instanceof CheckableImageView) {
			view = (CheckableImageView) convertView;
			// A reused cell still carries the previous item's check mark and image, so both are
			// reset below for this item.
			view.setChecked(item.isChecked());
		} else {
			view = new CheckableImageView(context, item.isChecked());
			// 95 dp in pixels, truncated: density 2.0 gives 190 and density 1.5 gives 142.
			int side = (int) (95 * context.getResources().getDisplayMetrics().density);
			view.setLayoutParams(new AbsListView.LayoutParams(side, side));
		}
		Bitmap thumbnail = thumbnails.get(item.id);
		if (thumbnail != null) view.setImage(thumbnail);
		else view.getImage().setImageResource(R.drawable.thumbnail);
		return view;
	}

	public void setAllChecked(boolean checked) {
		for (ImageItem item : items) {
			item.setChecked(checked);
		}
	}

	public int getCheckedCount() {
		int count = 0;
		for (ImageItem item : items) {
			if (item.isChecked()) count++;
		}
		return count;
	}

	public ArrayList<Long> getCheckedIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (ImageItem item : items) {
			if (item.isChecked()) ids.add(item.id);
		}
		return ids;
	}

	/** The largest size of each checked photo, for printing. */
	public ArrayList<String> getCheckedUris() {
		ArrayList<String> uris = new ArrayList<String>();
		for (ImageItem item : items) {
			if (item.isChecked()) uris.add(item.max);
		}
		return uris;
	}

	/** Stops the downloads and drops the thumbnails; the adapter is not used afterwards. */
	public void release() {
		loader.shutdownNow();
		thumbnails.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

}
