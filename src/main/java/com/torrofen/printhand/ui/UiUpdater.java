/*
 * Runs on the UI thread after a LoadTask and shows its result: breadcrumb caption, list adapter,
 * progress and reload state, and any load error.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;

class UiUpdater implements Runnable {

    final LoadTask loadTask;
    final Activity activity;

    public void run() {

        TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
        if (caption != null) {
            String s = "";
            for (int i = 0; i < loadTask.device.folderList.size(); i++) {
                // Names are joined with no separator and the root name "/" comes first, so a stack
                // of root and Photos reads "/Photos".
                s += loadTask.device.folderList.get(i).name;
            }
            caption.setText(s);
        }

        loadTask.device.setListAdapter(new FragmentExplorerGDrive.FileListAdapter(loadTask.device.host2, loadTask.device.fileList));
        loadTask.device.setScanningVisible(false);
        if (loadTask.details != null) {
            loadTask.details.setReloadEnabled(true);
        }
        if (loadTask.device.loadFailed) {
            loadTask.device.host2.showErrorText(loadTask.device.getString(R.string.drive_error));
            // Cleared so the error shows once and not again after the next successful load.
            loadTask.device.loadFailed = false;
        }

    }

    UiUpdater(LoadTask loadTask, Activity activity) {
        this.loadTask = loadTask;
        this.activity = activity;
    }

}
