/*
 * Asks where a remote printer is located. The only routed choice is business, which is visible
 * only when the business feature flag is on, and Next shows the business step when it is checked.
 * Views are wired in onActivityCreated, after onCreateView has inflated rootView.
 */
package com.torrofen.printhand.ui.wizard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.files.NetworkUtils;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;

public class FragmentWizardRemote extends FragmentWizard {
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_remote);

		stepText.setText("#2.5");

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		final RadioButton business = (RadioButton) rootView.findViewById(R.id.business);
		business.setVisibility(((App)requireContext().getApplicationContext()).getAppComponent().isBusinessEnabled() ? View.VISIBLE : View.GONE);
		
		applyBoldLabel(business);
				
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the business option leads anywhere, and any other state shows the toast. A
				// hidden button stays unchecked, so with the flag off Next only shows the toast.
				if (business.isChecked()) {
					activity.showStep("business");
				} else {
					Toast.makeText(activity, R.string.please_choose_printer_location, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Runs the label through NetworkUtils.highlightBetween with the "[b]" marker and a bold
	 * StyleSpan. The result is stored as SPANNABLE so the span survives in the view.
	 */
	private void applyBoldLabel(RadioButton button) {
		button.setText(NetworkUtils.highlightBetween(button.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
	}
	
}
