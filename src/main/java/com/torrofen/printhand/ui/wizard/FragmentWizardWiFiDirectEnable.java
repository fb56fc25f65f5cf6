/*
 * Wizard step that asks the user to enable Wi-Fi Direct. Each resume with a type-12 printer
 * retries the transport setup on a background thread. If the setup does not fail with "wifi p2p
 * disabled", the wizard moves on to the "test_print" step; otherwise the user stays here.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.log.AnalyticsTracker;
import app.printer.job.Printer2;
import app.print.PrinterDriver;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;

public class FragmentWizardWiFiDirectEnable extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect_enable);

		stepText.setText("#4.5");

	    backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
			
		});
	    
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		final PrinterDriver p = ((App) requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (p == null
				|| p.getType() != 12) {
			return;
		}
		
		activity.showProcessing();

		// Exceptions other than the "wifi p2p disabled" one are logged and still lead to the
		// "test_print" step.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean p2pDisabledError = false;
				try {
					((Printer2)p).initTransport();
				} catch (Exception e) {
					if ("wifi p2p disabled".equals(e.getMessage())) {
						p2pDisabledError = true;
					} else {
						AnalyticsTracker.logError(e);
					}
				}

				activity.hideProgress();
				if (!p2pDisabledError) {
					// showStep swaps fragments, so it is posted to the UI thread.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							activity.showStep("test_print");
						}
					});
				}
			}
		}).start();
	}

}
