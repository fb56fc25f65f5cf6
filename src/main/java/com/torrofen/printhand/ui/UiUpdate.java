/*
 * Applies a DirectoryLoader result on the UI thread. It sets the caption to the current path,
 * wraps the explorer's items in a new adapter, hides the scanning bar, re-enables the parent's
 * reload control, then shows and clears any pending error.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.ItemListAdapter;

//We must return to UI thread to update ListFragment
class UiUpdate implements Runnable {

    final Activity activity;
    final DirectoryLoader loader;

    public void run() {
        TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
        if (caption != null) {
            caption.setText(loader.explorer.currentDirName);
        }
        loader.explorer.adapter = new ItemListAdapter(loader.explorer.host, loader.explorer.items);
        loader.explorer.setListAdapter(loader.explorer.adapter);

        // Saved list state is reapplied only after a non-clearing load, which kept the restored
        // rows.
        if (!loader.reload && loader.explorer.listState != null) {
            loader.explorer.explorerList.onRestoreInstanceState(loader.explorer.listState);
        }

        loader.explorer.setScanning(false);
        if (loader.details != null) {
            loader.details.setReloadEnabled(true);
        }

        if (loader.explorer.hasError) {
            loader.explorer.host.showErrorText(loader.explorer.getString(loader.explorer.errorMessageId));
            loader.explorer.hasError = false;
        }
    }

    UiUpdate(DirectoryLoader loader, Activity activity) {
        this.loader = loader;
        this.activity = activity;
    }
}
