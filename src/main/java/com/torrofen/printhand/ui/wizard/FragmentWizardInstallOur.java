/*
 * Shows a recommendation text filled with the download-site string. On Next, it restarts the
 * wizard at the connection step with value "WIFI" and goes straight on to the wifi step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;

public class FragmentWizardInstallOur extends FragmentWizard {

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_install_our);

		TextView wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		wizardText.setText( getString(R.string.install_our_software_recommend_text, getString(R.string.website_download)) );

		stepText.setText("#4.6");

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unwinds the parent back stack to the "connection" entry before showing it again
				// with value "WIFI". The wifi step is then shown on top, so the steps passed since
				// connection are not kept beneath it.
				getParentFragmentManager().popBackStack("connection", 1);
				activity.showWizard("connection", "WIFI");
				activity.showStep("wifi");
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

}
