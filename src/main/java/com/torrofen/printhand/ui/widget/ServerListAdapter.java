/*
 * Lists network items, printer drivers and an "up" entry, showing a filtered copy of the source
 * list. The visible items are rebuilt only in notifyDataSetChanged, so the adapter shows nothing
 * until that has been called once after construction, and it must be called again after setFilter
 * or after any change to the source list. getView picks a row view by item type, reusing the
 * recycled view when it is of the right class.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.App;

import app.print.PrinterDriver;
import app.smb.model.SmbItem;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter extends BaseAdapter {

    private Context context;

	private final List<Object> items = new ArrayList<Object>();
	/**
	 * Held as passed in; its contents are read again on each refresh.
	 */
	private List<Object> sourceItems;
	private String filter = null;

	public ServerListAdapter(Context context, List<Object> items) {
		this.context = context;
		sourceItems = items;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		Object item = items.get(position);

		// A printer row is marked when its driver equals the one the app's driver installer
		// reports as current.
		if (item instanceof PrinterDriver) {
			if (!(convertView instanceof PrinterItemView)) {
				convertView = new PrinterItemView(context, false);
			}

			PrinterDriver d = (PrinterDriver) item;
			PrinterDriver activeDriver = ((App) context.getApplicationContext()).getDriverInstaller().getCurrentPrinter();
			((PrinterItemView) convertView).bind(d, activeDriver != null && activeDriver.equals(d));
		} else if (item instanceof SmbItem) {
			SmbItem smbItem = (SmbItem) item;
			if (convertView != null && convertView instanceof ServerRowView) {
				((ServerRowView) convertView).setName(smbItem.getName());
				((ServerRowView) convertView).setDescription(smbItem.getUri());
				((ServerRowView) convertView).setType(smbItem.getType());
			} else {
				convertView = new ServerRowView(context, smbItem);
			}
		} else {
			if (convertView != null && convertView instanceof ServerRowView) {
				((ServerRowView) convertView).setName("..");
				((ServerRowView) convertView).setDescription(null);
				((ServerRowView) convertView).setType("up");
			} else {
				convertView = new ServerRowView(context);
			}
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		items.clear();
		// An empty or null filter shows every source item, including items of other types.
		if (TextUtils.isEmpty(filter)) {
			items.addAll(sourceItems);
		} else {
			// With a filter, only network items and printer drivers that match are kept; any other
			// entry, such as the up row, drops out.
			for (Object item : sourceItems) {
				if (item instanceof SmbItem) {
					SmbItem smbItem = (SmbItem) item;
					// Both sides are in lower case, so matching ignores case: the filter "lab"
					// matches the name "Lab-PC".
					if (smbItem.getName().toLowerCase().contains(filter) || smbItem.getComment().toLowerCase().contains(filter)) {
						items.add(item);
					}
				} else if (item instanceof PrinterDriver) {
					PrinterDriver smbPrinterDriver = (PrinterDriver) item;
					if (smbPrinterDriver.getName().toLowerCase().contains(filter) || smbPrinterDriver.getDescription().toLowerCase().contains(filter)) {
						items.add(item);
					}
				}
			}
		}
		super.notifyDataSetChanged();
	}

	public void setFilter(String filter) {
		// The argument must be non-null; it is lower-cased once here so that each refresh compares
		// against lower-case text.
		this.filter = filter.toLowerCase();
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
