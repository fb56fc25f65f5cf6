/*
 * Wizard step that lists USB printers. It sets the prompt text and puts a printer-details child
 * fragment in "usb" mode into the details container. It also wires a button to the
 * "usb_no_printer" step and the back button.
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

public class FragmentWizardUSB extends FragmentWizard {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb);
		
		stepText.setText("#2.6");
		
		TextView textView = (TextView) rootView.findViewById(R.id.wizard_text);
		textView.setText(getResources().getString(R.string.select_usb_printer_text));
	    
	    rootView.findViewById(R.id.dont_see_my_printer_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.showStep("usb_no_printer");
			}
		});
	    
	    backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
			
		});
	    
	    FragmentPrinterDetails fragment = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
	    // Each view creation replaces the details container with a new fragment in "usb" mode, so
	    // any earlier child there is not kept.
	    fragment = FragmentPrinterDetails.newInstance2("usb", true);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.details, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
		
		return rootView;
	}

}
