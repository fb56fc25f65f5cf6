/*
 * Wizard step for printers found over Wi-Fi, or for Windows-shared printers when the step type is
 * "smb". While Wi-Fi is not enabled, it shows a prompt with the current status and a link that
 * forces the printer list. Once Wi-Fi is enabled, it shows a printer-details child fragment for
 * "wifi" or "smb". A broadcast receiver, registered between onResume and onPause, watches state
 * changes, and a change to enabled goes through retryHandler, which waits for a real connection.
 * The fields wifiState and showPrinterList carry the state between these callbacks.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.files.NetworkUtils;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;

public class FragmentWizardWifi extends FragmentWizard {

	/**
	 * Last Wi-Fi state seen, as a WifiManager WIFI_STATE_* value. The receiver compares each new
	 * state with it to detect transitions.
	 */
	protected int wifiState;
	protected boolean isSmb;
	/**
	 * Set when the user taps the link in the prompt. From then on the list is shown whatever the
	 * Wi-Fi state is.
	 */
	protected boolean showPrinterList;
	protected TextView wizardText;
	protected TextView wifiStatusText;
	protected BroadcastReceiver wifiStateReceiver;
	protected View dontSeePrinterButton;
	protected View listPanel;
	/**
	 * Status labels indexed directly by the WifiManager state value, so the array needs an entry
	 * for every state that getWifiState can return.
	 */
	protected String[] wifiStatuses;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb);
		
		wifiStatuses = getResources().getStringArray(R.array.wifi_statuses);
		// Only the exact step type "smb" selects the Windows variant. Any other type, including
		// null, uses the Wi-Fi texts.
		isSmb = "smb".equals(getType());
		
		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		wifiStatusText = (TextView) rootView.findViewById(R.id.wizard_wifi_status_text);
		
		TextView title = (TextView) rootView.findViewById(R.id.wizard_step_title);
 	    title.setText(
 	    		isSmb ?
 	    				R.string.windows_printing
 	    				: R.string.wifi_printing);
 	    
 	    wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
 	    listPanel = rootView.findViewById(R.id.list_panel);

 	    dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.showStep(isSmb ? "smb_no_printer" : "wifi_no_printer");
			}

		});

 	    backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}

 	    });
 	    
 	    
 	    // Three cases. A change to enabled starts polling for a connection. A change away from
 	    // enabled redraws the whole step at once. Any other change only updates the status label
 	    // and the stored state. For example, going from WIFI_STATE_DISABLING (0) to
 	    // WIFI_STATE_DISABLED (1) only changes the label.
 	    wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int newState = getWifiState2();
				if (newState == WifiManager.WIFI_STATE_ENABLED
						&& wifiState != WifiManager.WIFI_STATE_ENABLED) {
					// wifiState is not updated until the poll calls updateWifiState, so another
					// enabled broadcast arriving before then starts a second poll.
					retryHandler.sendEmptyMessage(0);
					return;
				} else if (newState != WifiManager.WIFI_STATE_ENABLED
						&& wifiState == WifiManager.WIFI_STATE_ENABLED) {
					updateWifiState(newState);
					return;
				}
				setWifiStatusText(newState);
				wifiState = newState;
			}
		};
 	    
 	    return rootView;
	}
	
	// Polls every 200 ms until Wi-Fi is connected, then shows the printer list
	protected Handler retryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// Polling stops quietly once the activity is null or finishing, or isAdded() is
						// false.
						if (activity != null
								&& !activity.isFinishing() && isAdded()) {
							if (!NetworkUtils.isWifiConnected(activity)) {
								sendEmptyMessage(0);
							} else {
								updateWifiState(WifiManager.WIFI_STATE_ENABLED);
							}
						}
					}
				}, 200);
			}
		}
	};

	/**
	 * Returns one of WifiManager's WIFI_STATE_* values. It is used for the first draw on resume
	 * and on each broadcast.
	 */
	private int getWifiState2() {
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
 	    return wifi.getWifiState();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The current state is drawn before the receiver is registered. Each registration here is
		// paired with the unregister in onPause.
		updateWifiState(getWifiState2());
 	    activity.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		activity.unregisterReceiver(wifiStateReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		wifiStateReceiver = null;
	}
	
	
	/**
	 * Stores the state, then picks the view. It shows the list when showPrinterList is set or the
	 * state is enabled; otherwise it shows the enable-Wi-Fi prompt with the status label. Example:
	 * with the state disabled (1) and showPrinterList false, the prompt appears. A tap on the link
	 * sets showPrinterList and redraws with the same state, and now the list appears.
	 */
	private void updateWifiState(int wifiState) {
		this.wifiState = wifiState;
		boolean showPrinterListInfo = showPrinterList || wifiState == WifiManager.WIFI_STATE_ENABLED;
		stepText.setText(isSmb ? "#2.4" : "#2.1");
	    CharSequence text = getResources().getString(
	    		showPrinterListInfo ?
				(isSmb ? 
			    		R.string.printer_needs_connect_to_windows_computer_and_shared_text
			    		: R.string.wifi_printer_needs_same_network_text_and_detected_wifi_printers_) 
	    		: R.string.ask_enable_wifi_and_note);
	    if (!showPrinterListInfo) {
	    	// A ClickableSpan only responds to taps when the TextView uses LinkMovementMethod, so
	    	// it is set here when no method, or a different one, is present.
	    	MovementMethod m = wizardText.getMovementMethod();
		    if ((m == null)
		            || !(m instanceof LinkMovementMethod)) {
		        wizardText.setMovementMethod(LinkMovementMethod.getInstance());
		    }
	    	// The part of the prompt marked with "***" gets a color, an underline and a click
	    	// handler, and the click forces the list view.
	    	text = NetworkUtils.highlightBetween(text,
	    			"***",
					new ForegroundColorSpan(-12303105),
					new UnderlineSpan(),
					new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							showPrinterList = true;
							updateWifiState(FragmentWizardWifi.this.wifiState);
						}
					});
	    }
	    // SPANNABLE keeps the spans added above on the displayed text.
	    wizardText.setText(text, TextView.BufferType.SPANNABLE);
	    setWifiStatusText(wifiState);
	    wifiStatusText.setVisibility(showPrinterListInfo ? View.GONE : View.VISIBLE);
	    dontSeePrinterButton.setVisibility(showPrinterListInfo ? View.VISIBLE : View.GONE);
	    listPanel.setVisibility(showPrinterListInfo ? View.VISIBLE : View.GONE);
	    
	    if (showPrinterListInfo) {

	    	// Each call that shows the list replaces the details fragment with a new one.
	    	// commitAllowingStateLoss lets this run from the receiver or the delayed poll even
	    	// after the state is saved.
	    	FragmentPrinterDetails fragmentPrinterDetails = FragmentPrinterDetails.newInstance2(isSmb ? "smb" : "wifi", true);
	    	FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.details, fragmentPrinterDetails);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commitAllowingStateLoss();
			
	    }
	    
	}

	private void setWifiStatusText(int state) {
		wifiStatusText.setText(wifiStatuses[state]);
	}

}
