/*
 * Shows contact display options: a checkbox for showing only contacts with phones, and two
 * optional radio groups for sort order and display order built from string array resources. A
 * negative sort or display order passed to newInstance hides that group and its label, and the OK
 * handler then reports -1 for it. Otherwise each button's tag is its array index, and the tag of
 * the checked button is reported. The results go to FragmentDetailsContacts.applyOptions, found by
 * the parent id kept in the arguments.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import app.files.DisplayUtils;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentDetailsContacts;

/**
 * Dialog for choosing display options for contact list
 *
 */
public class DialogFragmentDisplayOptions extends DialogFragment {
	
	private View contentView;
	
	/**
	 * sortOrder and displayOrder are indexes into the sort_order and display_order arrays; -1
	 * hides that option. fragmentId must resolve to a FragmentDetailsContacts.
	 */
	public static DialogFragmentDisplayOptions newInstance(int fragmentId, boolean withPhones, int sortOrder, int displayOrder) {
		DialogFragmentDisplayOptions df = new DialogFragmentDisplayOptions();
		Bundle args = new Bundle();
		args.putInt("parent_id", fragmentId);
		args.putBoolean("with_phones", withPhones);
		args.putInt("sort_order", sortOrder);
		args.putInt("display_order", displayOrder);
		df.setArguments(args);
		return df;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BaseActivity activity = (BaseActivity)getActivity();
		
		LayoutInflater inflater = activity.getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_fragment_display_options, null);
		
		boolean withPhones = getArguments().getBoolean("with_phones");
		int sortOrder = getArguments().getInt("sort_order");
		int displayOrder = getArguments().getInt("display_order");
		
		final CheckBox cb = (CheckBox)contentView.findViewById(R.id.check_box_with_phones);
		cb.setText(R.string.only_contacts_with_phones);
		cb.setChecked(withPhones);
		
		// When this DisplayUtils device check holds, the checkbox and its label are hidden. The
		// checkbox keeps its initial state, so OK still passes on the withPhones value given to
		// newInstance.
		if (DisplayUtils.isKindleFire()) {
			contentView.findViewById(R.id.textview_with_phones).setVisibility(View.GONE);
			cb.setVisibility(View.GONE);
		}
		
		final RadioGroup sortOrderGroup = (RadioGroup)contentView.findViewById(R.id.radio_group_sort_order);
		// A negative value means the option does not apply, so the group stays empty and hidden.
		if (sortOrder < 0) {
			contentView.findViewById(R.id.textview_sort_order).setVisibility(View.GONE);
			sortOrderGroup.setVisibility(View.GONE);
		}
		else {
			String[] sortOptions = activity.getResources().getStringArray(R.array.sort_order);
			for (int i = 0; i < sortOptions.length; i++) {
				RadioButton rb = createRadioButton(activity);
				rb.setText(sortOptions[i]);
				rb.setTag(i);
				sortOrderGroup.addView(rb);
				// Each button is checked only if its index equals sortOrder. With three options, a
				// sortOrder of 1 checks only the second button.
				rb.setChecked(i == sortOrder);
			}
		}
		
		final RadioGroup displayOrderGroup = (RadioGroup)contentView.findViewById(R.id.radio_group_display_order);
		if (displayOrder < 0) {
			contentView.findViewById(R.id.textview_display_order).setVisibility(View.GONE);
			displayOrderGroup.setVisibility(View.GONE);
		}
		else {
			String[] displayOrderOptions = activity.getResources().getStringArray(R.array.display_order);
			for (int i = 0; i < displayOrderOptions.length; i++) {
				RadioButton rb = createRadioButton(activity);
				rb.setText(displayOrderOptions[i]);
				rb.setTag(i);
				displayOrderGroup.addView(rb);
				rb.setChecked(i == displayOrder);
			}	
		}
		
		return new AlertDialog.Builder(activity)
		.setTitle(getResources().getString(R.string.choose))
		.setView(contentView)
		.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						
						FragmentDetailsContacts fragment = (FragmentDetailsContacts)getParentFragmentManager().findFragmentById(getArguments().getInt("parent_id"));
						
						boolean withPhones = cb.isChecked();
						
						int sortOrder;
						// Whether the group was shown is decided from the original argument, not
						// from the view. This test must match the hiding test in onCreateDialog.
						if (getArguments().getInt("sort_order") >= 0) {
							int checkedSortOrderId = sortOrderGroup.getCheckedRadioButtonId();
							// The tag set when the button was created is the option index.
							sortOrder = (Integer)(((RadioButton)sortOrderGroup.findViewById(checkedSortOrderId)).getTag());
						}
						else {
							sortOrder = -1;
						}
						
						int displayOrder;
						if (getArguments().getInt("display_order") >= 0) {
							int checkedDisplayOrderId = displayOrderGroup.getCheckedRadioButtonId();
							displayOrder = (Integer)(((RadioButton)displayOrderGroup.findViewById(checkedDisplayOrderId)).getTag());
						}
						else {
							displayOrder = -1;
						}
						
						// Either order may be -1 here, meaning that option was hidden.
						fragment.applyOptions(withPhones, sortOrder, displayOrder);
						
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
