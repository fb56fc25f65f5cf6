/*
 * Gives two choices when the user cannot find a business printer: return to the business list, or
 * start over with a different connection type.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.huawei.R;

public class FragmentWizardBusinessNoPrinter extends FragmentWizard {

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_business_no_printer);

		stepText.setText("#3.7");

		final RadioButton checkBusiness = (RadioButton) rootView.findViewById(R.id.check_business);
		final RadioButton anotherPrinting = (RadioButton) rootView.findViewById(R.id.another_printing);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The second choice unwinds the parent back stack to the "connection" entry before
				// showing that step. This way the business steps are not left beneath the new
				// connection step. If no option is checked, a toast asks for a choice.
				if (checkBusiness.isChecked()) {
					goBack();
				} else if (anotherPrinting.isChecked()) {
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
