/*
 * Wizard step shown when no USB printer is found. The user either goes back to check the USB link
 * or returns to the connection step, and with no choice made a toast asks for one.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.huawei.R;

public class FragmentWizardUSBNoPrinter extends FragmentWizard {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb_no_printer);
		
		stepText.setText("#3.6");
		
	    final RadioButton checkUsb = (RadioButton) rootView.findViewById(R.id.check_usb);
	    final RadioButton connectToComputer = (RadioButton) rootView.findViewById(R.id.connect_to_computer);
	    
	    nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkUsb.isChecked()) {
		        	goBack();
		        } else if (connectToComputer.isChecked()) {
		        	// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the back stack is
		        	// popped down to and including the entry named "connection". That step is then
		        	// shown again from scratch.
		        	getParentFragmentManager().popBackStack("connection", 1);
		        	activity.showStep("connection");
		        } else {
		        	Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
		        }
			}
			
		});
	    
	    return rootView;
	}

}
