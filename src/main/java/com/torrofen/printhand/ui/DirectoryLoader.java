package com.torrofen.printhand.ui;

import android.app.Activity;

import app.log.AnalyticsTracker;
import app.files.FileItem;

import com.torrofen.printhand.huawei.R;

/**
 * Fetches only when reload is set and the session is valid, and stops after the fetch if a newer
 * load cancelled it. Otherwise it posts UiUpdate so scanning stops.
 */
final class DirectoryLoader extends FragmentExplorerEvernote.CancelableThread {

    final FragmentExplorerEvernote explorer;
    final boolean reload;
    final FragmentDetailsEvernote details;

    @Override
    public void run() {
        if (reload && explorer.isSessionValid()) {
            try {
                explorer.loadItems(explorer.currentDir);
            } catch (Exception e) {
                AnalyticsTracker.logError(e);
                explorer.hasError = true;
                explorer.errorMessageId = R.string.evernote_error;
            }
            if (cancelRequested) {
                return;
            }
            // Add up button
            if (!"root".equals(explorer.currentDir)) {
                explorer.items.add(0, new FileItem(explorer.currentDir, // path
                        "..", // name
                        9)); // type
            }
        }
        Activity activity = explorer.getActivity();
        // Nothing is posted once the activity is gone or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new UiUpdate(this, activity));
    }

    DirectoryLoader(FragmentExplorerEvernote explorer, boolean reload, FragmentDetailsEvernote details) {
        explorer.super();
        this.explorer = explorer;
        this.reload = reload;
        this.details = details;
    }
}
