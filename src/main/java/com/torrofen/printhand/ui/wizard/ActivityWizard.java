/*
 * Hosts the printer setup wizard, showing one step fragment at a time in fragment_holder. Each
 * step goes on the back stack under its step name, so the back key and step fragments can return
 * to earlier steps. FragmentWizard.createWizard chooses the fragment class for each step name.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.BaseActivity;

public class ActivityWizard extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard);

        // Only a fresh start shows the first step. After recreation, the fragment manager restores
        // the steps that were already on the back stack.
        if (savedInstanceState == null) {
            showStep("connection");
        }

        getUiHelper().setActionBarTitle(getResources().getString(R.string.printer_setup_wizard));

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is always consumed here. With a count of 1 the activity finishes;
            // otherwise the top step is popped.
            case KeyEvent.KEYCODE_BACK:
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
        }
        return false;
    }

    public void showWizard(String wizardType, String wizardValue) {
        // Returns without a transaction once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        FragmentWizard fragment = FragmentWizard.createWizard(wizardType, wizardValue);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_holder, fragment);
        ft.setTransition(4097);
        // The back stack entry is named after the step, so a step can pop back to it by name, as
        // the Bluetooth no-printer step does with "connection".
        ft.addToBackStack(wizardType);
        // Allows committing after state has been saved, for example when a handler message arrives
        // late. Such a transaction may be lost if the activity is later restored.
        ft.commitAllowingStateLoss();
    }

    public void showStep(String wizard) {
        // A step shown this way has no "value" argument, so its getValue returns null.
        showWizard(wizard, null);
    }

}
