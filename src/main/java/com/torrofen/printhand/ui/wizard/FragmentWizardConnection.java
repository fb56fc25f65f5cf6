/*
 * First wizard step, where the user picks how the printer connects. Feature flags control which
 * options are visible, and Next maps the checked option to a step name. Bluetooth and wifidirect
 * must first pass a runtime permission check. connectionType carries the chosen name across the
 * asynchronous permission request so that onRequestPermissionsResult can show the same step. Back
 * finishes the activity. Views are wired in onActivityCreated, after onCreateView has inflated
 * rootView.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import app.attrs.FeatureFlags;

import util.PermissionUtils;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;

public class FragmentWizardConnection extends FragmentWizard {

	/**
	 * Assigned only just before checkPermissionsAndProceed is called, and stays null until
	 * bluetooth or wifidirect is chosen.
	 */
	private String connectionType;

	/**
	 * On API 31 and later, bluetooth needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Every other case
	 * asks for fine location, including bluetooth on older versions and wifidirect on any version.
	 * For example, wifidirect on API 33 requests ACCESS_FINE_LOCATION.
	 */
	private void checkPermissionsAndProceed() {
		String[] permissions;
		if (connectionType.equals("bluetooth") && Build.VERSION.SDK_INT >= 31) {
			permissions = new String[] {
				android.Manifest.permission.BLUETOOTH_SCAN,
				android.Manifest.permission.BLUETOOTH_CONNECT
			};
		} else {
			permissions = new String[] {
				android.Manifest.permission.ACCESS_FINE_LOCATION
			};
		}

		if (PermissionUtils.hasPermissions(requireContext(), permissions)) {
			activity.showStep(connectionType);
		} else {
			// This request code must match the one checked in onRequestPermissionsResult.
			requestPermissions(permissions, 34556);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_connection);

		stepText.setText("#1");

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		return rootView;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Checks all requested permissions again through hasPermissions instead of reading
		// grantResults. If a permission is denied, the user stays on this step with no message.
		if (requestCode == 34556 && grantResults.length > 0 && PermissionUtils.hasPermissions(requireContext(), permissions)) {
			activity.showStep(connectionType);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		final RadioButton wifi = (RadioButton) rootView.findViewById(R.id.wifi);
		final RadioButton bluetooth = (RadioButton) rootView.findViewById(R.id.bluetooth);
		final RadioButton wifidirect = (RadioButton) rootView.findViewById(R.id.wifidirect);
		final RadioButton withCable = (RadioButton) rootView.findViewById(R.id.with_cable);
		final RadioButton printServer = (RadioButton) rootView.findViewById(R.id.print_server);
		final RadioButton viaUsb = (RadioButton) rootView.findViewById(R.id.via_usb);
		final RadioButton somewhereElse = (RadioButton) rootView.findViewById(R.id.somewhere_else);

		FeatureFlags appFeatures = ((App) requireContext().getApplicationContext()).getAppComponent();
		wifi.setVisibility(appFeatures.isPrintersNetwork() ? View.VISIBLE : View.GONE);
		bluetooth.setVisibility(appFeatures.isBluetoothPrintingEnabled() ? View.VISIBLE : View.GONE);
		wifidirect.setVisibility(appFeatures.isWifiDirectPrintingEnabled() ? View.VISIBLE : View.GONE);
		// Shown if either network printing or Windows sharing is enabled, since the computer step
		// it leads to offers options for both.
		withCable.setVisibility(appFeatures.isPrintersNetwork() || appFeatures.getIsWindowsSharedPrintingEnabled() ? View.VISIBLE : View.GONE);
		printServer.setVisibility(appFeatures.isPrintersNetwork() ? View.VISIBLE : View.GONE);
		viaUsb.setVisibility(appFeatures.isUsbPrintingEnabled() ? View.VISIBLE : View.GONE);
		somewhereElse.setVisibility(appFeatures.isBusinessEnabled() ? View.VISIBLE : View.GONE);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wifi and print server lead to the same step, and neither needs a permission
				// check.
				if (wifi.isChecked() || printServer.isChecked()) {
					activity.showStep("wifi");
				} else if (bluetooth.isChecked()) {
					connectionType = "bluetooth";
					checkPermissionsAndProceed();
				} else if (wifidirect.isChecked()) {
					connectionType = "wifidirect";
					checkPermissionsAndProceed();
				} else if (withCable.isChecked()) {
					activity.showStep("computer");
				} else if (viaUsb.isChecked()) {
					activity.showStep("usb");
				} else if (somewhereElse.isChecked()) {
					activity.showStep("remote");
				} else {
					Toast.makeText(activity, R.string.choose_printer_connection_capabilities, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Preselects wifi when this step's value is "WIFI".
		if ("WIFI".equals(getValue())) {
			wifi.setChecked(true);
		}
		
	}

}
