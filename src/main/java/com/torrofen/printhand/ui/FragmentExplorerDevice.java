/*
 * Local-storage explorer: onCreateView takes the root and starting path from FragmentDetailsFiles,
 * and onActivityCreated then calls reload. Reload starts a DeviceScanThread that fills items
 * through FileTypeFilter and sortComparator. The back key climbs one level at a time through the
 * up entry that the scan puts at the top of the list, until currentPath equals rootPath. Reload
 * asks any live scan to stop before starting a new one.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.files.FileItem;

import com.torrofen.printhand.huawei.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class FragmentExplorerDevice extends FragmentExplorer {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(container == null) {
			return null;
		}
		
		View view = inflater.inflate(R.layout.list_explorer, container, false);
		
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up half of a back press is handled; below the root, the result of
				// navigateUp says whether the press was consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (!isAtRoot()) {
						return navigateUp();
					}
				}
				return false;
			}
		});
		
		// With no selected device there is nothing to browse, so the host activity is finished and
		// no view is returned.
		File selectedDevice = FragmentDetailsFiles.selectedDevice;
		if (selectedDevice == null) {
			getActivity().finish();
			return null;
		}
		
		rootPath = selectedDevice.getPath();
		currentPath = FragmentDetailsFiles.selectedPath;
		
		return view;
	}
	
	@Override
	protected void reload() {
		// A fresh list is made for each scan; the adapter stays detached until
		// ScanFinishedRunnable binds the new list.
		items = new ArrayList<FileItem>();
		setListAdapter(null);

		// show scanning view
		showScanning(true);
		
		// set caption of the panel
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
        	TextView file_caption = (TextView) activity
					.findViewById(R.id.files_caption_device);
 			if (file_caption != null) {
 				file_caption.setText(FragmentDetailsFiles.selectedDevice.label + " " + currentPath);
 			}
        }
		
		// The old thread only gets a stop request and is not joined; it ends at its next stop
		// check.
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.requestStop();
			scanThread = null;
		}
		scanThread = new DeviceScanThread(this);
		scanThread.start();
	}

	public boolean navigateUp() {
		// Works only while the scanned list starts with the up entry, whose path is the parent
		// folder; it returns false at the root or when that folder isn't readable.
		if (items.size() > 0) {
			FileItem fileItem = items.get(0);
			
			if (fileItem.name.equals("..")) {
				File file = new File(fileItem.path);
				if (file.isDirectory() && file.canRead()) {
					FragmentDetailsFiles.selectedPath = currentPath = fileItem.path;
					reload();
					return true;
				} 
			} 
		}
		return false;
	}

	Comparator<FileItem> sortComparator = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem object1, FileItem object2) {
			
			// Orders by folderFlag ascending, then by name ignoring case: with equal flags,
			// "Apple.pdf" sorts before "banana.txt".
			int diff = object1.folderFlag - object2.folderFlag;
			if (diff == 0) {
				diff = object1.name.compareToIgnoreCase(object2.name);
			}
			return diff ;
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reload();
	}

	public boolean isAtRoot() {
		return rootPath.equals(currentPath);
	}
	
	static class FileTypeFilter implements FileFilter {
		int filterType;
		String nameFilter;
		
		public FileTypeFilter(int filterType, String nameFilter) {
			this.filterType = filterType;
			this.nameFilter = nameFilter;
		}
		
		@Override
		public boolean accept(File file) {
			boolean accepted = false;
			// Readable folders pass regardless of the filters, so they stay navigable.
			if (file.isDirectory()) {
				accepted = file.canRead();
			} else {
				accepted = file.canRead();
				if (accepted && nameFilter.length() != 0) {
					// The name filter is a case-sensitive substring test, applied to files only.
					accepted = file.getName().contains(nameFilter);
				}
				// A filterType other than 0, 1 or 2 applies no extension test.
				if (accepted && filterType != 0) {
					if (filterType == 1) {
						// image files
						boolean found = false;

						String name = file.getName();
						// The extension is the text after the last dot, lower-cased: "Photo.JPG"
						// gives "jpg" and passes; "README" has no dot and fails; "scan." gives an
						// empty extension and fails.
						int lastDot = name.lastIndexOf('.');
						if (lastDot >= 0) {
							String ext = name.substring(lastDot + 1)
									.toLowerCase(Locale.ROOT);
							for (String element : imageExtensions) {

								if (element.equals(ext)) {
									found = true;
									break;
								}
							}
							accepted = found;
						} else {
							accepted = false;
						}
					} else if (filterType == 2) {
						// document file
						boolean found = false;

						String name = file.getName();
						int lastDot = name.lastIndexOf('.');
						if (lastDot >= 0) {
							String ext = name.substring(lastDot + 1)
									.toLowerCase(Locale.ROOT);
							for (String element : documentExtensions) {

								if (element.equals(ext)) {
									found = true;
									break;
								}
							}
							accepted = found;
						} else {
							accepted = false;
						}
					}
				}
			}
			return accepted;
		}
	}
}
