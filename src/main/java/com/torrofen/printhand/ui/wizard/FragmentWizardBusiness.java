/*
 * Shows a wizard step that lists remote business printers while the device is online, and
 * otherwise shows an offline message with a button into the wireless settings. updateStatus sets
 * every visible part of the step from one boolean. When that boolean is true, it swaps a new
 * FragmentPrinterDetails into the details container. A connectivity broadcast receiver is
 * registered in onResume and unregistered in onPause, and it compares the live network state with
 * the cached connected flag. Going online is applied through the handler after 200 ms, while going
 * offline is applied at once. The "don't see my printer" button moves to the business_no_printer
 * step.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.files.NetworkUtils;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;

public class FragmentWizardBusiness extends FragmentWizard {

	protected View settingsButton;

	protected View dontSeePrinterButton;

	protected TextView wizardText;

	protected View listPanel;

	protected TextView onlineStatusText;

	protected BroadcastReceiver connectivityReceiver;

	/**
	 * Message 0 is the only code handled. The delayed runnable reads connectivity again instead of
	 * trusting the broadcast. The guard skips the update once the activity is finishing or the
	 * fragment is detached, because updateStatus uses resources and the child fragment manager.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activity != null && !activity.isFinishing() && isAdded()) {
							updateStatus(isConnected());
						}
					}
				}, 200);
				break;
			}
		}
	};

	/**
	 * Holds the last state passed to updateStatus, or the value the receiver writes when nothing
	 * changed. The receiver reads it only to detect offline/online transitions.
	 */
	boolean connected;

	/**
	 * Each call with connected true commits a new details fragment. Calling it twice while online
	 * therefore rebuilds the printer list instead of keeping the existing one.
	 */
	private void updateStatus(boolean connected) {

		this.connected = connected;

		stepText.setText("#2.7");
		wizardText.setText(getResources().getString(connected ? R.string.remote_printers_description_text_and_found_printers_ : R.string.no_internet_text));
		setOfflineText(connected);
		onlineStatusText.setVisibility(connected ? View.GONE : View.VISIBLE);

		settingsButton.setVisibility(connected ? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(connected ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(connected ? View.VISIBLE : View.GONE);

		if (connected) {
			FragmentPrinterDetails fragmentPrinterDetails = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
			fragmentPrinterDetails = FragmentPrinterDetails.newInstance2("business", true);

			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.details, fragmentPrinterDetails);
			transaction.setTransition(4099); // fade transition
			transaction.commit();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_business);

		connectivityReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Offline to online waits for the handler's delayed recheck, and online to offline
				// hides the list immediately. In every other case only the cached flag is
				// refreshed. For example, with cached false and the network now up, message 0 is
				// sent and updateStatus(true) runs 200 ms later if the fragment is still attached.
				boolean isNetworkConnected = isConnected();
				if (isNetworkConnected && !connected) {
					handler.sendEmptyMessage(0);
				} else if (!isNetworkConnected && connected) {
					updateStatus(isNetworkConnected);
				} else {
					connected = isNetworkConnected;
				}
			}
		};

		settingsButton = rootView.findViewById(R.id.settings_button);
		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		onlineStatusText = (TextView) rootView.findViewById(R.id.wizard_online_status_text);
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		listPanel = rootView.findViewById(R.id.list_panel);

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showStep("business_no_printer");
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		connectivityReceiver = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		activity.unregisterReceiver(connectivityReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes before registering so the view shows any change missed while paused. The
		// receiver then only reacts to later transitions.
		updateStatus(isConnected());
		activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void setOfflineText(boolean hasOnline) {
		onlineStatusText.setText(getResources().getString(R.string.connectivity_service_off));
	}

	public boolean isConnected() {
		return NetworkUtils.isNetworkConnected(activity);
	}

}
