/*
 * Abstract list fragment for browsing a cloud service. onCreate reads the arguments built by
 * newInstance, creates the CloudService and starts at its root item. The lists and current folder
 * survive recreation through onSaveInstanceState and onActivityCreated. A click opens the up entry
 * or a folder, or downloads a file into the external cache and opens it in a preview activity
 * chosen by type. Subclasses supply loadDirectory and navigateUp, which do nothing here.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.cloud.CloudService;
import app.files.FileItem;

import cloud.melsatia.CloudErrorLevel;
import cloud.melsatia.OperationResult;
import cloud.melsatia.ProgressCallback;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.TitledFileRowView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class FragmentExplorerCloudService extends ListFragment {

	protected ArrayList<FileItem> fileList;
	protected ArrayList<FileItem> folderList;
	
	protected FileItem currentDir;
	
	protected BaseActivity host;
	
	protected CloudService cloudService;
	private String explorerType;
	
	protected boolean tablet;

	/**
	 * Argument 1 picks the search variant and anything else the device variant; the "authorised"
	 * and "is_tablet" keys are the ones isAuthorised and isTablet read back.
	 */
	public static FragmentExplorerCloudService newInstance(int i, boolean authorized, String service, boolean tablet, String type) {
		FragmentExplorerCloudService fragment = null;
		switch (i) {
		case 1:
			fragment = new FragmentExplorerSearchCloudService();
			break;
		default:
			fragment = new FragmentExplorerDeviceCloudService();
			break;
		}
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putBoolean("authorised", authorized);
		args.putBoolean("is_tablet", tablet);
		args.putString("service", service);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cloudService.cancelAll();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onActivityCreated.
		outState.putParcelableArrayList("file_list", fileList);
		outState.putParcelableArrayList("folders_list", folderList);
		outState.putParcelable("current_dir", currentDir);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Positions index fileList directly, so the adapter has to be built over this same list
		// with the up entry at its front.
		final FileItem item = fileList.get(position);

		// Type 9 is the up entry, built that way by the subclass, and type 0 a folder; any other
		// type is downloaded.
		if (item.fileType == 9) {
			navigateUp();
		} else if (item.fileType == 0) {
			currentDir = item;
			loadDirectory(true);
		} else {
			downloadFile(item);
		}
	}

	protected void loadDirectory(boolean clear) {};
	
	public boolean navigateUp() {
		return false;
	};
	
	/**
	 * Compares canonical paths: true only when the file's parent is exactly dir, with a null dir
	 * treated as the working directory; an IOException counts as false.
	 */
	private static boolean isDirectChild(File dir, File file) {
		try {
			File base = (dir != null ? dir : new File("")).getCanonicalFile();
			return base.equals(file.getCanonicalFile().getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	private void downloadFile(final FileItem item) {
		final BaseActivity activity = (BaseActivity) getActivity();

		final File cacheDir = requireContext().getExternalCacheDir();
		// Only the last path segment of the item name is kept, so "a/b.pdf" becomes "b.pdf"; a
		// name of ".." would point outside the cache directory, so the check below returns without
		// downloading.
		final File cacheFile = new File(cacheDir, new File(item.name).getName());
		if (!isDirectChild(cacheDir, cacheFile)) {
			return;
		}

		// The cancel listener and the callbacks below capture activity, so progress and errors go
		// to the activity that was current when the download began.
		activity.showLoading(new BaseActivity.CancelListener(){
			@Override
			public void cancel() {
				cloudService.cancelAll();
			}
		});

		cloudService.download(item.source, cacheFile, new ProgressCallback(){

			@Override
			public void onProgress(int progress) {
				activity.updateProgressPercent(progress);
			}

			@Override
			public void onFinished(OperationResult result) {
				activity.hideProgress();
				
				// Any result other than OK only hides the progress, and no preview opens.
				if (result == OperationResult.OK) {
					Intent data = new Intent();
					data.putExtra("type", explorerType);
					data.setData(Uri.fromFile(cacheFile));
					
					if (item.fileType == 2) {
						data.setClass(activity, ActivityPreviewImages.class);
					} else if (item.fileType == 6) {
						data.setClass(activity, ActivityPreviewText.class);
					} else { 
						data.setClass(activity, ActivityPreviewFiles.class);
					}

					startActivity(data);
				}
			}

			@Override
			public void onError(CloudErrorLevel errorLevel, CloudException e) {
				activity.hideProgress();
				// The message joins the localized error text, formatted with the service's root
				// id, and the exception message.
				activity.showErrorText(getString(R.string._error, cloudService.getRootId()) + "\n\n" + e.getMessage()); 
				// An authentication failure logs out and asks the parent
				// FragmentDetailsCloudService to sign out, so this fragment has to be hosted as
				// its child.
				if (e instanceof CloudAuthException) {
				    cloudService.logout();
				    ((FragmentDetailsCloudService) getParentFragment()).signOut();
				}
			}
		});
	}

	protected void showScanning(boolean show) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		View scanning_view = activity.findViewById(R.id.scanning);
		if (scanning_view != null) {
			scanning_view.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		// Restores the lists saved in onSaveInstanceState; on a fresh start they keep the values
		// set in onCreate or by subclasses.
		if (savedState != null) {
			fileList = savedState.getParcelableArrayList("file_list");
			folderList = savedState.getParcelableArrayList("folders_list");
			currentDir = (FileItem) savedState.getParcelable("current_dir");
		}
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		host = (BaseActivity) getActivity();
		Bundle args = getArguments();
		explorerType = args.getString("type");
		cloudService = CloudService.create(args.getString("service"), host);
		// Start at the service root; the subclass compares currentDir with a freshly built root
		// FileItem to tell whether it is at the top.
		currentDir = new FileItem(cloudService.getRootItem());
		
	}
	
	protected boolean isAuthorised() {
		return getArguments().getBoolean("authorised");
	}

	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	protected static class CloudItemAdapter extends BaseAdapter {

		private Context context;
		private List<FileItem> items;
		
		public CloudItemAdapter(Context context, List<FileItem> entries) {
			this.context = context;
			this.items = entries;
		}

		@Override
		public boolean isEnabled(int position) {
			return items.get(position).fileType != 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileItem item = items.get(position);
			// Recycled rows are cast to TitledFileRowView, and the mime type is shown as the row
			// title.
			if (convertView == null) {
				convertView = new TitledFileRowView(context, item.name, item.fileType,
						item.sizeText, item.mimeType);
			} else {
				TitledFileRowView view = (TitledFileRowView) convertView;
				view.setName(item.name);
				view.setDescription(item.sizeText);
				view.setType(item.fileType);
				view.setTitle(item.mimeType);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

}
