/*
 * Adapts a mutable FileItem list into IndentedItemView rows and lets a caller insert or remove a
 * group of items at a position with one call. getView builds a new row or refills a recycled one,
 * then sets its indent from the item type.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.files.FileItem;

import java.util.List;

public class ItemListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list is the caller's own list, stored without a copy, so toggleItems changes it in
     * place.
     */
    private List<FileItem> items;

    public ItemListAdapter(Context context, List<FileItem> items) {
        this.context = context;
        this.items = items;
    }

    public boolean toggleItems (int pos, List<FileItem> items) {
        // The group is removed when every given item is already present; otherwise the whole group
        // is inserted at pos. If only some are present, all of them are inserted again. Returns
        // true when the group was removed.
        boolean toRemove = this.items.containsAll(items);
        if (toRemove) {
            this.items.removeAll(items);
        } else {
            this.items.addAll(pos, items);
        }
        notifyDataSetChanged();
        return toRemove;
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
        // The id is the position, so ids shift whenever toggleItems inserts or removes items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItem item = items.get(position);
        IndentedItemView view;
        if  (convertView == null) {
            view = new IndentedItemView(context, item.name, item.fileType, item.sizeText);
        } else {
            view = (IndentedItemView) convertView;
            view.setName(item.name);
            view.setDescription(item.sizeText);
            view.setType(item.fileType);
        }
        // Type 13 rows get a left padding of 20 px and all other rows get 0. The reset matters
        // because a recycled row may still carry 20.
        if (item.fileType == 13) {
            view.setLeftMargin(20);
        } else {
            view.setLeftMargin(0);
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows with fileType 1 are disabled, so they don't respond to clicks.
        return items.get(position).fileType != 1;
    }

}
