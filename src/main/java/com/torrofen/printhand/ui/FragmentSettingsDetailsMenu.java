/*
 * Lets the user reorder the menu entries kept in the SQLite table printhand_menu and switch each
 * one on or off. Columns are read by index as id, position and enabled flag. onCreateView inflates
 * the drag-sortable list, and then onActivityCreated opens the database, fills the list through
 * loadMenuItems and attaches the drop listener, so loadMenuItems needs both the view and the
 * database to exist first. Each click or drop is written to the table at once, and onDestroy
 * closes the database.
 */
package com.torrofen.printhand.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.attrs.FeatureFlags;
import app.files.MenuDatabaseHelper;
import app.files.NetworkUtils;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.DragSortListView;
import com.torrofen.printhand.ui.widget.MenuItem2;
import com.torrofen.printhand.ui.widget.MenuItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentSettingsDetailsMenu extends Fragment {

	/**
	 * Opened in onActivityCreated and closed in onDestroy; it is null before the first of these
	 * runs.
	 */
	private SQLiteDatabase database;
	private DragSortListView listView;
	/**
	 * Replaced on each loadMenuItems call; the click and drop listeners read this field when an
	 * event fires, so they always use the current adapter.
	 */
	MenuItemAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (DragSortListView) inflater.inflate(R.layout.fragment_settings_details_menu, container, false);
		listView.setDragEnabled(true);
		return listView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (database != null) {
			database.close();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Edits here go straight to the table, so the dashboard is flagged to reload whenever this
		// screen is left.
		FragmentDashboard.refreshNeeded = true;
	}

	public void loadMenuItems() {
		List<MenuItem2> items = new ArrayList<MenuItem2>();
		List<String> enabled = new ArrayList<String>();
		Cursor cursor = database.query("printhand_menu", null, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				String itemId = cursor.getString(0);
				// Rows for sources switched off by the feature flags are skipped, but they stay in
				// the table with their positions.
				if (isSourceEnabled(itemId)) {
					items.add(new MenuItem2(itemId, NetworkUtils.iconResIds.get(itemId), NetworkUtils.labelResIds.get(itemId), cursor.getInt(1)));
					if (cursor.getInt(2) == 1) {
						enabled.add(itemId);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		Collections.sort(items);
		adapter = new MenuItemAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		// Check marks are set by index into the sorted list after the adapter is attached, so the
		// indexes match the rows on screen.
		for (int i = 0; i < items.size(); i++) {
			if (enabled.contains(items.get(i).getId())) {
				listView.setItemChecked(i, true);
			}
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// NOT enabled flips a stored 1 to 0 and a 0 to 1; position indexes the adapter,
				// which after drags holds the on-screen order, so the matching id is updated.
				database.execSQL("UPDATE printhand_menu SET enabled = NOT enabled WHERE id = ?", new Object[] {adapter.getItem(position).getId()});
			}
		});
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MenuDatabaseHelper databaseHelper = new MenuDatabaseHelper(getActivity());
		database = databaseHelper.getWritableDatabase();

		loadMenuItems();
		
		listView.setDropListener(dropListener);
	}

	/**
	 * Maps a row id to the feature flag for that source; any id not listed gives false, so its row
	 * is hidden. requireContext throws if the fragment is not attached.
	 */
	private boolean isSourceEnabled(String source) {
		FeatureFlags features = ((App) requireContext().getApplicationContext()).getAppComponent();

		boolean enabled = false;

		switch (source) {
			case "clipboard":
				enabled = features.isSourceClipboard();
				break;
			case "dropbox":
				enabled = features.getIsSourceDropbox();
				break;
			case "contacts":
				enabled = features.isSourceContacts();
				break;
			case "box":
				enabled = features.getIsSourceBox();
				break;
			case "skydrive":
				enabled = features.isSourceOnedrive();
				break;
			case "facebook":
				enabled = features.isSourceFacebook();
				break;
			case "google_docs":
				enabled = features.isSourceDrive();
				break;
			case "files":
				enabled = features.getIsSourceFiles();
				break;
			case "evernote":
				enabled = features.getIsSourceEvernote();
				break;
			case "call_log":
				enabled = features.getHasCallLogSourceEnabled();
				break;
			case "scan":
				enabled = features.isScan();
				break;
			case "messages":
				enabled = features.getHasMessagingSupport();
				break;
			case "calendar":
				enabled = features.getIsSourceCalendar();
				break;
			case "gallery":
				enabled = features.isSourceImages();
				break;
			case "gmail":
				enabled = features.isSourceGmail();
				break;
			case "emails":
				enabled = features.getIsSourceMail();
				break;
			case "web_pages":
				enabled = features.getIsSourceWeb();
				break;
			default:
				enabled = false;
				break;
		}

		return enabled;
	}

	private int storedPosition(String id) {
		// Expects a row for the id; the first match's position is returned, and the cursor is
		// closed even if reading fails.
		Cursor cursor = database.query("printhand_menu", new String[] {"position"}, "id=?", new String[] {id}, null, null, null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Keeps the adapter, the check marks and the stored positions in step after a drag.
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
            if (from != to) {
            	MenuItem2 item = adapter.getItem(from);
            	// from and to index the filtered list, which leaves out hidden rows, so the stored
            	// positions are read from the table instead.
            	int fromPos = storedPosition(item.getId());
            	int toPos = storedPosition(adapter.getItem(to).getId());
            	adapter.removeItem(item);
            	adapter.insertItem(item, to);
            	// Check state belongs to list positions, not to items, so it has to be moved along
            	// with the row.
            	listView.moveCheckState(from, to);
            	
            	// shift the stored positions of the items between the old and the new place
            	String sign1 = from < to ? "-" : "+";
            	String sign2 = from < to ? " >= " : " <= ";
            	String sign3 = from < to ? " <= " : " >= ";
        		// Works on stored positions, hidden rows included. Moving 2 to 5 turns 3,4,5 into 2,3,4,
        		// and moving 5 to 2 turns 2,3,4 into 3,4,5. The moved row is shifted as well, to 1
        		// or 6.
        		database.execSQL("UPDATE printhand_menu SET position = position " + sign1 + " 1 WHERE position" + sign2 + fromPos + " AND position" + sign3 + toPos + ";");
        		ContentValues values = new ContentValues();
        		// Runs after the shift has also moved this row by one, so the row ends exactly at
        		// toPos.
        		values.put("position", toPos);
        		database.update("printhand_menu", values, "id=?", new String[] {item.getId()});
            }
		}
	};
	
}
