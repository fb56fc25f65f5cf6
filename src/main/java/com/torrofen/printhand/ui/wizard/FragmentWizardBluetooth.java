/*
 * The Bluetooth setup step. It shows the adapter's state and, while Bluetooth is on, a child
 * printer-details list filtered to Bluetooth. refreshState reads the adapter and sets every view
 * from the result. A broadcast receiver, registered in onResume and unregistered in onPause, keeps
 * the view current. When Bluetooth turns on, the refresh is delayed 200 ms through stateHandler;
 * other changes are applied at once. lastState is shared by refreshState and the receiver to
 * detect changes into and out of STATE_ON.
 */
package com.torrofen.printhand.ui.wizard;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;

import app.printer.details.BluetoothAdapters;

public class FragmentWizardBluetooth extends FragmentWizard {

    /**
     * showState looks up only these five keys. Integer.MIN_VALUE is the unknown case; it is also
     * the initial lastState and the receiver's default when the extra is missing.
     */
    protected static SparseIntArray statusMessages = new SparseIntArray(5);

    static {
        statusMessages.put(BluetoothAdapter.STATE_ON, R.string.bluetooth_is_enabled);
        statusMessages.put(BluetoothAdapter.STATE_OFF, R.string.bluetooth_is_disabled);
        statusMessages.put(BluetoothAdapter.STATE_TURNING_ON, R.string.bluetooth_is_currently_being_enabled_please_wait);
        statusMessages.put(BluetoothAdapter.STATE_TURNING_OFF, R.string.bluetooth_is_currently_being_disabled);
        statusMessages.put(Integer.MIN_VALUE, R.string.bluetooth_is_in_unknown_state);
    }

    protected TextView statusText;
    protected TextView wizardText;
    protected View listPanel;
    protected View dontSeeButton;
    protected BroadcastReceiver stateReceiver;
    /**
     * Stays at Integer.MIN_VALUE until an adapter is found, so with no adapter the step shows as
     * disabled with the unknown-state message.
     */
    protected int lastState = Integer.MIN_VALUE;
    protected Handler stateHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // Message 0 schedules a refresh 200 ms later. The run re-checks the activity and
            // isAdded, because the fragment may have been paused or removed in the meantime.
            if (message.what == 0) {
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (activity != null && !activity.isFinishing() && isAdded()) {
                            refreshState();
                        }
                    }
                }, 200);
            }
        }
    };

    private void refreshState() {
        BluetoothAdapter adapter = BluetoothAdapters.getBluetoothAdapter(requireContext());
        // A null adapter leaves lastState unchanged, so the views reflect the last known state.
        if (adapter != null) {
            lastState = adapter.getState();
        }
        boolean isEnabled = lastState == BluetoothAdapter.STATE_ON;
        stepText.setText("#2.2");
        wizardText.setText(getResources().getString(isEnabled ? R.string.printer_needs_connect_by_bluetooth_and_detected_printers_ : R.string.bluetooth_disabled));
        showState(lastState);
        // When enabled, the status text is hidden and the "don't see" button and list are shown;
        // when disabled, the reverse.
        statusText.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        dontSeeButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        listPanel.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        if (isEnabled) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.details);
            // The details child is replaced whenever it is missing or is a FragmentPrinterDetails,
            // so each refresh while enabled, such as every onResume, installs a fresh list. A
            // child of any other type is left alone.
            if (fragment == null || fragment instanceof FragmentPrinterDetails) {
                fragment = FragmentPrinterDetails.newInstance2("bluetooth", true);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.details, fragment);
                ft.setTransition(4099);
                ft.commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth);

        dontSeeButton = rootView.findViewById(R.id.dont_see_my_printer_button);
        statusText = (TextView) rootView.findViewById(R.id.wizard_bluetooth_status_text);
        wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
        listPanel = rootView.findViewById(R.id.list_panel);

        dontSeeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showStep("bluetooth_no_printer");
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Off to on goes through the delayed handler, and on to anything else refreshes at
                // once. Other transitions only update the text and lastState. For example,
                // TURNING_OFF while lastState is ON refreshes and hides the list; a following OFF
                // takes the third branch.
                if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    if (state == BluetoothAdapter.STATE_ON && lastState != BluetoothAdapter.STATE_ON) {
                        stateHandler.sendEmptyMessage(0);
                    } else if (state != BluetoothAdapter.STATE_ON && lastState == BluetoothAdapter.STATE_ON) {
                        refreshState();
                    } else {
                        showState(state);
                        lastState = state;
                    }
                }
            }
        };

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the receiver here is safe for onPause, which always runs before onDestroy.
        stateReceiver = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. The receiver must stay registered only between these
        // two calls.
        activity.unregisterReceiver(stateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before registering sets lastState to the current adapter state, so the
        // receiver compares new broadcasts against up-to-date state.
        refreshState();
        activity.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void showState(int state) {
        // The key is looked up in statusMessages and the resulting string resource is shown.
        statusText.setText(activity.getString(statusMessages.get(state)));
    }

}
