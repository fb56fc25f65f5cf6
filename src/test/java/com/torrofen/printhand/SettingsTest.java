/*
 * Drives the settings activity under Robolectric to check three things: each page of its main grid
 * opens with the right title and returns to the grid; the printers page selects, opens options for
 * and deletes printers; and a dialog switch and the Wi-Fi discovery timeout persist when the
 * activity is recreated. Shared helpers idle the main looper, fetch the fragment held in
 * R.id.container, and lay out a RecyclerView at a fixed size so view holders exist for the asked
 * positions. The printers test adds a raw network printer through the manual setup form and the
 * drivers list, so a loopback socket must be listening before setUpByHand runs.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.ui.FragmentSettingsDetailsMenu;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.print.PrintManager;
import app.print.PrinterDriver;
import app.printer.job.DriverEntry;
import app.printer.job.Printer2;

/** The settings pages, the printers page's select, options and delete, and values kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs every task queued on the main looper. Fragment transactions, posted click work and
     * LiveData updates land there and would still be pending when the next assertion reads the
     * views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a pending replacement of the container fragment has committed; without
     * it the lookup could return the previous page.
     */
    private static Fragment page(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Takes the list from the current page's view; requireView throws if the page has no view yet.
     */
    private static RecyclerView list(FragmentActivity activity) {
        return page(activity).requireView().findViewById(R.id.list);
    }

    /**
     * Measures and lays out the list at 1080 by 4000 pixels before asking for a holder, because a
     * RecyclerView that was never laid out binds no rows and findViewHolderForAdapterPosition
     * returns null. The tall height binds every row of these short lists at once; a position past
     * the bound rows gives a null holder and a NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks each grid row in turn and checks the page class and activity title, then navigates up
     * and expects the settings title back, so each iteration starts again from the grid. The pages
     * and titles arrays must follow the grid's row order, and their length must equal its item
     * count.
     */
    @Test
    public void eachPageOpensFromTheMainGrid() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Class<?>[] pages = {SettingsActivity.PrintersFragment.class, FragmentSettingsDetailsMenu.class,
                SettingsActivity.LibrariesFragment.class, SettingsActivity.DialogsFragment.class,
                SettingsActivity.AdvancedFragment.class, SettingsActivity.AboutFragment.class};
        int[] titles = {R.string.manage_printers, R.string.menu_customize, R.string.libraries, R.string.dialogs,
                R.string.advanced, R.string.about};
        assertEquals(pages.length, list(settings).getAdapter().getItemCount());
        for (int i = 0; i < pages.length; i++) {
            row(list(settings), i).performClick();
            Fragment page = page(settings);
            assertEquals(pages[i], page.getClass());
            assertEquals(settings.getString(titles[i]), settings.getTitle().toString());
            RecyclerView rows = page.requireView().findViewById(R.id.list);
            // The printers page starts empty; every other page lists its rows.
            assertTrue(page.getClass().getSimpleName(), rows == null || i == 0 || rows.getAdapter().getItemCount() > 0);
            // No pack is installed here: each pack's mark shows that state by its flag, with no word.
            for (int r = 0; page instanceof SettingsActivity.LibrariesFragment && r < rows.getAdapter().getItemCount(); r++) {
                TextView installed = row(rows, r).findViewById(R.id.installed);
                assertFalse(installed.isActivated());
                assertEquals("", installed.getText().toString());
            }
            // Navigating up must be handled by the activity; the idle lets the resulting fragment
            // change finish before the title is read.
            assertTrue(settings.onSupportNavigateUp());
            idle();
            assertEquals(settings.getString(R.string.settings), settings.getTitle().toString());
        }
    }

    /**
     * A raw printer at 127.0.0.1 set up as a user does: the Wi-Fi pane's manual setup, then the
     * ESC/POS driver offered for its name picked from the list that opens.
     */
    private Printer2 setUpByHand(PrintManager manager, int port) throws Exception {
        // Opens the printer details screen for the Wi-Fi pane; the manual setup button then shows
        // a form dialog, fetched as the latest dialog.
        ActivityPrinterDetails screen = LocalPrinter.printerPane("wifi").get();
        screen.findViewById(R.id.button_manual_setup).performClick();
        idle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.printer_name)).setText("Daruma DRM-380");
        ((Spinner) form.findViewById(R.id.protocol)).setSelection(0);
        // Idles after choosing the first protocol, so that whatever the selection changes in the
        // form is applied before the address and port are typed.
        idle();
        ((EditText) form.findViewById(R.id.ip_address)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.port_number)).setText(String.valueOf(port));
        ((android.app.AlertDialog) form).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming the form is expected to start DriversActivity; that intent is built into a
        // real activity here, and its result is handed back to the details screen by hand below,
        // since Robolectric does not deliver results between activities on its own.
        Intent pick = LocalPrinter.nextStarted(screen, DriversActivity.class);
        DriversActivity drivers = Robolectric.buildActivity(DriversActivity.class, pick).setup().get();
        // The wait ends once the progress view is GONE, taken as the end of driver loading.
        LocalPrinter.waitFor("no drivers", () -> drivers.findViewById(R.id.progress).getVisibility() == View.GONE);
        DriverEntry entry = null;
        // Keeps the first entry in the view model's loaded branch whose driver path contains
        // escpos; later matches are ignored because entry is set only while null.
        for (DriverEntry e : new ViewModelProvider(drivers).get(DriversActivity.DriversViewModel.class)
                .getBranchLiveData().getValue().entries) {
            if (entry == null && e.driverPath.contains("escpos")) entry = e;
        }
        assertNotNull("escpos not offered", entry);
        RecyclerView list = list(drivers);
        // Clicks every row whose text equals the chosen entry's printer name, so each of several
        // rows sharing that name would be clicked.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (entry.printerName.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) row.performClick();
        }
        // Passes the drivers activity's result code and intent to the details screen as the answer
        // to the pick intent; the screen is then expected to set up the printer and finish.
        shadowOf(screen).receiveResult(pick, shadowOf(drivers).getResultCode(), shadowOf(drivers).getResultIntent());
        // The new printer must be current for the name check and the return; the cast fails if the
        // current printer is not a Printer2.
        LocalPrinter.waitFor("the printer was not set up", screen::isFinishing);
        assertEquals("Daruma DRM-380", manager.getCurrentPrinter().getName());
        return (Printer2) manager.getCurrentPrinter();
    }

    /**
     * Two saved printers are needed: the raw one set up by hand, then print to file, which becomes
     * current when added, so the list first shows it with the check mark and the raw printer
     * below.
     */
    @Test
    public void printerIsSelectedItsOptionsOpenedAndDeleted() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        PrintManager manager = app.getDriverInstaller();
        // Port 0 lets the system choose a free port on the loopback address, with a backlog of 50.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Accepts connections and reads each to its end, so data sent to the raw printer is
            // drained. Any exception, including accept failing once try-with-resources closes the
            // server, ends the thread.
            new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        s.getInputStream().readAllBytes();
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            Printer2 raw = setUpByHand(manager, server.getLocalPort());
            manager.addPrintToFile();
            // addPrintToFile makes print to file the current printer, so it is captured here for
            // the deletion check.
            PrinterDriver file = manager.getCurrentPrinter();

            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.showFragment(SettingsActivity.PrintersFragment.class, R.string.manage_printers);
            RecyclerView printers = list(settings);
            assertEquals(2, printers.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, row(printers, 0).findViewById(R.id.check).getVisibility());
            assertEquals(View.GONE, row(printers, 1).findViewById(R.id.check).getVisibility());

            // Selecting the raw printer makes it current; it moves to the top with the check mark.
            row(printers, 1).findViewById(R.id.image).performClick();
            idle();
            assertEquals(raw, manager.getCurrentPrinter());
            assertEquals(View.VISIBLE, row(printers, 0).findViewById(R.id.check).getVisibility());
            assertEquals("Daruma DRM-380", ((TextView) row(printers, 0).findViewById(R.id.title)).getText().toString());

            // Its row opens its options.
            row(printers, 0).performClick();
            // The row click is expected to start ActivityOptions with the printer's name under the
            // printer extra; building that intent into an activity checks that the options
            // fragment gets a view.
            Intent options = shadowOf(settings).getNextStartedActivity();
            assertEquals(ActivityOptions.class.getName(), options.getComponent().getClassName());
            assertEquals("Daruma DRM-380", options.getStringExtra("printer"));
            ActivityOptions screen = Robolectric.buildActivity(ActivityOptions.class, options).setup().get();
            idle();
            assertNotNull(screen.getSupportFragmentManager().findFragmentById(R.id.options_holder).getView());

            // Deleting print to file asks first, then removes it from the list and the saved printers.
            row(printers, 1).findViewById(R.id.delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            // Row 1 is print to file at this point, since the raw printer moved to the top; after
            // confirming, only the raw printer remains.
            assertEquals(1, printers.getAdapter().getItemCount());
            assertTrue(!manager.getRecentPrinters().contains(file));
            // A new PrintManager reads the saved printers again, so a count of one shows the
            // deletion reached storage, not only the in-memory list.
            assertEquals(1, new PrintManager(app, app.getAppComponent(), new DriverIdInstaller(app))
                    .getRecentPrinters().size());
        }
    }

    /**
     * recreate destroys and rebuilds the activity through the same controller, so the shown page,
     * its title and the changed values must come back from saved state or storage.
     */
    @Test
    public void dialogSwitchAndAdvancedTimeoutSurviveRestart() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().showFragment(SettingsActivity.DialogsFragment.class, R.string.dialogs);
        View first = row(list(controller.get()), 0);
        // Records the switch's state before the click, so the check holds whatever the stored
        // default is.
        boolean was = ((SwitchCompat) first.findViewById(R.id.check)).isChecked();
        first.performClick();
        idle();

        controller.recreate();
        SettingsActivity settings = controller.get();
        assertEquals(SettingsActivity.DialogsFragment.class, page(settings).getClass());
        assertEquals(settings.getString(R.string.dialogs), settings.getTitle().toString());
        assertEquals(!was, ((SwitchCompat) row(list(settings), 0).findViewById(R.id.check)).isChecked());

        // Advanced: General header, default paper, then the Wi-Fi discovery timeout.
        settings.onSupportNavigateUp();
        settings.showFragment(SettingsActivity.AdvancedFragment.class, R.string.advanced);
        // Position 2 is the timeout row, after the General header and default paper; the title
        // check below guards that order.
        View timeout = row(list(settings), 2);
        assertEquals(settings.getString(R.string.wifi_discover_timeout),
                ((TextView) timeout.findViewById(R.id.primary_text)).getText().toString());
        timeout.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("4321");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        controller.recreate();
        settings = controller.get();
        assertEquals(SettingsActivity.AdvancedFragment.class, page(settings).getClass());
        assertEquals("4321", ((TextView) row(list(settings), 2).findViewById(R.id.secondary_text)).getText().toString());
        assertEquals(4321, ((App) settings.getApplication()).getDriverInstaller().getPortRegistry().wifiTimeout.getValue());
    }
}
