/*
 * Shows one folder of a remote file listing and lets the user move into and back out of folders.
 * folderList is a stack of visited folders with the root entry at the bottom. refreshList starts a
 * LoadTask that fills fileList off the UI thread, and back presses pop the stack and reload the
 * parent.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.files.FileItem;

import com.torrofen.printhand.huawei.R;

import java.util.ArrayList;
import java.util.Comparator;

public class FragmentExplorerDeviceGDrive extends FragmentExplorerGDrive {

    /**
     * Host activity, used by UiUpdater to build the adapter and show errors; set on activity
     * creation and again on resume if still null.
     */
    BaseActivity host2;

    /**
     * Set by LoadTask when a fetch throws, cleared by UiUpdater once the error is shown.
     */
    boolean loadFailed = false;

    // Orders entries by type first, then by name ignoring case
    Comparator<FileItem> entryComparator = new Comparator<FileItem>() {

        public int compare(FileItem fileItem1, FileItem fileItem2) {
            // Lower folderFlag sorts first, e.g. 0 before 1, since 0 - 1 is negative.
            int result = fileItem1.folderFlag - fileItem2.folderFlag;
            if (result == 0) {
                return fileItem1.name.compareToIgnoreCase(fileItem2.name);
            } else {
                return result;
            }
        }

    };

    public FragmentExplorerDeviceGDrive() {
        folderList = new ArrayList<FileItem>();
        // Bottom of the folder stack has path "root" and name "/", which isAtRoot and the caption
        // both rely on.
        folderList.add(new FileItem("root", "/", 0));
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_explorer, container, false);
        view.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled, so one press goes up one level; at root the
                // press is left unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !isAtRoot()) {
                    return handleBack();
                } else {
                    return false;
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host2 == null) {
            host2 = (BaseActivity) getActivity();
        }
    }

    @Override
    protected void refreshList(boolean needFetch) {
        // Reload stays disabled on the parent fragment until UiUpdater enables it again.
        FragmentDetailsGDrive details = (FragmentDetailsGDrive) getParentFragment();
        if (details != null) {
            details.setReloadEnabled(false);
        }

        if (needFetch) {
            fileList = new ArrayList<FileItem>();
        }

        setListAdapter(null);

        if (worker != null && worker.isAlive()) {
            worker.cancel();
            worker = null;
        }

        if (accessToken != null) {
            setScanningVisible(true);
            worker = new LoadTask(this, needFetch, details);
            worker.start();
        }
    }

    public boolean handleBack() {
        // A leading ".." means LoadTask loaded a non-root folder; the root entry is never popped,
        // so the stack keeps at least one item.
        if (fileList.size() > 0 && fileList.get(0).name.equals("..")) {
            if (folderList.size() > 1) {
                folderList.remove(folderList.size() - 1);
            }
            currentDirName = folderList.get(folderList.size() - 1).name;
            currentDir = folderList.get(folderList.size() - 1).path;
            refreshList(true);
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        host2 = (BaseActivity) getActivity();
        // Fetches only on a fresh start; after a restore the existing fileList is shown again
        // without a fetch.
        refreshList(savedInstanceState == null);
    }

    public boolean isAtRoot() {
        return "root".equals(currentDir);
    }
}
