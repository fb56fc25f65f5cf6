/*
 * The "#3.2" step shown when no Bluetooth printer was found. It offers two radio choices, and the
 * next button follows the one that is checked. Checking Bluetooth returns to the previous step.
 * Connecting to a computer goes back to the start of the wizard, and with neither chosen a toast
 * asks the user to pick one.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.huawei.R;

public class FragmentWizardBluetoothNoPrinter extends FragmentWizard {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth_no_printer);
        stepText.setText("#3.2");
        final RadioButton checkBluetooth = (RadioButton) rootView.findViewById(R.id.check_bluetooth);
        final RadioButton connectToComputer = (RadioButton) rootView.findViewById(R.id.connect_to_computer);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBluetooth.isChecked()) {
                    goBack();
                } else if (connectToComputer.isChecked()) {
                    // Pops the back stack to the entry named "connection" with flag 1, then pushes
                    // a new connection step through the activity.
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
