/*
 * Builds the print options dialog. It offers a copy count with plus and minus buttons, collate,
 * all-or-range radios with a page text field, an odd/even spinner, reverse order and pages per
 * sheet. newInstance stores the starting range and whether the range and copy controls are
 * enabled; disabled controls still show their values. On OK the values are read from the views and
 * passed to PrintPreviewActivity.printPagesWithOptions, along with a flag telling whether the
 * range text still equals the one passed in. Typing in or tapping the page field selects the range
 * radio. Choosing range moves focus to the field, and leaving it hides the soft keyboard.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.PrintPreviewActivity;

/**
 * Printing options dialog
 *
 */
public class DialogFragmentPages extends DialogFragment {
	
	/**
	 * An empty or null range starts on All pages. allowRange and allowCopies enable the matching
	 * controls.
	 */
	public static DialogFragmentPages newInstance(String range, boolean allowRange, boolean allowCopies) {
		DialogFragmentPages df = new DialogFragmentPages();
		Bundle args = new Bundle();
		args.putString("range", range);
		args.putBoolean("print_range_enabled", allowRange);
		args.putBoolean("copies_enabled", allowCopies);
		df.setArguments(args);
		return df;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = getActivity().getLayoutInflater();
		final View contentView = factory.inflate(R.layout.dialog_fragment_pages, null);
		String range = getArguments().getString("range");
		boolean allowRange = getArguments().getBoolean("print_range_enabled");
		boolean allowCopies = getArguments().getBoolean("copies_enabled");
		
		final EditText copiesView = (EditText)contentView.findViewById(R.id.print_copies);
		
		// With no key listener and no input type, the keyboard cannot edit the count, so it
		// changes only through the buttons.
		copiesView.setKeyListener(null);
		copiesView.setInputType(InputType.TYPE_NULL);
		
		Button buttonPlusView = (Button)contentView.findViewById(R.id.print_copies_plus);
		
		buttonPlusView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int count = Integer.parseInt(copiesView.getText().toString());
				// Caps the count at 10; a click at 10 writes the same value back.
				if (count < 10)	count++;
				copiesView.setText(String.valueOf(count));
			}
			
		});
		
		Button buttonMinusView = (Button)contentView.findViewById(R.id.print_copies_minus);
		
		buttonMinusView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int count = Integer.parseInt(copiesView.getText().toString());
				// The count never drops below 1.
				if (count > 1) count--;
				copiesView.setText(String.valueOf(count));
			}
			
		});
		
		final CheckBox collateView = (CheckBox)contentView.findViewById(R.id.collate);
		
		copiesView.setEnabled(allowCopies);
		buttonPlusView.setEnabled(allowCopies);
		buttonMinusView.setEnabled(allowCopies);
		collateView.setEnabled(allowCopies);
		
		final EditText pagesView = (EditText)contentView.findViewById(R.id.print_pages);
		pagesView.setText(range);
		// Any key in the page field selects the range radio. Returning false lets the key still
		// edit the text.
		pagesView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				((RadioButton)contentView.findViewById(R.id.print_range)).setChecked(true);
				return false;
			}
		});
		pagesView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((RadioButton)contentView.findViewById(R.id.print_range)).setChecked(true);
			}
		});
		
		final RadioButton radioAllView = (RadioButton)contentView.findViewById(R.id.print_all);
		final RadioButton radioRangeView = (RadioButton)contentView.findViewById(R.id.print_range);
		
		final Spinner spinnerView = (Spinner)contentView.findViewById(R.id.print_odd_even);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.print_odd_even, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerView.setAdapter(adapter);

        final CheckBox reverseOrderView = (CheckBox)contentView.findViewById(R.id.reverse_order);
		final RadioGroup pagesPerSheetView = (RadioGroup)contentView.findViewById(R.id.pages_per_sheet);
		
		// This listener is set before the initial check below, so starting with a range also
		// focuses the page field.
		radioRangeView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					pagesView.requestFocus();
					pagesView.requestFocusFromTouch();
				} else {
					// When range is unchecked, focus moves off the page field and the keyboard is
					// hidden. Errors from the input method service are only logged.
					contentView.requestFocus();
					try {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(contentView.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}
				}
				
			}
		});
		
		
		// An empty or null range starts on All; anything else starts on Range.
		if (TextUtils.isEmpty(range)) {
			radioAllView.setChecked(true);		
		} else {
			radioRangeView.setChecked(true);
		}
		
		// Disabling runs after the initial check, so a non-empty range stays selected even when
		// range printing is not allowed.
		radioRangeView.setEnabled(allowRange);

		pagesView.setEnabled(allowRange);
		pagesView.setFocusable(allowRange);
		pagesView.setFocusableInTouchMode(allowRange);
		
		AlertDialog d = new AlertDialog.Builder(getActivity())
		.setTitle(getResources().getString(R.string.print_options))
		.setView(contentView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
				PrintPreviewActivity ppa = (PrintPreviewActivity)getActivity();
				
				try {
					int copies = Integer.parseInt(copiesView.getText().toString());
					boolean collate = collateView.isChecked();
					boolean reverseOrder = reverseOrderView.isChecked();
					int pagesPerSheet;
					// Each button id maps to a sheet count. No checked button, or any other id,
					// gives 1.
					switch (pagesPerSheetView.getCheckedRadioButtonId()) {
					case R.id.pages_per_sheet_2: pagesPerSheet = 2; break;
					case R.id.pages_per_sheet_4: pagesPerSheet = 4; break;
					case R.id.pages_per_sheet_6: pagesPerSheet = 6; break;
					case R.id.pages_per_sheet_9: pagesPerSheet = 9; break;
					case R.id.pages_per_sheet_16: pagesPerSheet = 16; break;
					default: pagesPerSheet = 1;
					}
					// The texts must match exactly, so an added space counts as a change. A null
					// range makes this false.
					boolean rangeNotChanged = pagesView.getText().toString().equals(range);
					// If the fragment has no activity, nothing is printed. Any failure in this
					// block, such as an unparsable copy count, is logged.
					if (ppa != null)
						ppa.printPagesWithOptions(pagesView.getText().toString(), rangeNotChanged, spinnerView.getSelectedItemPosition(), copies, collate, reverseOrder, pagesPerSheet);
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.create();
		
		// Keeps the soft keyboard hidden when the dialog first shows.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		return d;
	}
	
}
