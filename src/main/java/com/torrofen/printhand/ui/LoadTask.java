/*
 * Loads one folder in the background: fetches and sorts its entries, adds the parent link and
 * stack entry, then posts UiUpdater to the UI thread.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;

import app.files.FileItem;
import app.log.AnalyticsTracker;

import java.util.Collections;

class LoadTask extends FragmentExplorerGDrive.CancelableThread {

    final FragmentExplorerDeviceGDrive device;
    final boolean reload;
    final FragmentDetailsGDrive details;

    public void run() {
        if (reload) {
            try {
                // Appends, so refreshList must have emptied fileList first; a thrown error is
                // logged and flagged, and the sort and UI update still run.
                device.fileList.addAll(device.fetchFiles(device.currentDir));
            } catch (Exception e) {
                AnalyticsTracker.logError(e);
                device.loadFailed = true;
            }
            Collections.sort(device.fileList, device.entryComparator);
            if (!"root".equals(device.currentDir)) {
                device.fileList.add(0, new FileItem(device.currentDir, "..", 9));
                // Pushes the folder only when it is not already on top, so a reload after
                // handleBack does not add it twice.
                if (!device.folderList.get(device.folderList.size() - 1).path.equals(device.currentDir)) {
                    device.folderList.add(new FileItem(device.currentDir, device.currentDirName, 0));
                }
            }
        }
        Activity activity = device.getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new UiUpdater(LoadTask.this, activity));
        }
    }

    LoadTask(FragmentExplorerDeviceGDrive device, boolean reload, FragmentDetailsGDrive details) {
        // Qualified super call binds the inner CancelableThread to this fragment.
        device.super();
        this.device = device;
        this.reload = reload;
        this.details = details;
    }

}
