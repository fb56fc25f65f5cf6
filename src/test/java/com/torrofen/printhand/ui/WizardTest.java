/*
 * Builds ActivityWizard with the shadow Bluetooth adapter switched on and checks that it opens on
 * FragmentWizardConnection. Each visible radio choice is checked and Next is clicked, the
 * resulting step is compared against createWizard for the expected name, and then the back stack
 * is popped. Finally, showStep is called for every name in STEPS, and the class and view of each
 * step are checked.
 */
package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.AppHost;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.ui.wizard.FragmentWizard;
import com.torrofen.printhand.ui.wizard.FragmentWizardConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wizard opens on its connection step, its choices lead on, and each step it can go to opens. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    /**
     * The names passed to showStep and createWizard; the list ends with connection, so the last
     * step shown is the first step again.
     */
    private static final String[] STEPS = {"computer", "remote", "wifi", "smb", "wifi_no_printer",
            "smb_no_printer", "bluetooth", "bluetooth_no_printer", "wifidirect", "wifidirect_no_printer",
            "wifidirect_enable", "usb", "usb_no_printer", "business", "business_no_printer", "choose_driver",
            "driver", "test_print", "print_result", "finish", "install_our", "connection"};

    @Test
    public void walksEachStep() throws Exception {
        AppHost.launch();
        // A device's adapter is always in one of its states; Robolectric's starts at none.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The enabled flag and the state are set separately, since the adapter's shadow keeps them
        // as separate values.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment step = wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        assertEquals(FragmentWizardConnection.class, step.getClass());

        // The first step's choices lead to their steps (permissions held), back returns to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // choices and next are parallel arrays: the choice at index i leads to the step named
        // next[i]. For example, wifi and print_server both lead to wifi, with_cable leads to
        // computer, and somewhere_else leads to remote.
        int[] choices = {R.id.wifi, R.id.print_server, R.id.bluetooth, R.id.wifidirect, R.id.with_cable,
                R.id.via_usb, R.id.somewhere_else};
        String[] next = {"wifi", "wifi", "bluetooth", "wifidirect", "computer", "usb", "remote"};
        int opened = 0;
        for (int i = 0; i < choices.length; i++) {
            RadioButton choice = step.getView().findViewById(choices[i]);
            // Choices hidden on the emulated device are skipped and not counted.
            if (choice.getVisibility() != View.VISIBLE) {
                continue;
            }
            choice.setChecked(true);
            step.getView().findViewById(R.id.next_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // createWizard(name, null) is built only for its class, the fragment that the step
            // name maps to.
            assertEquals(next[i], FragmentWizard.createWizard(next[i], null).getClass(),
                    wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getClass());
            // Popping back restores the connection step, and step is read again so that the next
            // choice is looked up in the view now shown.
            wizard.getSupportFragmentManager().popBackStackImmediate();
            shadowOf(Looper.getMainLooper()).idle();
            step = wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            opened++;
        }
        // At least five of the seven choices must be visible and lead to their steps.
        assertTrue(opened >= 5);

        // Every step the wizard can go to opens.
        for (String name : STEPS) {
            // showStep takes a name directly rather than going through the choices, so steps that
            // no choice leads to are built as well.
            wizard.showStep(name);
            shadowOf(Looper.getMainLooper()).idle();
            step = wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            assertEquals(name, FragmentWizard.createWizard(name, null).getClass(), step.getClass());
            assertNotNull(name, step.getView());
        }
    }
}
