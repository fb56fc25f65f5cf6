/*
 * Base list fragment for browsing local files: it holds the item list, the path state and the
 * filter values taken from FragmentDetailsFiles. A click opens a folder or starts a preview
 * activity. A single background ScanThread is managed through scanThread. Subclasses override
 * reload to rescan currentPath; the base reload does nothing. A folder click writes the new path
 * both here and into FragmentDetailsFiles.selectedPath before reloading, so the shared path and
 * this fragment stay in step.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.files.FileItem;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.FileItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentExplorer extends ListFragment {

	public static final String[] imageExtensions = { "jpg", "png", "gif", "bmp", "jpe", "jpeg" };
	public static final String[] documentExtensions = { "pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp" };
	
	protected ArrayList<FileItem> items;
	/**
	 * Copied once when the fragment is created; later changes to the FragmentDetailsFiles values
	 * don't reach an existing instance.
	 */
	protected int filterType = FragmentDetailsFiles.filterIndex;
	protected String nameFilter = FragmentDetailsFiles.filterText;
	
	protected String currentPath = "/";
	protected String rootPath = "/";

	public volatile ScanThread scanThread;
	
	/**
	 * Argument 1 gives the search variant and any other value the device variant; the value is
	 * stored under "type".
	 */
	public static FragmentExplorer newInstance(int i) {
		FragmentExplorer fragment = null;
		switch (i) {
		case 1:
			fragment = new FragmentExplorerSearch();
			break;
		default:
			fragment = new FragmentExplorerDevice();
			break;
		}
		Bundle args = new Bundle();
		args.putInt("type", i);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileItem item = items.get(position);
		File file = new File(item.path);
		
		if (file.isDirectory()) {
			// An unreadable folder is ignored, so the click does nothing.
			if (file.canRead()) {
				FragmentDetailsFiles.selectedPath = currentPath = item.path;
				reload();
			}
			
		} else {
			Intent data = new Intent();
			data.putExtra("type", "files");
			data.setData(Uri.fromFile(file));

			// The preview activity is chosen by fileType: 2 goes to the image preview, 6 to the
			// text preview and anything else to the generic file preview.
			if (item.fileType == 2) {
				data.setClass(requireActivity(), ActivityPreviewImages.class);
			} else if (item.fileType == 6) {
				data.setClass(requireActivity(), ActivityPreviewText.class);
			} else { 
				data.setClass(requireActivity(), ActivityPreviewFiles.class);
			}

			startActivity(data);
		}
	}

	protected void reload() { };
	
	protected void showScanning(boolean show) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		// Looked up in the host activity's view tree; if that layout has no such view, the call
		// does nothing.
		View scanning_view = activity.findViewById(R.id.scanning);
		if (scanning_view != null) {
			scanning_view.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Only raises the stop flag and does not wait for the thread to end.
	 */
	public void stopScanning() {
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.requestStop();
		}
	}
	
	protected static class ExplorerAdapter extends BaseAdapter {

		private Context context;
		private List<FileItem> entries;

		
		public ExplorerAdapter(Context context, List<FileItem> entries) {
			this.context = context;
			this.entries = entries;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows whose fileType is 1 are shown but cannot be clicked.
			return entries.get(position).fileType != 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileItem item = entries.get(position);
			// Recycled rows are assumed to be FileItemView instances and are refilled in place.
			if (convertView == null) {
				convertView = new FileItemView(context, item.name, item.fileType, item.sizeText);
			} else {
				FileItemView view = (FileItemView) convertView;
				view.setName(item.name);
				view.setDescription(item.sizeText);
				view.setType(item.fileType);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	protected class ScanThread extends Thread {
		// checked by the scanning loop to abort early
		protected volatile boolean stop;
		
		public void requestStop() {
			stop = true;
		}
	}
}
