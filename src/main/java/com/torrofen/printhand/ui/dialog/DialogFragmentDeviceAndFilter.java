/*
 * Builds a choice dialog with two radio groups. One lists the storage volumes returned by
 * NetworkUtils and the other lists the file filters from a string array resource. newInstance
 * packs the owner fragment's id, the current device label and the filter index into the arguments,
 * and onCreateDialog reads them to pre-check the matching buttons. Each button's tag holds its
 * list index, so the OK handler maps the checked buttons back to a StorageDevice and a filter
 * index and hands both to the FragmentDetailsFiles found by that id.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import app.files.StorageDevice;
import app.files.NetworkUtils;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentDetailsFiles;

import java.util.ArrayList;

/**
 * Dialog for choosing device and filter for file list
 *
 */
public class DialogFragmentDeviceAndFilter extends DialogFragment {

	/**
	 * Inflated layout created in onCreateDialog; both radio groups are looked up inside it.
	 */
	private View contentView;
	
	/**
	 * The id must belong to a FragmentDetailsFiles in the parent fragment manager, because the OK
	 * handler casts the found fragment to that type. The string stored as "device" is compared
	 * with each StorageDevice label, so it must be a label for a button to start checked.
	 */
	public static DialogFragmentDeviceAndFilter newInstance(int fragmentId, String devicePath, int filter) {
		DialogFragmentDeviceAndFilter df = new DialogFragmentDeviceAndFilter();
		Bundle args = new Bundle();
		args.putInt("parent_id", fragmentId);
		args.putString("device", devicePath);
		args.putInt("filter", filter);
		df.setArguments(args);
		return df;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseActivity activity = (BaseActivity)getActivity();
		
		LayoutInflater inflater = activity.getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_fragment_device_and_filter, null);
		
		String currentDevice = getArguments().getString("device");
		int currentFilter = getArguments().getInt("filter");
		
		final ArrayList<StorageDevice> devices = NetworkUtils.getStorageVolumes(activity);
		
		final RadioGroup deviceGroup = (RadioGroup)contentView.findViewById(R.id.radio_group_devices);
		// The tag is the index into devices, which the OK handler uses to look up the chosen
		// device, so buttons follow the list order.
		for (int i = 0, size = devices.size(); i < size; i++) {
			RadioButton rb = createRadioButton(activity);
			String device = ((StorageDevice)devices.get(i)).label;
			rb.setText(device);
			rb.setTag(i);
			deviceGroup.addView(rb);
			// Only a label equal to the stored string is checked. If none match, no device is
			// checked and OK just closes the dialog.
			if (currentDevice.equals(device)) {
				rb.setChecked(true);
			}
		}
		
		String[] filters = activity.getResources().getStringArray(R.array.file_filters);
		
		final RadioGroup filterGroup = (RadioGroup)contentView.findViewById(R.id.radio_group_filters);
		for (int i = 0, size = filters.length; i < size; i++) {
			RadioButton rb = createRadioButton(activity);
			rb.setText(filters[i]);
			rb.setTag(i);
			filterGroup.addView(rb);
			// A filter index outside the array range leaves no filter button checked.
			if (i == currentFilter) {
				rb.setChecked(true);
			}
		}
		
		return new AlertDialog.Builder(activity)
		.setTitle(getResources().getString(R.string.choose))
		.setView(contentView)
		.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						
						int checkedDeviceId = deviceGroup.getCheckedRadioButtonId();
						// getCheckedRadioButtonId returns -1 when nothing is checked; OK then
						// closes the dialog and changes nothing.
						if (checkedDeviceId < 0) {
							dialog.cancel();
							return;
						}
						
						int deviceIndex = (Integer)((RadioButton)deviceGroup.findViewById(checkedDeviceId)).getTag();
						StorageDevice device = devices.get(deviceIndex);
						
						int checkedFilterId = filterGroup.getCheckedRadioButtonId();
						if (checkedFilterId < 0) {
							dialog.cancel();
							return;
						}
						
						int filter = (Integer)((RadioButton)filterGroup.findViewById(checkedFilterId)).getTag();
						
						// The owner fragment is looked up by parent_id at click time. It receives
						// the device, its path, the filter index and null.
						FragmentDetailsFiles fragment = (FragmentDetailsFiles)getParentFragmentManager().findFragmentById(getArguments().getInt("parent_id"));
						fragment.selectDeviceAndFilter(device, device.getPath(), filter, null);
						
						dialog.cancel();
					}
				})
		.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.cancel();
					}
				})
		.create();
	}

	private RadioButton createRadioButton(BaseActivity a) {
		return new RadioButton(a, null);
	}
}
