/*
 * Tells the user the selected printer needs a driver. On Next, it starts the driver installer with
 * the shared ActivityPrinter state, passing true as the fourth argument where the choose-driver
 * step passes false. A step value of NO_DRIVER_SELECTION sets a flag on messageHandler before the
 * listener that wraps it is built. For printers of type 12, onResume hides Next and shows a
 * no-internet notice while the device is offline.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.files.HandlerOperationListener;
import app.files.NetworkUtils;

import app.print.PrinterDriver;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ActivityPrinter;

public class FragmentWizardDriver extends FragmentWizard {

	protected HandlerOperationListener operationListener;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_driver);
		
		stepText.setText("#4.2");

		// Set on messageHandler before operationListener is created around that handler.
		if ("NO_DRIVER_SELECTION".equals(getValue())) {
			messageHandler.noDriverSelection = true;
		}

		operationListener = new HandlerOperationListener(messageHandler);
		
		TextView wizardText = (TextView) rootView.findViewById(R.id.wizard_text);

		PrinterDriver selectedPrinter = ActivityPrinter.selectedPrinter;
		// A missing printer is formatted as an empty name instead of throwing.
		String printerName = selectedPrinter == null ? "" : selectedPrinter.getName();

		wizardText.setText(String.format(getResources().getString(R.string.need_install_driver_text), printerName));

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App app = (App) requireContext().getApplicationContext();
				app.getDriverInstaller().setupInBackground(ActivityPrinter.selectedPrinter, ActivityPrinter.pendingRequest, ActivityPrinter.pendingSelection, true, operationListener);
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		PrinterDriver sp = ActivityPrinter.selectedPrinter;
		// Re-evaluated on every resume, so coming back online, for example after visiting system
		// settings, brings Next back. Printers of other types leave both views as inflated.
		if (sp != null && sp.getType() == 12) {
			View noInternet = rootView.findViewById(R.id.wizard_text_no_internet);
			if (NetworkUtils.isNetworkConnected(requireContext())) {
				noInternet.setVisibility(View.GONE);
				nextButton.setVisibility(View.VISIBLE);
			} else {
				noInternet.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.GONE);
			}
		}
	}

}
