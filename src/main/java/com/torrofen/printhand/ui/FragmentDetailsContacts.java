/*
 * Lists the device's contacts with checkboxes and sends the ids of the checked ones to
 * ActivityPreviewContacts for printing. onCreateView builds the list and adapter, and
 * onActivityCreated asks for READ_CONTACTS. Once access is granted, loadPreferences reads the
 * saved options, builds the selection and sort clause and calls requery, and ContactsQueryHandler
 * swaps the async result into the adapter. applyOptions takes new option values from the display
 * options flow, saves them and runs the query again. updateMarkedState refreshes the "marked of"
 * counter and the mark-all button after each change.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.files.ContactsHelper;
import util.PermissionUtils;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentDisplayOptions;
import com.torrofen.printhand.ui.widget.ContactsAdapter;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

public class FragmentDetailsContacts extends FragmentDetails {

	/**
	 * Matched in onRequestPermissionsResult so that only the result of this fragment's own
	 * contacts request is handled.
	 */
	private static final int PERMISSION_REQUEST_CODE = 34556;

	public static ExecutorService executor;

	boolean dualPane;

	private ContactsAdapter adapter;
	private ContactsQueryHandler queryHandler;
	private ListView listView;

	/**
	 * Stays on the visible-group filter until the with-phones option switches it to the
	 * phone-number selection.
	 */
	private String selection = ContactsHelper.visibleGroupSelection;
	/**
	 * Null leaves the order to the provider; it is set only when sortOrder is 0 or 1.
	 */
	private String sortClause = null;
	private boolean withPhones;
	/**
	 * Both orders are 0 or 1 when chosen, and default to -1 in loadPreferences when the matching
	 * column is not reported by ContactsHelper.
	 */
	private int sortOrder;
	private int displayOrder;
	private boolean sortOrderSupported;
	private boolean displayOrderSupported;

	private View rootView;

	TextView markedText;
	ImageButton markAllButton;

	/**
	 * Saved list state is held here until the first query result arrives, because the adapter has
	 * no rows before that.
	 */
	private boolean restoreFocus;
	private Parcelable listState = null;

	/**
	 * Main UI construction
	 **/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container, no view is built and the rest of the setup is skipped.
		if (container == null) {
			return null;
		}

		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("liststate");
			restoreFocus = savedInstanceState.getBoolean("focused");
		}

		dualPane = isTablet();

		rootView = inflater.inflate(R.layout.fragment_details_contacts,
				container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		rootView.findViewById(
				R.id.contacts_toolbar_button_display_options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDisplayOptions();
			}
		});
		markedText = (TextView) rootView.findViewById(R.id.text_marked);
		markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		adapter = new ContactsAdapter(this, listView);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		listView.setOnItemClickListener(new ContactsItemClickListener());
		// The list state is saved by hand in onSaveInstanceState and applied in onQueryComplete,
		// so automatic restore, which would hit an empty adapter, is turned off.
		listView.setSaveEnabled(false);

		// Built here because the handler needs the activity's ContentResolver, which is only there
		// once the fragment is attached.
		queryHandler = new ContactsQueryHandler(this);
		setupPrintButton(getResources().getConfiguration().orientation);

		return rootView;
	}

	private void updateMarkedState() {
		try {
			if (markedText != null) {
				// The array keeps entries for positions that were unchecked, so values are counted
				// rather than taking its size.
				SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
				int checked = 0;
				for (int i = 0; i < checkedItems.size(); i++) {
					if (checkedItems.valueAt(i)) {
						checked++;
					}
				}
				int count = listView.getCount();

				markedText.setText(String.format(getResources().getString(R.string.marked__of_), checked, count));
				// With no rows, checked equals count (0 == 0), so the deselect listener is set,
				// but the icon still shows not-ok because count is 0.
				markAllButton.setOnClickListener(checked == count ? deselectAllListener : selectAllListener);
				markAllButton.setImageResource(count != 0 && checked == count ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
			}
		} catch (Exception e) {
			AnalyticsTracker.logError(e);
		}
	}

	private void setupPrintButton(int orientation) {
		// Any orientation other than landscape, including undefined, is treated as portrait.
		boolean portrait = (orientation != Configuration.ORIENTATION_LANDSCAPE);
		View button;
		// A single-pane portrait layout uses the second button inside the print toolbar; every
		// other layout hides that toolbar and uses the main button.
		if (!dualPane && portrait) {
			button = rootView.findViewById(R.id.button_print_2);
			rootView.findViewById(R.id.toolbar_print).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.button_print).setVisibility(View.GONE);
		} else {
			button = rootView.findViewById(R.id.button_print);
			rootView.findViewById(R.id.toolbar_print).setVisibility(View.GONE);
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseActivity activity = (BaseActivity)getActivity();
				activity.showProgress(getResources().getString(R.string.processing));
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				// Sized to every recorded position, checked or not; the copy below trims it.
				int[] data = new int[checked.size()];
				int selected = 0;
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i)) {
						Cursor cursor = adapter.getCursor();
						cursor.moveToPosition(checked.keyAt(i));
						// Column 0 of both projections is read as the contact id and parsed as an
						// int, so "17" becomes 17; a non-numeric value would throw
						// NumberFormatException.
						String id = cursor.getString(0);
						data[selected++] = Integer.valueOf(id);
					}
				}
				// unchecked positions stay in the array, so keep only the checked ones
				data = Arrays.copyOf(data, selected);
				activity.hideProgress();

				if (data.length > 0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ActivityPreviewContacts.class);
					intent.putExtra("type", getType2());
					intent.putExtra("data", data);
					// Only displayOrder 1 sends true; both 0 and the unsupported -1 send false.
					intent.putExtra("display_order", (displayOrder == 1) ? true
							: false);

					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), R.string.nothing_selected,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// An empty grantResults means the request was interrupted, so that case is treated as
			// a refusal.
			if (grantResults.length > 0 && PermissionUtils.hasPermissions(requireContext(), permissions)) {
				loadPreferences();
			} else {
				showPermissionRequired(permissions, R.string.contacts_access_required_to_print_contacts);
			}
		}
	}

	/**
	 * Save current list state.
	 **/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateView and applied once the next cursor loads.
		outState.putParcelable("liststate", listView.onSaveInstanceState());
		outState.putBoolean("focused", listView.hasFocus());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The dual-pane layout places the print button the same way in every orientation, so only
		// single-pane layouts are rebuilt.
		if (!dualPane) {
			setupPrintButton(newConfig.orientation);
		}
	}

	public void applyOptions(boolean withPhones, int sortOrder,
			int displayOrder) {
		// Returns without changes when nothing differs, which keeps the current checks and avoids
		// a query.
		if (this.withPhones != withPhones || this.sortOrder != sortOrder
				|| this.displayOrder != displayOrder) {

			this.withPhones = withPhones;
			this.sortOrder = sortOrder;
			this.displayOrder = displayOrder;

			SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("with_phones", withPhones);
			editor.putInt("sort_order", sortOrder);
			editor.putInt("display_order", displayOrder);
			// commit writes synchronously, so loadPreferences reads these values on the next
			// start.
			editor.commit();

			if (withPhones) {
				selection = ContactsHelper.phoneNumberSelection;
			} else {
				selection = ContactsHelper.visibleGroupSelection;
			}

			// A sortOrder of -1 leaves sortClause as it was.
			if (sortOrder == 0)
				sortClause = ContactsHelper.sortKeyColumn;
			else if (sortOrder == 1)
				sortClause = ContactsHelper.sortKeyAltColumn;

			// Checks are stored by row position, and the new query can reorder or filter rows, so
			// every check is cleared first.
			if (listView != null) {
				for (int position = 0; position < listView.getCount(); position++) {
					listView.setItemChecked(position, false);
				}
			}

			requery();
			updateMarkedState();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without the permission nothing is queried here; loading then starts from
		// onRequestPermissionsResult.
		if (PermissionUtils.hasPermission(requireContext(), Manifest.permission.READ_CONTACTS)) {
			loadPreferences();
		} else {
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, PERMISSION_REQUEST_CODE);
		}
	}

	private void loadPreferences() {
		// The two support flags set the stored defaults: -1 when the column is not reported, else
		// 0.
		sortOrderSupported = ContactsHelper.hasContact(getActivity(), ContactsHelper.sortKeyColumn);
		displayOrderSupported = ContactsHelper.hasContact(getActivity(), ContactsHelper.displayNameAltColumn);

		SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		this.withPhones = prefs.getBoolean("with_phones", false);
		this.sortOrder = prefs.getInt("sort_order", sortOrderSupported ? 0 : -1);
		this.displayOrder = prefs.getInt("display_order", displayOrderSupported ? 0 : -1);

		// Only switches to the phone filter; when withPhones is false, selection keeps its current
		// value.
		if (withPhones) {
			selection = ContactsHelper.phoneNumberSelection;
		}

		if (sortOrder == 0)
			sortClause = ContactsHelper.sortKeyColumn;
		else if (sortOrder == 1)
			sortClause = ContactsHelper.sortKeyAltColumn;

		// Clears the adapter's cached photos and loaded count before the fresh query replaces its
		// rows.
		if (adapter.photoCache != null) {
			adapter.photoCache.clear();
		}
		adapter.loadedCount = 0;
		requery();
	}

	private class ContactsItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
			if (listView != null) {
				// In multiple-choice mode the ListView toggles the clicked row before calling this
				// listener, so the counter already sees the new state.
				updateMarkedState();
				listView.setItemChecked(pos, listView.isItemChecked(pos));
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void showDisplayOptions() {
		DialogFragmentDisplayOptions dialog = DialogFragmentDisplayOptions.newInstance(
				getId(), withPhones, sortOrder,
				displayOrder);
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	public void requery() {
		// The loading flag is cleared in onQueryComplete when the cursor arrives.
		adapter.setLoading(true);

		// Cancel any pending queries
		queryHandler.cancelOperation(ContactsQueryHandler.QUERY_TOKEN);

		// The alternate-name projection is used only when the alternate display-name column was
		// reported.
		String[] projection = displayOrderSupported ? ContactsHelper.projectionWithAlt
				: ContactsHelper.basicProjection;
		Uri uri = ContactsHelper.contactsUri;

		// Kick off the new query
		queryHandler.startQuery(ContactsQueryHandler.QUERY_TOKEN, null, uri,
				projection, selection, null, sortClause);
	}

	/**
	 * Static and holding only a weak reference, so a pending query does not keep a destroyed
	 * fragment in memory.
	 */
	private static class ContactsQueryHandler extends AsyncQueryHandler {
		/**
		 * The token for the query.
		 */
		public static final int QUERY_TOKEN = 42;

		protected final WeakReference<FragmentDetailsContacts> contactsRef;

		public ContactsQueryHandler(FragmentDetailsContacts contacts) {
			super(contacts.getActivity().getContentResolver());
			this.contactsRef = new WeakReference<FragmentDetailsContacts>(
					contacts);
		}

		/**
		 * updates the adapter with the new cursor
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			FragmentDetailsContacts contacts = contactsRef.get();

			// If the fragment has been collected, the cursor is closed here because nothing else
			// will close it.
			if (contacts == null) {
				cursor.close();
				return;
			}

			if (contacts.isRemoving()) {
				cursor.close();
			} else {
				contacts.adapter.setLoading(false);
				// swapCursor hands back the previous cursor, which is closed unless it is the same
				// object.
				Cursor oldCursor = contacts.adapter.swapCursor(cursor);
				if (oldCursor != null && oldCursor != cursor) {
					oldCursor.close();
				}
				// Saved state is applied once, to the first loaded cursor, then cleared so later
				// requeries keep the current scroll.
				if (contacts.listState != null) {
					contacts.listView.onRestoreInstanceState(contacts.listState);
					if (contacts.restoreFocus) {
						contacts.listView.requestFocus();
					}
					contacts.restoreFocus = false;
					contacts.listState = null;
				}
				contacts.updateMarkedState();
			}

			// The list is hidden whenever the adapter has no rows, including after a removed
			// fragment's cursor was closed.
			contacts.listView
					.setVisibility(contacts.adapter.isEmpty() ? View.GONE
							: View.VISIBLE);
		}
	}

	/**
	 * Checks each row in turn and then refreshes the counter, which swaps the button to
	 * deselect-all.
	 */
	private View.OnClickListener selectAllListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listView != null) {
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, true);
				}
				updateMarkedState();
			}
		}
	};

	private View.OnClickListener deselectAllListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listView != null) {
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, false);
				}
				updateMarkedState();
			}
		}
	};

	/**
	 * Lets other classes read the current display option (0, 1, or -1 when unsupported).
	 */
	public int getDisplayOrder() {
		return displayOrder;
	}

	public int getSortOrder() {
		return sortOrder;
	}

}
