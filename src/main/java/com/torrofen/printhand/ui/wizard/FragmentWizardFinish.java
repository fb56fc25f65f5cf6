/*
 * Final wizard step: shows the configured printer's name, and Next ends the wizard activity with
 * result code 1.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.print.PrinterDriver;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ActivityPrinter;

public class FragmentWizardFinish extends FragmentWizard {
	
	TextView finishText;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_finish);

		stepText.setText("#5");

		finishText = (TextView) rootView.findViewById(R.id.wizard_text);

		PrinterDriver selectedPrinter = ActivityPrinter.selectedPrinter;
		// An empty name is used when no printer is selected.
		String printerName = selectedPrinter == null ? "" : selectedPrinter.getName();

		finishText.setText(String.format(getResources().getString(R.string.printer_setup_finish_text), printerName));

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is set before finish so the calling activity receives code 1.
				activity.setResult(1);
				activity.finish();
			}
		});

		return rootView;
	}	

}
