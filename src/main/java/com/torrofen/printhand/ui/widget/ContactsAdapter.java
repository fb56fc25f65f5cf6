/*
 * Binds contact cursor rows to checkable list items with a small photo on the left, and listens to
 * scrolling to put off photo decoding. Decoded photos are kept by photo id for the adapter's life,
 * and loadedCount counts how many were added. Both setLoading(true) and an active fling stop
 * decoding. When a fling ends, the adapter rebinds so that visible rows pick up their photos.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.torrofen.printhand.ui.FragmentDetailsContacts;

import java.util.HashMap;
import java.util.Map;

import app.files.ContactsHelper;

/**
 * Checkable contact rows over a ContactsHelper projection (id, name, alternative name, photo id).
 * Photos are decoded once into photoCache, and not while the list is flinging.
 */
public class ContactsAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

    /**
     * Public so the owning fragment can read it. This class only adds to it and never removes
     * entries.
     */
    public Map<Long, Bitmap> photoCache = new HashMap<>();
    public int loadedCount;

    private final FragmentDetailsContacts fragment;
    private final ListView listView;
    private boolean loading;
    private boolean flinging;

    public ContactsAdapter(FragmentDetailsContacts fragment, ListView listView) {
        // Starts with a null cursor, so the list is empty until a cursor is supplied.
        super(fragment.requireContext(), null, 0);
        this.fragment = fragment;
        this.listView = listView;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CheckedTextView text = (CheckedTextView) view;
        // Display order 1 shows the alternative name, as the preview prints it.
        text.setText(cursor.getString(fragment.getDisplayOrder() == 1 ? 2 : 1));
        // The checked state comes from the ListView rather than the row view, since a recycled row
        // would otherwise keep another contact's check.
        text.setChecked(listView.isItemChecked(cursor.getPosition()));
        Bitmap photo = null;
        if (!cursor.isNull(3)) {
            long photoId = cursor.getLong(3);
            photo = photoCache.get(photoId);
            // On a cache miss during a fling or while loading, the row shows no photo until a
            // later bind decodes it.
            if (photo == null && !flinging && !loading) {
                photo = ContactsHelper.loadContactPhoto(context, photoId, null);
                if (photo != null) {
                    photoCache.put(photoId, photo);
                    loadedCount++;
                }
            }
        }
        // 40 dp in pixels, for example 80 px at density 2.0, with padding of a quarter of that, 20
        // px.
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        BitmapDrawable drawable = photo != null ? new BitmapDrawable(context.getResources(), photo) : null;
        if (drawable != null) {
            drawable.setBounds(0, 0, size, size);
        }
        // setCompoundDrawables needs explicit bounds, which were set above. A null drawable clears
        // a photo left over from a recycled row.
        text.setCompoundDrawables(drawable, null, null, null);
        text.setCompoundDrawablePadding(size / 4);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        flinging = scrollState == SCROLL_STATE_FLING;
        // Rows shown during a fling get their photos once the list settles.
        if (!flinging) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
