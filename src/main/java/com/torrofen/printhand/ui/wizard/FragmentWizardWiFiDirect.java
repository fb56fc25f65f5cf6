/*
 * Wizard step for Wi-Fi Direct printers. updateWifiDirectState switches between a list form and a
 * bare prompt to enable Wi-Fi Direct. The list form has the prompt text, a button to the
 * "wifidirect_no_printer" step and a printer-details child fragment in "wifidirect" mode. onResume
 * always passes true, so the list form is shown after each resume.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;

public class FragmentWizardWiFiDirect extends FragmentWizard {
	
	protected View dontSeePrinterButton;
	protected TextView wizardText;
	protected View listPanel;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect);
		
		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		listPanel = rootView.findViewById(R.id.list_panel);
		
		dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.showStep("wifidirect_no_printer");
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
	public void onResume() {
		super.onResume();
		updateWifiDirectState(true);
	}
	
	/**
	 * Needs the view fields set in onCreateView. With false, only the text and visibilities
	 * change, and the child fragment already in the container stays in place.
	 */
	public void updateWifiDirectState(boolean showPrinterList) {
		stepText.setText("#2.8");
	    wizardText.setText(
	    		showPrinterList ? 
	    				getResources().getString(R.string.printer_needs_connect_by_wifi_direct_and_detected_printers_)
	    				: getResources().getString(R.string.ask_enable_wifi_direct));
	    dontSeePrinterButton.setVisibility(showPrinterList ? View.VISIBLE : View.GONE);
	    listPanel.setVisibility(showPrinterList ? View.VISIBLE : View.GONE);
	    
	    // A new details fragment replaces the old one on each call with true, which includes every
	    // resume.
	    if (showPrinterList) {

	    	FragmentPrinterDetails fragmentPrinterDetails = FragmentPrinterDetails.newInstance2("wifidirect", true);
	    	FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.details, fragmentPrinterDetails);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
			
	    }
	    
	}

}
