/*
 * Cloud folder browser: it lists the current folder through the CloudService, sorts the results,
 * adds an up entry below the root and binds them with CloudItemAdapter. folderList is a stack of
 * visited folders, starting at the root, that navigateUp pops, while currentDir is the folder
 * shown. loadDirectory disables the parent's reload action, and showLoadedList enables it again
 * once a list is bound.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cloud.CloudItem;
import app.files.FileItem;
import app.log.AnalyticsTracker;

import cloud.melsatia.CloudErrorLevel;
import cloud.melsatia.OperationResult;
import cloud.melsatia.ResultCallback;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.huawei.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentExplorerDeviceCloudService extends FragmentExplorerCloudService {

	/**
	 * Binds fileList only while the activity is alive; otherwise the scanning view and reload
	 * state are left as they are.
	 */
	private void showLoadedList() {
		FragmentDetailsCloudService fragmentDetails = (FragmentDetailsCloudService) getParentFragment();

		// setting caption
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
        	TextView file_caption = (TextView) activity
					.findViewById(R.id.files_caption_device);
 			if (file_caption != null) {
 				file_caption.setText(currentDir.path);
 			}
		
    	        CloudItemAdapter adapter = new CloudItemAdapter(
				getActivity(), fileList);
    			setListAdapter(adapter);
	
    			showScanning(false);
    
    			if (fragmentDetails != null) {
    				fragmentDetails.setReloadEnabled(true);
    			}
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(container == null) {
			return null;
		}
		
		tablet = isTablet();
		
		View view = inflater.inflate(R.layout.list_explorer, container, false);
		
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (!isAtRoot()) {
						return navigateUp();
					}
				}
				return false;
			}
		});
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// host is normally set in the base onCreate; this covers the case where it was null then.
		if (host == null) {
			host = (BaseActivity) getActivity();
		}
	}

	@Override
	protected void loadDirectory(boolean clear) {
		FragmentDetailsCloudService fragmentDetails = (FragmentDetailsCloudService) getParentFragment();

		// disabling "reload"
        if (fragmentDetails != null) {
			fragmentDetails.setReloadEnabled(false);
        }
		
		// When clear is false the current fileList is reused, as after a restore, and the network
		// call is skipped.
		if (clear) {
			fileList = new ArrayList<FileItem>();
		}
		setListAdapter(null);
		
		// When not authorised, the list stays empty and reload stays disabled.
		if (!isAuthorised()) {
			return;
		}
		
		showScanning(true);

		if (clear) {
			cloudService.listFolder(currentDir.source, new ResultCallback() {
	
				@Override
				public void onResult(CloudItem item) {
					fileList.add(new FileItem(item));
				}
	
				@Override
				public void onFinished(OperationResult result) {

					// Sorted before the up entry is added, so that entry stays at index 0, where
					// navigateUp and onListItemClick expect it.
					Collections.sort(fileList, sortComparator);

					if (!currentDir.equals(new FileItem(cloudService.getRootItem()))) {
						fileList.add(0, new FileItem(currentDir.path, "..", 9));
		
						// folderList is the breadcrumb stack, seeded with the root in onCreate.
						// currentDir is pushed unless it is already on top, so reloading a folder
						// adds no duplicate.
						if (!folderList.get(folderList.size() -1).equals(currentDir)) {
							folderList.add(currentDir);
						}
					}

					showLoadedList();
				}
	
				@Override
				public void onError(CloudErrorLevel errorLevel, CloudException e) {
					AnalyticsTracker.logError(e);
					
					// The error text is only shown while the fragment is attached, since getString
					// needs a context.
					if (isAdded()) {
						host.showErrorText(getString(R.string._error, cloudService.getRootId()) + "\n\n" + e.getMessage()); 
					}
					if (e instanceof CloudAuthException) {
						cloudService.logout();
						((FragmentDetailsCloudService) getParentFragment()).signOut();
					}
				}
			});
		} else {
			showLoadedList();
		}
	}
	
	/**
	 * Example: with folderList [root, A, B] and B shown, B is popped and A is reloaded; when only
	 * [root] is left, nothing is popped and the root is reloaded.
	 */
	@Override
	public boolean navigateUp() {
		if (fileList.size() > 0) {
			FileItem fileItem = fileList.get(0);
			
			if (fileItem.name.equals("..")) {
				if (folderList.size() > 1) {
					folderList.remove(folderList.size() - 1);
				}
				currentDir =  folderList.get(folderList.size() - 1);
				loadDirectory(true);
				return true;
			} 
		}
		return false;
	}

	Comparator<FileItem> sortComparator = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem object1, FileItem object2) {
			
			int diff = object1.folderFlag - object2.folderFlag;
			if (diff == 0) {
				diff = object1.name.compareToIgnoreCase(object2.name);
			}
			return diff ;
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a restore the saved list is shown without reloading; a fresh start fetches the
		// root.
		loadDirectory(savedInstanceState == null);
	}

	@Override
	public void onCreate(Bundle savedState) {
		// super.onCreate has to run first because it creates cloudService, whose root item seeds
		// the stack.
		super.onCreate(savedState);
		folderList = new ArrayList<FileItem>();
		folderList.add(new FileItem(cloudService.getRootItem()));
	}

	/**
	 * True when currentDir equals a freshly built root FileItem, so the result depends on
	 * FileItem.equals.
	 */
	public boolean isAtRoot() {
		return new FileItem(cloudService.getRootItem()).equals(currentDir);
	}
	
}
