/*
 * Lets the user either set up the selected printer right away or pick a driver in DriversActivity
 * first. Either way, the driver installer then runs in the background using the shared
 * ActivityPrinter state. Both paths call setupInBackground with the same printer and selection and
 * pass false as the fourth argument. Progress reaches messageHandler through operationListener. On
 * the manual path, the picked driver is written into ActivityPrinter.pendingRequest before setup
 * starts.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import app.files.HandlerOperationListener;

import app.printer.job.DriverEntry;
import app.printer.job.Printer2;

import com.torrofen.printhand.App;
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ActivityPrinter;

public class FragmentWizardChooseDriver extends FragmentWizard {

	/**
	 * Created once in the constructor, with onDriverSelected as its callback.
	 */
	private final ActivityResultLauncher<Printer2> driverLauncher;
	/**
	 * A null result leaves pendingRequest unchanged and starts no setup.
	 */
	private void onDriverSelected(DriverEntry result) {
		if (result != null) {
			// Store the picked driver and set up the printer with it
			ActivityPrinter.pendingRequest = result;
			App app = (App) requireContext().getApplicationContext();
			app.getDriverInstaller()
				.setupInBackground(
					ActivityPrinter.selectedPrinter,
					ActivityPrinter.pendingRequest,
					ActivityPrinter.pendingSelection,
					false,
					operationListener
				);
		}
	}

	/**
	 * Built in onCreateView, so both setup paths depend on the view having been created before
	 * Next is pressed or a driver comes back.
	 */
	protected HandlerOperationListener operationListener;

	public FragmentWizardChooseDriver() {
		driverLauncher = DriversActivity.createPickLauncher(this,
			this::onDriverSelected
		);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_choose_driver);

		stepText.setText("#4.1");

		operationListener =  new HandlerOperationListener(messageHandler);
		final RadioButton useGeneric = (RadioButton) rootView.findViewById(R.id.use_generic);
		final RadioButton selectManually = (RadioButton) rootView.findViewById(R.id.select_manually);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The generic path passes whatever pendingRequest already holds, while the manual
				// path overwrites it first.
				if (useGeneric.isChecked()) {
					App app = (App) requireContext().getApplicationContext();

					app.getDriverInstaller().setupInBackground(ActivityPrinter.selectedPrinter, ActivityPrinter.pendingRequest, ActivityPrinter.pendingSelection, false, operationListener);
				} else if (selectManually.isChecked()) {
					// The launcher takes a Printer2, so the selected printer must be one for this
					// cast to succeed.
					driverLauncher.launch((Printer2) ActivityPrinter.selectedPrinter);
				} else {
					Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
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

}
