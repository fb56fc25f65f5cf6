/*
 * Browses the device file system one directory at a time, listing the entries that pass a type
 * filter and a name filter. startScan clears the list, shows the device label and path in the
 * caption, cancels any running scan and starts a ScanThread. That thread reads currentPath,
 * fileType, nameFilter and entries from this fragment, fills entries off the main thread and then
 * shows them on the UI thread. Clicking a readable directory makes it the current path and starts
 * a new scan.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.files.FileItem;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.FileItemView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ListFragmentScan extends ListFragment {

	protected ArrayList<FileItem> entries;

	/**
	 * Copied from FragmentDetailsFiles when the fragment is created, so later changes there only
	 * reach new instances.
	 */
	protected int fileType = FragmentDetailsFiles.filterIndex;
	protected String nameFilter = FragmentDetailsFiles.filterText;

	protected String currentPath = "/";
	/**
	 * A ".." row is added for every directory except this one.
	 */
	protected String rootPath = "/";

	public volatile CancelableThread scanThread;

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileItem item = entries.get(position);
		File file = new File(item.path);
		if (file.isDirectory()) {
			// Unreadable directories and plain files leave the path unchanged.
			if (file.canRead()) {
				currentPath = item.path;
				FragmentDetailsFiles.selectedPath = item.path;
				startScan();
			}
		}
		super.onListItemClick(l, v, position, id);
	}

	protected void startScan() {
		entries = new ArrayList<FileItem>();
		setListAdapter(null);
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			TextView captionDevice = (TextView) activity.findViewById(R.id.files_caption_device);
			if (captionDevice != null) {
				captionDevice.setText(FragmentDetailsFiles.selectedDevice.label + " " + currentPath);
			}
		}
		// Cancelling only sets a flag that the old thread checks between entries; it is not waited
		// for.
		if ((scanThread != null) && scanThread.isAlive()) {
			scanThread.cancel();
			scanThread = null;
		}
		scanThread = new ScanThread(this);
		scanThread.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A stored scan path, when present, replaces the default root as the starting directory.
		String scanPath = ActivityScan.getScanPath(requireContext());
		if (scanPath != null) {
			currentPath = scanPath;
		}
		startScan();
	}

	public String getCurrentPath() {
		return currentPath;
	}

	protected class CancelableThread extends Thread {
		protected volatile boolean cancelled;
		public void cancel() {
			cancelled = true;
		}
		
	}
	
	static class FileTypeFilter implements FileFilter {

		int fileType;
		String nameFilter;

		public FileTypeFilter(int fileType, String nameFilter) {
			super();
			this.fileType = fileType;
			this.nameFilter = nameFilter;
		}
		
		@Override
		public boolean accept(File file) {
			// Readable directories pass regardless of the type or name filter, so navigation is
			// never cut off.
			if (file.isDirectory()) {
				return file.canRead();
			}
			if (!file.canRead()) {
				return false;
			}
			// This is a case-sensitive substring match, and an empty filter lets every name
			// through.
			if (nameFilter.length() != 0) {
				if (!file.getName().contains(nameFilter)) {
					return false;
				}
			}
			// Type 1 keeps image extensions, type 2 keeps document extensions, and any other value
			// keeps all files. The extension is the lowercased text after the last dot: "Scan.JPG"
			// gives "jpg" and passes type 1, "a.tar.gz" gives "gz", and a name with no dot fails
			// both types.
			if (fileType == 1) {
				String name = file.getName();
				int index = name.lastIndexOf('.');
				if (index < 0) {
					return false;
				}
				String type = name.substring(index + 1).toLowerCase();
				if (
					"jpg".equals(type) ||
					"png".equals(type) ||
					"gif".equals(type) ||
					"bmp".equals(type) ||
					"jpe".equals(type) ||
					"jpeg".equals(type)
					) {
					return true;
				}
				return false;
			} else if (fileType == 2) {
				String name = file.getName();
				int index = name.lastIndexOf('.');
				if (index < 0) {
					return false;
				}
				String type = name.substring(index + 1).toLowerCase();
				if (
					"pdf".equals(type) ||
					"doc".equals(type) ||
					"xls".equals(type) ||
					"txt".equals(type) ||
					"ppt".equals(type) ||
					"docx".equals(type) ||
					"xlsx".equals(type) ||
					"pptx".equals(type) ||
					"hwp".equals(type)
					) {
					return true;
				}
				return false;
			} else {
				return true;
			}
		}
		
	}

	public static class FileListAdapter extends BaseAdapter {

		private Context context;
		private List<FileItem> items;
		
		public FileListAdapter(Context context, List<FileItem> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileItem item = items.get(position);
			FileItemView fileItemView;
			// Recycled rows are updated in place instead of being rebuilt.
			if (convertView == null) {
				fileItemView = new FileItemView(context, item.name, item.fileType, item.sizeText);
			} else {
				fileItemView = (FileItemView) convertView;
				fileItemView.setName(item.name);
				fileItemView.setDescription(item.sizeText);
				fileItemView.setType(item.fileType);
			}
			return fileItemView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Entries of type 1 are plain files, so only folders and the parent row can be
			// clicked.
			return items.get(position).fileType != 1;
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
			return position;
		}

	}

	Comparator<FileItem> entryComparator = new Comparator<FileItem>() {
		
		@Override
		public int compare(FileItem e1, FileItem e2) {
			// Groups entries by folderFlag, lowest first, and then orders them by name ignoring
			// case.
			int result = e1.folderFlag - e2.folderFlag;
			if (result == 0) {
				return e1.name.compareToIgnoreCase(e2.name);
			}
			return result;
		}
	};


}
