/*
 * Background thread that walks the local directory tree for FragmentExplorerSearch and reports
 * each file passing SearchFilter to the fragment's handler. run sends the start message, searches
 * from rootPath with no depth limit when a root is set, then sends the end message.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

class SearchThread extends FragmentExplorer.ScanThread {

	final FragmentExplorerSearch search;
	
	// a negative depth searches without limit
	public void searchDirectory(File root, FilenameFilter filter, int depth) {
		// listFiles returns null for a non-directory or unreadable path, which ends this branch
		// without results.
		File[] list = root.listFiles();
		if (list != null) {
			ArrayList<File> dirs = new ArrayList<>();
			boolean matches = false;
			for (File file : list) {
				// stop is checked for every entry, so requestStop ends the walk promptly.
				if (stop) return;
				if (!file.isDirectory()) {
					String filename = file.getName();
					if (filter.accept(root, filename)) {
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						// Only the first match in a directory carries that directory's path; later
						// matches carry null.
						data.putStringArray("file", new String[]{file.getPath(), filename, !matches ? root.getPath() : null});
						msg.setData(data);
						search.handler.sendMessage(msg);
						matches = true;
					}
				} else {
					dirs.add(file);
				}
			}
			// All files of a directory are reported before any subdirectory is entered. depth
			// counts down, so depth 1 searches the root and its direct subdirectories only, while
			// -1 only grows more negative and never reaches zero.
			for (File dir : dirs) {
				if (stop) return;
				if (depth < 0 || depth > 0) {
					searchDirectory(dir, filter, depth - 1);
				}
			}
		}
	}

	@Override
	public void run() {
		search.handler.sendEmptyMessage(1);
		FilenameFilter ff = new FragmentExplorerSearch.SearchFilter(search.filterType, search.nameFilter);
		if (search.rootPath != null) {
			searchDirectory(new File(search.rootPath), ff, -1);
		}
		search.handler.sendEmptyMessage(2);
	}
	
	SearchThread(FragmentExplorerSearch search) {
		// ScanThread is an inner class of FragmentExplorer, so this qualified call makes the
		// fragment its enclosing instance.
		search.super();
		this.search = search;
	}

}
