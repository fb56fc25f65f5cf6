/*
 * Lists the fragment's current directory in the background and appends each filtered child to the
 * fragment's entries, folders as type 0 and files as type 1 with size and date. The list is then
 * sorted and given a leading parent row unless at the root. It is posted to the UI thread, with
 * cancellation checked between entries and before posting.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.text.format.DateUtils;

import app.files.FileItem;

import java.io.File;
import java.util.Collections;

class ScanThread extends ListFragmentScan.CancelableThread {

	final ListFragmentScan fragment;

    ScanThread(ListFragmentScan fragment) {
        // CancelableThread is an inner class, so its constructor needs the enclosing fragment.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void run() {
        File dir = new File(fragment.currentPath);
        File[] files = new File(fragment.currentPath).listFiles(new ListFragmentScan.FileTypeFilter(fragment.fileType, fragment.nameFilter));
        // listFiles gives null when the path cannot be listed; then nothing is posted and the list
        // stays empty.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    fragment.entries.add(new FileItem(file.getPath(), file.getName(), 0));
                } else {
                    fragment.entries.add(new FileItem(file.getPath(), file.getName(), 1, file.length(), DateUtils.formatDateTime(fragment.getActivity(), file.lastModified(), 64)));
                }
                if (cancelled) {
                    return;
                }
            }
            Collections.sort(fragment.entries, fragment.entryComparator);
            if (!fragment.currentPath.equals(fragment.rootPath)) {
                // Inserted after sorting, so the parent row, type 9, comes first.
                fragment.entries.add(0, new FileItem(dir.getParent(), "..", 9));
            }
            if (cancelled) {
                return;
            }
            Activity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread
                (
                	new ListUpdateRunnable(this)
				);
            }
        }
    }

}
