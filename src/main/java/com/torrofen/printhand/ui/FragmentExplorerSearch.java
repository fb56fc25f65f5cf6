/*
 * Searches the local file tree under the selected device for images and documents and lists each
 * match as it is found. reload builds a fresh result list and adapter, stops any running
 * SearchThread and starts a new one. That thread walks the directories with SearchFilter and posts
 * each match to handler, which appends it to items and refreshes the adapter on the handler's
 * thread. Messages 1 and 2 bracket the scan and switch the scanning indicator on and off. rootPath
 * is set in onCreateView before reload runs from onActivityCreated.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.files.FileItem;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.TitledFileRowView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FragmentExplorerSearch extends FragmentExplorer {

	/**
	 * Holds the fragment's items list by reference, so a row appears once handler adds to that
	 * list and calls notifyDataSetChanged.
	 */
	protected static class ResultAdapter extends BaseAdapter {
		
		private Context context;
		private List<FileItem> items;
		
		public ResultAdapter(Context context, List<FileItem> files) {
			this.context = context;
			this.items = files;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileItem item = items.get(position);
			TitledFileRowView v;
			// Recycled rows are refilled field by field, so every value passed to the constructor
			// must also be reset here or the old row's values would show through.
			if (convertView == null) {
				v = new TitledFileRowView(context, item.name, item.fileType, item.sizeText, item.mimeType);
			} else {
				v = (TitledFileRowView) convertView;
				v.setName(item.name);
				v.setDescription(item.sizeText);
				v.setType(item.fileType);
				v.setTitle(item.mimeType);
			}
			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows whose fileType is 1 cannot be selected; all others can.
			return items.get(position).fileType != 1;
		}

	}
	
	static class SearchFilter implements FilenameFilter {
		
		int filterType;
		String nameQuery;
		
		public SearchFilter(int filterType, String nameQuery) {
			this.filterType = filterType;
			// nameQuery must not be null; it is lowercased once here so accept can compare without
			// regard to case.
			this.nameQuery = nameQuery.toLowerCase();
		}

		// filterType 1 accepts images, 2 documents, anything else both
		@Override
		public boolean accept(File dir, String filename) {
			// An empty query skips the name test; otherwise the name must contain the query in any
			// case, so query "rep" passes "Q1_Report.PDF".
			if (nameQuery.length() != 0 && !filename.toLowerCase().contains(nameQuery)) {
				return false;
			}
			String e;
			int pos;
			switch (filterType) {
				case 1:
					// Only the text after the last dot counts: "scan.tar.jpg" gives "jpg", ".png"
					// gives "png", and a name with no dot is rejected.
					pos = filename.lastIndexOf('.');
					if (pos >= 0) {
						e = filename.substring(pos + 1).toLowerCase();
						if ("jpg".equals(e) || "png".equals(e) || "gif".equals(e) || "bmp".equals(e) || "jpe".equals(e) || "jpeg".equals(e)) {
							return true;
						}
					}
					break;
				case 2:
					pos = filename.lastIndexOf('.');
					if (pos >= 0) {
						e = filename.substring(pos + 1).toLowerCase();
						if ("pdf".equals(e) || "doc".equals(e) || "xls".equals(e) || "txt".equals(e) || "ppt".equals(e) || "docx".equals(e) || "xlsx".equals(e) || "pptx".equals(e) || "hwp".equals(e)) {
							return true;
						}
					}
					break;
				default:
					pos = filename.lastIndexOf('.');
					if (pos >= 0) {
						e = filename.substring(pos + 1).toLowerCase();
						if ("jpg".equals(e) || "png".equals(e) || "gif".equals(e) || "bmp".equals(e) || "jpe".equals(e) || "jpeg".equals(e) || "pdf".equals(e) || "doc".equals(e) || "xls".equals(e) || "txt".equals(e) || "ppt".equals(e) || "docx".equals(e) || "xlsx".equals(e) || "pptx".equals(e) || "hwp".equals(e)) {
							return true;
						}
					}
			}
			// Reached when the extension is missing or not in the chosen set.
			return false;
		}

	}
	
    private BaseAdapter adapter;

    /**
     * Runs on the thread that created it, so items is only changed there. what 0 carries a match
     * as {path, name, directory or null}, 1 marks the scan start and 2 its end.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Bundle data = msg.getData();
				String[] res = data.getStringArray("file");
				items.add(new FileItem(res[0], res[1], res[2]));
				adapter.notifyDataSetChanged();
				break;
			case 1:
				adapter.notifyDataSetChanged();
				showScanning(true);
				break;
			case 2:
				adapter.notifyDataSetChanged();
				showScanning(false);
				break;
			}
		}
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.list_explorer_search, container, false);
        
        // A null device leaves rootPath null, and the search thread then only sends the start and
        // end messages.
        File device = FragmentDetailsFiles.selectedDevice;
        rootPath = (device != null) ? device.getPath() : null;
        
		return view;
	}
	
	@Override
	protected void reload() {
		// A new list and adapter are made before the old thread is asked to stop, so each search
		// starts from an empty list.
		items = new ArrayList<>();
		adapter = new ResultAdapter(getActivity(), items);
		setListAdapter(adapter);
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.requestStop();
			scanThread = null;
		}
		scanThread = new SearchThread(this);
		scanThread.start();
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// reload runs only once the activity exists, because ResultAdapter takes getActivity() as
		// its context.
		reload();
	}
	
}
