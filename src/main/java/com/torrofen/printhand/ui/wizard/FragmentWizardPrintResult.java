/*
 * Asks how the test print came out and routes the answer. A good page leads to finish, and the
 * install option leads to install_our. Choosing a driver manually pops the parent back stack to
 * the "test_print" entry. The manual-driver option is hidden when the step value is
 * NO_DRIVER_SELECTION, and the install option is hidden when the business flag is off.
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

public class FragmentWizardPrintResult extends FragmentWizard {

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_print_result);

		stepText.setText("#4.4");

		final RadioButton goodPage = (RadioButton) rootView.findViewById(R.id.good_page);
		final RadioButton installOur = (RadioButton) rootView.findViewById(R.id.install_our);
		final RadioButton driverManually = (RadioButton) rootView.findViewById(R.id.driver_manually);

		if ("NO_DRIVER_SELECTION".equals(getValue())) {
			driverManually.setVisibility(View.GONE);
		}
		
		// The bold label is applied before the business check, so it is set even when the button
		// ends up hidden.
		applyBoldLabel(installOur);
				
		if (!( ((App)requireContext().getApplicationContext())
				.getAppComponent().isBusinessEnabled() ) ) {
			installOur.setVisibility(View.GONE);
		}

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (goodPage.isChecked()) {
					activity.showStep("finish");
				} else if (installOur.isChecked()) {
					activity.showStep("install_our");
				} else if (driverManually.isChecked()) {
					// No step is shown here; the back stack pop alone decides which step becomes
					// visible.
					getParentFragmentManager().popBackStack("test_print", 1);
				} else {
					Toast.makeText(activity,
							R.string.please_choose_test_print_results,
							Toast.LENGTH_SHORT).show();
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

	private void applyBoldLabel(RadioButton button) {
		button.setText(NetworkUtils.highlightBetween(button.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
	}
	

}
