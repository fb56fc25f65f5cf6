/*
 * Wizard step shown when no Wi-Fi Direct printer is found. The user goes back to recheck Wi-Fi
 * Direct or returns to the connection step, and with nothing chosen a toast asks for a choice.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.huawei.R;

public class FragmentWizardWiFiDirectNoPrinter extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect_no_printer);
		
		stepText.setText("#3.8");
		
	    final RadioButton checkWifiDirect = (RadioButton) rootView.findViewById(R.id.check_wifidirect);
	    final RadioButton connectToComputer = (RadioButton) rootView.findViewById(R.id.connect_to_computer);
	    
	    nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkWifiDirect.isChecked()) {
		        	goBack();
		        } else if (connectToComputer.isChecked()) {
		        	// Flag 1 is POP_BACK_STACK_INCLUSIVE, so entries up to and including
		        	// "connection" are removed before that step is shown anew.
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
