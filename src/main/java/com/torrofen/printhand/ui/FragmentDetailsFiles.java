/*
 * Shows a files screen with a toolbar for choosing a storage volume, a file-type filter and a
 * search text, and hosts a child explorer fragment in the files_list container that lists the
 * result. The chosen device, path, filter index and text live in static fields, so they are shared
 * across instances and outlive this fragment. Each choice (device button, filter button, chooser
 * dialog or search) funnels into selectDeviceAndFilter, which updates those statics, refreshes
 * checked buttons and captions, and replaces the explorer. onActivityCreated must run first, since
 * it sets activity, the device list and the search views the other handlers use; onResume and a
 * media broadcast receiver rebuild the device buttons when volumes change.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.files.NetworkUtils;
import util.PermissionUtils;
import app.files.StorageDevice;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentDeviceAndFilter;
import com.torrofen.printhand.ui.widget.DashboardButton;

import java.util.ArrayList;

public class FragmentDetailsFiles extends FragmentDetails {

	/**
	 * Static, so the choice survives recreation; onActivityCreated resets it to the first volume
	 * when no listed volume has the same label.
	 */
	static public StorageDevice selectedDevice;
	static public String selectedPath;
	/**
	 * Indexes filterNames and matches the filter buttons' tags; index 0 counts as no filter in
	 * getFilterLevel.
	 */
	static public int filterIndex = 0;
	static public String filterText = "";
	/**
	 * Filled from NetworkUtils.getStorageVolumes; every place that reads devices.get(0) needs at
	 * least one volume here.
	 */
	static public ArrayList<StorageDevice> devices;
	
	View rootView;
	/**
	 * From isTablet(); when true the device and filter buttons open separate lists, otherwise the
	 * device button opens one combined dialog and the filter button is hidden.
	 */
	boolean twoPane;
	/**
	 * True in landscape, and picks which toolbar copy (the _v or _h views) is shown and wired.
	 */
	boolean verticalToolbar;
	BaseActivity activity;
	ArrayList<DashboardButton> deviceButtons;
	ArrayList<DashboardButton> filterButtons;
	EditText searchEdit;
	View searchButton;
	FragmentExplorer explorer;
	private String[] filterNames;
	private MediaMountReceiver mediaReceiver;

	/**
	 * Level 1 means a non-zero filter or a non-empty search text is active, else 0; e.g. index 0
	 * with "" gives 0, index 0 with "pdf" gives 1. The level sets caption visibility and is passed
	 * to FragmentExplorer.newInstance.
	 */
	private int getFilterLevel() {
		int level;
		if (filterIndex != 0) {
			level = 1;
		} else if (FragmentDetailsFiles.filterText.length() == 0) {
			level = 0;
		} else {
			level = 1;
		}
		return level;
	}
	
	/**
	 * Rebuilds the device buttons from scratch, removing old views first so a repeat call after a
	 * mount event does not duplicate them; checked state is then set by comparing labels with
	 * selectedDevice, which must be non-null here.
	 */
	private void populateDevices() {
		LinearLayout.LayoutParams devParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		devParams.setMargins(10, 4, 10, 4);
		devices = NetworkUtils.getStorageVolumes(activity);
		View.OnClickListener onDevSel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Buttons are matched to devices by label text; with no break, every device
				// carrying that label is passed in order, so the last one ends up selected, with
				// filter reset to 0 and text to "".
				String text = ((DashboardButton)v).getText();
				int i = 0, count = devices.size();
				for (;i < count; i++) {
					StorageDevice device = devices.get(i);
					if (device.label.equals(text)) {
						selectDeviceAndFilter(device, device.getPath(), 0, "");
					}
				}
			}
		};
		
		LinearLayout devicesHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_devices_holder);
		devicesHolder.removeAllViews();
		deviceButtons.clear();
		for (StorageDevice dev : devices) {
			LinearLayout devButton = new DashboardButton(activity, 0, dev.label, "files_device");
			devButton.setLayoutParams(devParams);
			devicesHolder.addView(devButton);
			deviceButtons.add((DashboardButton) devButton);
			devButton.setOnClickListener(onDevSel);
		}
		for (DashboardButton devButton : deviceButtons) {
			devButton.setChecked(devButton.getText().equals(selectedDevice.label));
		}
	}
	
	/**
	 * Runs at creation and on each orientation change, re-fetching the search views from the
	 * visible toolbar copy so searchEdit and searchButton always point at the one shown, and
	 * restoring its text from filterText.
	 */
	private void setupToolbar(int orientation) {
		verticalToolbar = orientation == Configuration.ORIENTATION_LANDSCAPE;
		View tbV = rootView.findViewById(R.id.files_toolbar_v);
		View tbH = rootView.findViewById(R.id.files_toolbar_h);
		if (verticalToolbar) {
			tbV.setVisibility(View.VISIBLE);
			tbH.setVisibility(View.GONE);
		} else {
			tbV.setVisibility(View.GONE);
			tbH.setVisibility(View.VISIBLE);
		}

		searchButton = rootView.findViewById(verticalToolbar ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);

		searchEdit = (EditText) rootView.findViewById(verticalToolbar ? R.id.item_search_text_v : R.id.item_search_text_h);
		searchEdit.setText(filterText);
		searchEdit.setOnEditorActionListener( searchEditorActionListener );
		searchEdit.setOnKeyListener(searchKeyListener);
		// Focus moves to a placeholder view so the search field does not hold focus when the
		// toolbar appears.
		searchEdit.clearFocus();
		rootView.findViewById(R.id.tmp_focus).requestFocus();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nowhere to attach the view, so all setup below is skipped.
		if (container == null) {
			return null;
		}

		twoPane = isTablet();

		rootView = inflater.inflate(R.layout.fragment_details_files, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		View btnDevice = rootView.findViewById(R.id.files_toolbar_button_device);
		View btnFilter = rootView.findViewById(R.id.files_toolbar_button_filter);
		btnDevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (twoPane) {
					showDeviceChooser();
				} else {
					showFilterDialog();
				}
			}
		});
		if (twoPane) {
			btnFilter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFilterChooser();
				}
			});
		} else {
			btnFilter.setVisibility(View.GONE);
		}
		deviceButtons = new ArrayList<DashboardButton>();
		filterButtons = new ArrayList<DashboardButton>();

		LinearLayout.LayoutParams devParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		devParams.setMargins(10, 4, 10, 4);

		// Each filter button's tag is its index in filterNames; null device, path and text leave
		// those settings unchanged.
		View.OnClickListener onFilterSel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDeviceAndFilter(null, null, (Integer) v.getTag(), null);
			}
		};
		filterNames = getResources().getStringArray(R.array.file_filters);
		LinearLayout filtersHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
		for (int i = 0; i < filterNames.length; i++) {
			LinearLayout filButton = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device");
			filButton.setLayoutParams(devParams);
			filtersHolder.addView(filButton);
			filterButtons.add((DashboardButton) filButton);
			filButton.setTag(i);
			
			filButton.setOnClickListener(onFilterSel);

		}

		// Back goes up one folder while a device explorer is below its root; returning false
		// otherwise lets the key reach default handling.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (explorer instanceof FragmentExplorerDevice) {
						FragmentExplorerDevice fed = (FragmentExplorerDevice) explorer;
						if (!fed.isAtRoot()) {
							return fed.navigateUp();
						}
					}
				}
				return false;
			}
		});

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with registerMediaReceiver in onResume, so the receiver only listens while the
		// fragment is resumed.
		activity.unregisterReceiver(mediaReceiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 34556: storage permission request issued from t0
		if (requestCode == 34556) {
			// On grant the first volume is shown; otherwise the requested permissions and a
			// message go to showPermissionRequired.
			if (grantResults.length > 0 && PermissionUtils.hasPermissions(requireContext(), permissions)) {
				showFirstDevice();
			} else {
				showPermissionRequired(permissions, R.string.storage_access_required_to_print_files);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		populateDevices();
		// If the selected volume vanished while paused, fall back to the first; -1 and null keep
		// the current filter and text.
		if (devices.contains(selectedDevice) == false) {
			selectDeviceAndFilter(devices.get(0), devices.get(0).getPath(), -1, null);
		}

		registerMediaReceiver();
	}
	
	private void registerMediaReceiver() {
		IntentFilter filter = new IntentFilter();
		// Media mount and eject broadcasts carry a file: data URI, so without this scheme the
		// filter would not match them.
		filter.addDataScheme("file");
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);

		mediaReceiver = new MediaMountReceiver();

		activity.registerReceiver(mediaReceiver, filter);
	}

	@Override
	public void clear() {
		// The current explorer is told to stop scanning before it is removed, without a transition
		// animation.
		Fragment previousExplorer = getChildFragmentManager().findFragmentById(R.id.files_list);
		if (previousExplorer != null) {
			((FragmentExplorer) previousExplorer).stopScanning();
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			trans.setTransition(FragmentTransaction.TRANSIT_NONE);
			trans.remove(previousExplorer);
			trans.commit();
		}
	}
	
	public class MediaMountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			populateDevices();
			// Only an eject can drop the selected volume; on mount the buttons are rebuilt but the
			// selection is kept.
			if (Intent.ACTION_MEDIA_EJECT.equals(action) && !devices.contains(selectedDevice)) {
				selectDeviceAndFilter(devices.get(0), devices.get(0).getPath(), -1, null);
			}
		}
		
	}
	
	/**
	 * Always switches to the first volume and its path, keeping filter and text.
	 */
	void showFirstDevice() {
		populateDevices();
		selectDeviceAndFilter(devices.get(0), devices.get(0).getPath(), -1, null);		
	}

	/**
	 * Null arguments and a negative index mean keep the current value; e.g. (null, null, 2, null)
	 * changes only the filter to index 2. After updating the statics it syncs the search field,
	 * labels, checked buttons and captions, then replaces the explorer, which receives only the
	 * filter level and reads the rest from the statics.
	 */
	public void selectDeviceAndFilter(StorageDevice newDevice, String newPath, int selectedFilterIndex, String newText) {

		// Returns with nothing changed when the activity is unset or finishing, or when isAdded() is
		// false.
		if (activity == null || activity.isFinishing() || !isAdded()) {
			return;
		}

		if (newDevice != null) {
			selectedDevice = newDevice;
		}
		if (newPath != null) {
			selectedPath = newPath;
		}
		if (selectedFilterIndex >= 0) {
			filterIndex = selectedFilterIndex;
		}
		if (newText != null) {
			filterText = newText;
		}
		searchEdit.setText(FragmentDetailsFiles.filterText);

		String name = selectedDevice.label;
		
		((TextView) rootView.findViewById(R.id.files_toolbar_button_device).findViewById(R.id.files_toolbar_button_device_text)).setText(name);
		for (DashboardButton devButton : deviceButtons) {
			devButton.setChecked(devButton.getText().equals(name));
		}

		// When the separate filter button is hidden (phone layout), the filter name goes into the
		// device button, which then holds the files_toolbar_button_filter_text view.
		View twoPaneFilter = rootView.findViewById(R.id.files_toolbar_button_filter);
		if (twoPaneFilter == null || twoPaneFilter.getVisibility() != View.VISIBLE) {
			twoPaneFilter = rootView.findViewById(R.id.files_toolbar_button_device);
		}
		((TextView) twoPaneFilter.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[filterIndex]);
		for (DashboardButton devButton : filterButtons) {
			devButton.setChecked(((Integer) devButton.getTag()) == filterIndex);
		}
		int filterLevel = getFilterLevel();
		updateCaptions(filterLevel);

		// The old explorer stops scanning before it is replaced by a new one with a fade.
		FragmentExplorer previousExplorer = (FragmentExplorer) getChildFragmentManager().findFragmentById(R.id.files_list);
		if (previousExplorer != null) {
			previousExplorer.stopScanning();
		}
		explorer = FragmentExplorer.newInstance(filterLevel);
		
		FragmentTransaction trans = getChildFragmentManager().beginTransaction();
		trans.replace(R.id.files_list, explorer);
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		trans.commit();
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupToolbar(newConfig.orientation);
	}

	public void showFilterDialog() {
		// The dialog gets this fragment's id with the current device label and filter index.
		DialogFragmentDeviceAndFilter.newInstance(getId(), selectedDevice.label, filterIndex).show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Dialog item positions equal indices into devices, so which maps straight to a device;
	 * picking one resets filter to 0 and text to "".
	 */
	public void showDeviceChooser() {
		int deviceCount = devices.size();
		String[] choices = new String[deviceCount];
		for (int i = 0; i < deviceCount; i++) {
			choices[i] = devices.get(i).label;
		}
		AlertDialog.Builder devDialog = new AlertDialog.Builder(activity);
		devDialog.setTitle(getResources().getString(R.string.choose_device));
		devDialog.setItems(choices, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				StorageDevice device = devices.get(which);
				selectDeviceAndFilter(device, device.getPath(), 0, "");
			}
		}).show();
	}
	
	public void showFilterChooser() {
		AlertDialog.Builder filtDialog = new AlertDialog.Builder(activity);
		filtDialog.setTitle(R.string.choose_filter);
		filtDialog.setItems(filterNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectDeviceAndFilter(null, null, which, null);
			}
		}).show();
	}
	
	/**
	 * The device caption always shows; the filter and text captions appear only at level 1.
	 */
	private void updateCaptions(int level) {

		TextView devCapTV = (TextView) rootView.findViewById(R.id.files_caption_device);
		devCapTV.setText(selectedDevice.label);
		TextView txtCapTV = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		txtCapTV.setText(filterText);
		TextView filCapTV = (TextView) rootView.findViewById(R.id.files_caption_filter);
		filCapTV.setText(filterNames[filterIndex]);
		if (level == 1) {
			filCapTV.setVisibility(View.VISIBLE);
			txtCapTV.setVisibility(View.VISIBLE);
		} else {
			filCapTV.setVisibility(View.GONE);
			txtCapTV.setVisibility(View.GONE);
		}
	}

	/**
	 * Enter is consumed on both down and up but the search runs only on up, so one press gives one
	 * search.
	 */
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode != KeyEvent.KEYCODE_ENTER) {
				return false;
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				searchButton.performClick();
			}
			return true;
		}
	};
	
	private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			return false;
		}
	};

	/**
	 * Hides the soft keyboard from the focused view, then applies the typed text as the new
	 * filter, keeping device, path and filter index; a failure while hiding the keyboard is logged
	 * and the search still runs.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				View focusedView = getView().findFocus();
				if (focusedView != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			selectDeviceAndFilter(null, null, -1, searchEdit.getText().toString());
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (BaseActivity) getActivity();
		// The stored device is kept only if some current volume has the same label; otherwise
		// selection falls back to the first volume and its path before the toolbar needs it.
		devices = NetworkUtils.getStorageVolumes(activity);
		boolean selectedDeviceFound = false;
		if (selectedDevice != null) {
			for (StorageDevice device : devices) {
				if (device.hasSameLabel(selectedDevice)) {
					selectedDeviceFound = true;
				}
			}
		}
		if (selectedDevice == null || !selectedDeviceFound) {
			selectedDevice = devices.get(0);
			selectedPath = devices.get(0).getPath();
		}

		setupToolbar(getResources().getConfiguration().orientation);

		// Only on a fresh start is the explorer built here; on restore the existing child explorer
		// is left in place.
		if (savedInstanceState == null) {
			selectDeviceAndFilter(null, null, -1, null);
		}
		
		// Without read access the result comes back to onRequestPermissionsResult under the same
		// request code, which shows the first device or the required-permission message.
		if (PermissionUtils.hasPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
			showFirstDevice();
		} else {
			requestPermissions(new String [] { Manifest.permission.READ_EXTERNAL_STORAGE }, 34556 );
		}
	}
}
