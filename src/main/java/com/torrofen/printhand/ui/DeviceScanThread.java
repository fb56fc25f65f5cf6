/*
 * Lists the fragment's current directory on a background thread, keeping entries that pass
 * FileTypeFilter and adding them as FileItems to the fragment's items list. It then sorts the list
 * and puts an up entry first when below the root. Finally it hands ScanFinishedRunnable to the UI
 * thread, which binds the list.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.text.format.DateUtils;

import app.files.FileItem;

import java.io.File;
import java.util.Collections;

class DeviceScanThread extends FragmentExplorer.ScanThread {
	final FragmentExplorerDevice device;

	@Override
	public void run() {
		File currentDir = new File(this.device.currentPath);

		File[] files = new File(this.device.currentPath)
				.listFiles(new FragmentExplorerDevice.FileTypeFilter(
						this.device.filterType, this.device.nameFilter));

		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					device.items.add(new FileItem(file.getPath(), file.getName(), 0));

				} else {
					device.items.add(new FileItem(file.getPath(), file.getName(), 1, file.length(), 
							DateUtils.formatDateTime(device.getActivity(), file.lastModified(), 
							64)));
				}
				// Checked after every entry, so a superseded scan quits before sorting or posting
				// anything.
				if (this.stop) {
					return;
				}
			}

			Collections.sort(device.items, device.sortComparator);

			// adding "up" item at top of list
			if (!device.currentPath.equals(device.rootPath)) {
				// Inserted after sorting so the up entry stays at index 0, where navigateUp looks
				// for it.
				device.items.add(0, new FileItem(currentDir.getParent(), "..", 9));
			}

			if (this.stop) {
				return;
			}

			Activity activity = device.getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new ScanFinishedRunnable(this));
			}
		}
	}

	 DeviceScanThread(FragmentExplorerDevice parameter) {
		// ScanThread is an inner class, so it must be bound to the fragment instance it scans for.
		parameter.super();
		this.device = parameter;
	}
}
