/*
 * Asks what kind of computer the printer is attached to. Mac or Linux leads to the wifi step and
 * Windows to the smb step. Feature flags decide which choices appear: Mac and Linux both follow
 * the network-printers flag, and Windows follows the shared-printing flag. If nothing is checked,
 * a toast asks for a computer type.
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

import app.attrs.FeatureFlags;

import app.files.NetworkUtils;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;

public class FragmentWizardComputer extends FragmentWizard {

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_computer);
		
		stepText.setText("#2.3");
		final RadioButton mac = (RadioButton) rootView.findViewById(R.id.mac);
		final RadioButton linux = (RadioButton) rootView.findViewById(R.id.linux);
		final RadioButton windows = (RadioButton) rootView.findViewById(R.id.windows);
		FeatureFlags appFeatures = ((App) requireContext().getApplicationContext()).getAppComponent();
		mac.setVisibility(appFeatures.isPrintersNetwork() ? View.VISIBLE : View.GONE);
		windows.setVisibility(appFeatures.getIsWindowsSharedPrintingEnabled() ? View.VISIBLE : View.GONE);
		linux.setVisibility(appFeatures.isPrintersNetwork() ? View.VISIBLE : View.GONE);

		// Bold marking is applied to all three labels, including any the flags just hid.
		applyBoldLabel(mac);
		applyBoldLabel(linux);
		applyBoldLabel(windows);
				
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mac and Linux lead to the same step. A hidden button stays unchecked, so it
				// falls through to the toast branch.
				if (mac.isChecked() || linux.isChecked()) {
					activity.showStep("wifi");
				} else if (windows.isChecked()) {
					activity.showStep("smb");
				} else {
					Toast.makeText(activity, R.string.please_choose_computer_type, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		return rootView;
	}

	/**
	 * Runs the label through NetworkUtils.highlightBetween with the "[b]" marker and a bold
	 * StyleSpan. The result is stored as SPANNABLE so the span survives in the view.
	 */
	private void applyBoldLabel(RadioButton button) {
		button.setText(NetworkUtils.highlightBetween(button.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
	}
	
}
