package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.cloud.CloudItem;
import app.files.CloudFileFilter;
import app.files.FileItem;
import app.log.AnalyticsTracker;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.huawei.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import cloud.melsatia.CloudErrorLevel;
import cloud.melsatia.OperationResult;
import cloud.melsatia.ResultCallback;

public class FragmentExplorerSearchCloudService extends FragmentExplorerCloudService {
	
    private BaseAdapter adapter;

	@Override
	protected void loadDirectory(boolean showProgress) {
		CloudItem folder = cloudService.getCurrentFolder();
		Activity activity = p();
		if (activity != null && !activity.isFinishing()) {
			TextView folder_caption = activity.findViewById(R.id.files_caption_device);
			if (folder_caption != null) {
				// Shows the path up to and including its last slash, e.g. "/Docs/Work" becomes
				// "/Docs/".
				folder_caption.setText(folder.getPath().substring(0, folder.getPath().lastIndexOf('/') + 1));
			}
		}
		// When false, the existing fileList is kept and shown again instead of being cleared.
		if (showProgress) {
			fileList = new ArrayList<>();
		}
		adapter = new CloudItemAdapter(activity, fileList);
		d2(adapter);
		adapter.notifyDataSetChanged();
        // Without authorisation no search runs and the list is shown as it is.
        if (isAuthorised()) {
        	FragmentDetailsCloudService details = (FragmentDetailsCloudService) K();
            CloudFileFilter filter = new CloudFileFilter(details.filterIndex, details.textFilter);
            searchCloud(folder, filter);
        }
	}

    public void searchCloud(CloudItem folder, CloudFileFilter filter) {
        showScanning(true);
        // Folders are walked breadth first. Subfolders found while listing one folder wait here
        // and are listed one at a time from onFinished.
        final Queue<CloudItem> folders = new LinkedList<>();
        ResultCallback callback = new ResultCallback() {
            boolean pathSet = false;
            @Override
            public void onResult(CloudItem result) {
                if (result.isFile()) {
                    if (filter.accept(result.getName())) {
                        FileItem fi = new FileItem(result);
                        // Only the first matching file of each folder gets the folder path in
                        // mimeType; pathSet is reset before the next folder is listed.
                        if (!pathSet) {
                            fi.mimeType = result.getPath().substring(0, result.getPath().lastIndexOf('/') + 1);
                            pathSet = true;
                        }
                        fileList.add(fi);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    folders.add(result);
                }
            }
            @Override
            public void onFinished(OperationResult result) {
                if (result == OperationResult.OK) {
                    if (!folders.isEmpty()) {
                        pathSet = false;
                        cloudService.listFolder(folders.poll(), this);
                    } else {
                        showScanning(false);
                    }
                } else {
                    showScanning(false);
                }
            }
            @Override
            public void onError(CloudErrorLevel level, final CloudException e) {
                AnalyticsTracker.logError(e);
                if (h0()) {
                    host.showErrorText(Z(R.string._error, cloudService.getName()) + "\n\n" + e.getMessage());
                }
                // An auth failure clears the stored credentials and signs out.
                if (e instanceof CloudAuthException) {
                    cloudService.clearAuth();
                    ((FragmentDetailsCloudService) K()).signOut();
                }
            }
        };
        cloudService.listFolder(folder, callback);
    }
    
	@Override
	public void t0(Bundle savedInstanceState) {
		super.t0(savedInstanceState);
		// A null bundle means a fresh start, which clears the result list.
		loadDirectory(savedInstanceState == null);
	}

	@Override
	public View D0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.list_explorer_search, container, false);
	}
	
}
