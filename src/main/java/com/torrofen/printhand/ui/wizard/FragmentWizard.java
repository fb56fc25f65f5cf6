/*
 * Base class for every wizard step. createWizard maps a step name to its subclass and stores the
 * name and an optional value in the fragment's arguments, which getType and getValue read back.
 * Subclasses call initView from onCreateView to inflate their layout and find the shared step
 * label and buttons. The host activity is cached in onActivityCreated, and WizardMessageHandler
 * turns numbered messages into progress and navigation calls on it.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.huawei.R;

import app.print.OperationStatus;

public class FragmentWizard extends Fragment {

    /**
     * Null until onActivityCreated, which is why the message handler and the delayed callbacks
     * check it.
     */
    protected ActivityWizard activity;
    protected TextView stepText;
    protected View rootView;
    protected View nextButton;
    protected View backButton;
    /**
     * Built with the no-argument Handler constructor, so it runs messages on the looper of the
     * thread that creates the fragment.
     */
    protected WizardMessageHandler messageHandler = new WizardMessageHandler();

    public static FragmentWizard createWizard(String step, String value) {
        FragmentWizard result;
        // Some names share one class ("wifi" and "smb", and likewise their no-printer variants).
        // The step name stays in the "type" argument, so the fragment can tell which one it was
        // created for.
        if ("connection".equals(step)) {
            result = new FragmentWizardConnection();
        } else if ("computer".equals(step)) {
            result = new FragmentWizardComputer();
        } else if ("remote".equals(step)) {
            result = new FragmentWizardRemote();
        } else if ("wifi".equals(step) || "smb".equals(step)) {
            result = new FragmentWizardWifi();
        } else if ("wifi_no_printer".equals(step) || "smb_no_printer".equals(step)) {
            result = new FragmentWizardWifiNoPrinter();
        } else if ("bluetooth".equals(step)) {
            result = new FragmentWizardBluetooth();
        } else if ("bluetooth_no_printer".equals(step)) {
            result = new FragmentWizardBluetoothNoPrinter();
        } else if ("wifidirect".equals(step)) {
            result = new FragmentWizardWiFiDirect();
        } else if ("wifidirect_no_printer".equals(step)) {
            result = new FragmentWizardWiFiDirectNoPrinter();
        } else if ("usb".equals(step)) {
            result = new FragmentWizardUSB();
        } else if ("usb_no_printer".equals(step)) {
            result = new FragmentWizardUSBNoPrinter();
        } else if ("business".equals(step)) {
            result = new FragmentWizardBusiness();
        } else if ("business_no_printer".equals(step)) {
            result = new FragmentWizardBusinessNoPrinter();
        } else if ("choose_driver".equals(step)) {
            result = new FragmentWizardChooseDriver();
        } else if ("driver".equals(step)) {
            result = new FragmentWizardDriver();
        } else if ("test_print".equals(step)) {
            result = new FragmentWizardTestPrint();
        } else if ("print_result".equals(step)) {
            result = new FragmentWizardPrintResult();
        } else if ("finish".equals(step)) {
            result = new FragmentWizardFinish();
        } else if ("install_our".equals(step)) {
            result = new FragmentWizardInstallOur();
        } else if ("wifidirect_enable".equals(step)) {
            result = new FragmentWizardWiFiDirectEnable();
        } else {
            // An unknown step name leaves result null, and setArguments below then throws
            // NullPointerException. Callers must pass one of the names above.
            result = null;
        }
        Bundle b = new Bundle();
        b.putString("type", step);
        // The value is stored only when it is non-null; getValue returns null when it is absent.
        if (value != null) {
            b.putString("value", value);
        }
        result.setArguments(b);
        return result;
    }

    public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        // With no container, nothing is inflated and rootView and the button fields keep their
        // earlier values. Subclasses use those fields right after this call.
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(layoutId, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        stepText = (TextView) rootView.findViewById(R.id.wizard_step_text);
        nextButton = rootView.findViewById(R.id.next_button);
        backButton = rootView.findViewById(R.id.back_button);
        return rootView;
    }

    protected void goBack() {
        if (isAdded()) {
            // Popping only while the fragment is added avoids getParentFragmentManager, which
            // throws when the fragment is detached.
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = (ActivityWizard) getActivity();
    }

    protected class WizardMessageHandler extends Handler {
        /**
         * When true, steps opened by messages 11 and 14 get "NO_DRIVER_SELECTION" as their value
         * instead of none.
         */
        public boolean noDriverSelection;

        @Override
        public void handleMessage(Message msg) {
            // Drops every message once the activity is missing or finishing, so late results from
            // background work can't open steps.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            String noDriverSelectionValue = noDriverSelection ? "NO_DRIVER_SELECTION" : null;
            // 13 shows the progress dialog, 12 updates it from the "percent" int, and 10 hides it.
            // 11 opens "driver" and 14 opens "test_print", each pushed before the progress is
            // hidden. 15 reports an error. Any other code is ignored.
            switch (msg.what) {
                case 13:
                    activity.showProgress(getResources().getString(R.string.processing));
                    break;
                case 12:
                    activity.updateProgressPercent(msg.getData().getInt("percent"));
                    break;
                case 10:
                    activity.hideProgress();
                    break;
                case 11:
                    activity.showWizard("driver", noDriverSelectionValue);
                    activity.hideProgress();
                    break;
                case 14:
                    activity.showWizard("test_print", noDriverSelectionValue);
                    activity.hideProgress();
                    break;
                case 15:
                    activity.hideProgress();
                    // An OperationStatus object is passed to the activity's result handler.
                    // Otherwise the text comes from the "message" string; if that is absent, the
                    // text ends in "null".
                    if (msg.obj instanceof OperationStatus) {
                        activity.handleResultError((OperationStatus) msg.obj);
                    } else {
                        activity.showErrorText(getString(R.string.driver_setup_error_text) + "\n\n" + msg.getData().getString("message"));
                    }
                    break;
            }
        }
    }

    public String getType() {
        // getArguments is non-null for fragments made by createWizard, which always sets a Bundle.
        return getArguments().getString("type");
    }

    public String getValue() {
        return getArguments().getString("value");
    }

}
