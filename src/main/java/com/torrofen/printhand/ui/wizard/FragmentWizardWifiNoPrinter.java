/*
 * Wizard step shown when no Wi-Fi or Windows-shared printer is found. The step type
 * "smb_no_printer" selects the Windows text and step number; any other type selects the Wi-Fi
 * ones. The first choice goes back to try again, the second returns to the connection step, and
 * with neither checked a toast asks for a choice.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.huawei.R;

public class FragmentWizardWifiNoPrinter extends FragmentWizard {

	protected boolean isSmb;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb_no_printer);
		
		String type = getType();
		// Only the exact type "smb_no_printer" counts as smb; a null type falls to the Wi-Fi
		// texts.
		isSmb = "smb_no_printer".equals(type);
		
		stepText.setText(isSmb ? "#3.4" : "#3.1");
		
		TextView title = (TextView) rootView.findViewById(R.id.wizard_step_title);
 	   	title.setText(R.string.i_dont_see_my_printer);
 	    
 	   	TextView wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		wizardText.setText(isSmb ? R.string.windows_shared_no_printer_text : R.string.wifi_no_printer_found_text);
	    
	    final RadioButton checkWifi = (RadioButton) rootView.findViewById(R.id.check_wifi);
	    if (isSmb) {
	    	// In the smb case the check_wifi button only gets the try-again string resource id as
	    	// its tag; its shown text is not changed here.
	    	checkWifi.setTag(R.string.try_again);
	    }
	    final RadioButton connectToComputer = (RadioButton) rootView.findViewById(R.id.connect_to_computer);
	    
	    nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkWifi.isChecked()) {
		        	goBack();
		        } else if (connectToComputer.isChecked()) {
		        	// Flag 1 is POP_BACK_STACK_INCLUSIVE, so "connection" and every entry above it
		        	// leave the back stack before that step is shown again.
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
