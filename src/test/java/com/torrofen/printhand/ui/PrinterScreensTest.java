/*
 * Starts from ActivityMain, finds the action bar view showing the add-printer string and climbs to
 * its clickable ancestor, then builds ActivityPrinter from the intent that click started. For each
 * source tag on the printer dashboard, plus usb, it builds ActivityPrinterDetails and checks the
 * pane class. It then drives a Bluetooth permission refusal and grant, an NFC NDEF message, the
 * wizard button and, when present, the to_file button.
 */
package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.AppHost;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The action bar's printer button opens ActivityPrinter; each of its source buttons opens
 * ActivityPrinterDetails with that source's pane, the wizard button opens the wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterScreensTest {

    /**
     * Depth-first search for the first TextView whose text equals the given string, checking each
     * view before its children; returns null when nothing in the tree matches. contentEquals
     * compares against any CharSequence, so styled text matches too.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void printerButtonOpensPrinterDashboardAndItsPanes() throws Exception {
        ActivityMain main = (ActivityMain) AppHost.launch();
        View label = find(main.getUiHelper().getActionBarView(), main.getString(R.string.add_printer));
        // The matched text view may carry no listener itself; climbing through its parents reaches
        // the view that handles the click.
        while (!label.hasOnClickListeners()) {
            label = (View) label.getParent();
        }
        label.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPrinter.class.getName(), next.getComponent().getClassName());

        ActivityPrinter printer = Robolectric.buildActivity(ActivityPrinter.class, next).setup().get();
        FragmentPrinterDashboard dashboard = (FragmentPrinterDashboard) printer.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_printer_dashboard);
        // The dashboard's printerButtons field is read directly, and each button's String tag
        // names its source.
        assertTrue(dashboard.printerButtons.size() > 0);
        List<String> types = new ArrayList<>();
        for (DashboardButton button : dashboard.printerButtons) {
            types.add((String) button.getTag());
        }
        // USB shows only with a USB host, which the emulated device has not: its pane opens alike.
        types.add("usb");
        for (String type : types) {
            // to_file is skipped here because clicking it finishes the screen; it is handled at
            // the end.
            if ("to_file".equals(type)) {
                continue;
            }
            // usb has no button, so its intent is built directly with the type extra; every other
            // type replaces it with the intent its click started.
            Intent details = new Intent(printer, ActivityPrinterDetails.class).putExtra("type", type);
            if (!"usb".equals(type)) {
                // Each button is found by its tag within the content view, the same tag collected
                // above.
                printer.findViewById(android.R.id.content).findViewWithTag(type).performClick();
                details = shadowOf(printer).getNextStartedActivity();
            }
            assertEquals(type, ActivityPrinterDetails.class.getName(), details.getComponent().getClassName());
            ActivityPrinterDetails screen = Robolectric.buildActivity(ActivityPrinterDetails.class, details).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment pane = screen.getSupportFragmentManager().findFragmentById(R.id.details_content);
            // newInstance2 is called only to learn which fragment class that type maps to.
            assertEquals(type, FragmentPrinterDetails.newInstance2(type, false).getClass(), pane.getClass());
            assertNotNull(type, pane.getView());
        }

        // Bluetooth discovery asks for its permissions; refused, the pane tells why, and once they
        // are granted (in the settings) returning to the screen opens the Bluetooth pane again.
        ActivityController<ActivityPrinterDetails> bluetooth = Robolectric.buildActivity(ActivityPrinterDetails.class,
                new Intent().putExtra("type", "bluetooth")).setup();
        // The permission request is made during setup, so it can be read right after.
        ShadowActivity.PermissionsRequest asked = shadowOf(bluetooth.get()).getLastRequestedPermission();
        // Every result is a denial, so the pane is expected to switch to the permission-required
        // one.
        bluetooth.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentDetailsPermissionRequired.class, bluetooth.get().getSupportFragmentManager()
                .findFragmentById(R.id.details_content).getClass());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Pausing and resuming runs the resume path, where the granted permissions are expected to
        // bring back the Bluetooth pane.
        bluetooth.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentPrinterDetailsNearby.class, bluetooth.get().getSupportFragmentManager()
                .findFragmentById(R.id.details_content).getClass());

        // A Zebra NFC tag with a Bluetooth address opens the Bluetooth pane whatever the type.
        NdefMessage tag = new NdefMessage(NdefRecord.createUri("http://zebra.com/?mB=00A0C914C829&mW=000000000000"));
        // The type extra says wifi, yet the NDEF message decides the pane, and the activity's own
        // intent is expected to carry bluetooth as its type afterwards.
        ActivityPrinterDetails nfc = Robolectric.buildActivity(ActivityPrinterDetails.class, new Intent()
                .putExtra("type", "wifi").putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag})).setup().get();
        assertEquals(FragmentPrinterDetailsNearby.class, nfc.getSupportFragmentManager()
                .findFragmentById(R.id.details_content).getClass());
        assertEquals("bluetooth", nfc.getIntent().getStringExtra("type"));

        // The wizard button only starts ActivityWizard; only the class name of the started intent
        // is checked.
        printer.findViewById(R.id.button_wizard).performClick();
        assertEquals(ActivityWizard.class.getName(),
                shadowOf(printer).getNextStartedActivity().getComponent().getClassName());

        // Print to file has no pane: it becomes the printer and the screen closes.
        if (types.contains("to_file")) {
            // Clicking to_file finishes ActivityPrinter instead of starting another screen, which
            // isFinishing shows.
            printer.findViewById(android.R.id.content).findViewWithTag("to_file").performClick();
            assertTrue(printer.isFinishing());
        }
    }
}
