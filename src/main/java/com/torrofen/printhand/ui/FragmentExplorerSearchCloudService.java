/*
 * Searches a cloud service's folder tree for files whose names pass the same SearchFilter used for
 * local search, adding matches to fileList as listing results arrive. loadDirectory sets the
 * caption, binds a CloudItemAdapter to fileList and, when signed in, builds the filter from the
 * parent FragmentDetailsCloudService and calls searchCloud. searchCloud lists the start folder and
 * then its subfolders breadth-first, using one callback object that queues folders and lists the
 * next one after each successful finish. An authentication error signs the user out through the
 * parent fragment.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.cloud.CloudItem;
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
		CloudItem folder = currentDir.source;
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			TextView folder_caption = activity.findViewById(R.id.files_caption_device);
			if (folder_caption != null) {
				// Shows the folder's path up to and including the last slash, so "/Docs/Reports"
				// displays "/Docs/".
				folder_caption.setText(folder.getPath().substring(0, folder.getPath().lastIndexOf('/') + 1));
			}
		}
		// A fresh list is made only on first creation; after recreation the existing fileList is
		// kept and rebound.
		if (showProgress) {
			fileList = new ArrayList<>();
		}
		adapter = new CloudItemAdapter(activity, fileList);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
        if (isAuthorised()) {
        	FragmentDetailsCloudService details = (FragmentDetailsCloudService) getParentFragment();
            // The parent must be a FragmentDetailsCloudService; its filterIndex and textFilter
            // supply the type and the name query.
            FragmentExplorerSearch.SearchFilter filter = new FragmentExplorerSearch.SearchFilter(details.filterIndex, details.textFilter);
            searchCloud(folder, filter);
        }
	}

    public void searchCloud(CloudItem folder, FragmentExplorerSearch.SearchFilter filter) {
        showScanning(true);
        final Queue<CloudItem> folders = new LinkedList<>();
        ResultCallback callback = new ResultCallback() {
            // Set after the first match of the current listing, so only that item gets its folder
            // path in mimeType; it is reset before the next folder is listed.
            boolean pathSet = false;
            @Override
            public void onResult(CloudItem result) {
                if (result.isFile()) {
                    // accept never reads its dir argument, so null is passed and only the name
                    // decides.
                    if (filter.accept(null, result.getName())) {
                        FileItem fi = new FileItem(result);
                        if (!pathSet) {
                            fi.mimeType = result.getPath().substring(0, result.getPath().lastIndexOf('/') + 1);
                            pathSet = true;
                        }
                        fileList.add(fi);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Subfolders are queued rather than listed at once, so listings run one after
                    // another.
                    folders.add(result);
                }
            }
            @Override
            public void onFinished(OperationResult result) {
                // Each successful listing pulls the next queued folder and lists it with this same
                // callback, and the indicator goes off when the queue is empty or a listing fails.
                // Example: the root yields a.pdf and folder B; a.pdf is added, B is queued, and B
                // is listed on finish.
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
                // getString needs an attached fragment, so the error text is only shown while
                // isAdded is true.
                if (isAdded()) {
                    host.showErrorText(getString(R.string._error, cloudService.getRootId()) + "\n\n" + e.getMessage());
                }
                if (e instanceof CloudAuthException) {
                    cloudService.logout();
                    ((FragmentDetailsCloudService) getParentFragment()).signOut();
                }
            }
        };
        cloudService.listFolder(folder, callback);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null saved state means a new search with a fresh list.
		loadDirectory(savedInstanceState == null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.list_explorer_search, container, false);
	}
	
}
