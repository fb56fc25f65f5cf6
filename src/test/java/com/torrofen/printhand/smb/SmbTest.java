package com.torrofen.printhand.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.ActivitySplash;
import com.torrofen.printhand.ui.FragmentPrinterDetailsSMB;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printservice.ScanRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.print.OperationStatus;
import app.print.PrintJobListener;
import app.print.ResultCode;
import app.print2.TextPageSource;
import app.printer.job.Printer2;

/**
 * The SMB pane against the Samba server .ci/run starts on 127.0.0.1 (.ci/smb.conf: user
 * labuser/pass1, printer share "Ricoh Aficio SP 111" whose print command moves each job to
 * /tmp/lab-smb/printed).
 */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
    private static final File PRINTED = new File("/tmp/lab-smb/printed");

    private String retryTimeout;

    /**
     * SmbBrowser asks the server's NetBIOS name service (unicast, no nmbd here) for its other
     * addresses on each connection; a short jcifs retry keeps the waits short (read when jcifs
     * first loads in this JVM).
     */
    @Before
    public void setUp() {
        retryTimeout = System.setProperty("jcifs.netbios.retryTimeout", "200");
        clearSession();
    }

    @After
    public void tearDown() {
        if (retryTimeout == null) System.clearProperty("jcifs.netbios.retryTimeout");
        else System.setProperty("jcifs.netbios.retryTimeout", retryTimeout);
        clearSession();
        ActivityPrinter.selectedPrinter = null;
    }

    /** As at a fresh start: no SMB search left over from another screen in this JVM. */
    private static void clearSession() {
        FragmentPrinterDetailsSMB.scanSession = null;
        FragmentPrinterDetailsSMB.smbManager = null;
        ActivityPrinter.smbListener = null;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        LocalPrinter.waitFor(what, 60000, condition);
    }

    /** The dialog showing, once its title or message holds the text. */
    private static AlertDialog dialogWith(String text) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        waitFor("no dialog with " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            found[0] = d instanceof AlertDialog && d.isShowing() && (shadowOf((AlertDialog) d).getTitle() + " "
                    + shadowOf((AlertDialog) d).getMessage()).contains(text) ? (AlertDialog) d : null;
            return found[0] != null;
        });
        return found[0];
    }

    /** The manual setup dialog of the pane, filled in as a user does and confirmed. */
    private static void manualSetup(ActivityPrinterDetails screen, String login, String password) {
        screen.findViewById(R.id.button_manual_setup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment setup = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("DialogFragmentPrinterManualSetupSMB");
        Dialog form = setup.getDialog();
        ((EditText) form.findViewById(R.id.printer_domain)).setText("LAB");
        ((EditText) form.findViewById(R.id.printer_path)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.edit_login)).setText(login);
        ((EditText) form.findViewById(R.id.edit_password)).setText(password);
        ((AlertDialog) form).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** Answers the pane's credentials dialog. */
    private static void answerCredentials(ActivityPrinterDetails screen, String login, String password)
            throws InterruptedException {
        AlertDialog ask = dialogWith(screen.getString(R.string.password_for_computer_or_domain_required));
        ((EditText) ask.findViewById(R.id.login_edit)).setText(login);
        ((EditText) ask.findViewById(R.id.password_edit)).setText(password);
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sambaServerAsksForCredentialsListsItsPrinterAndPrintsToIt() throws Exception {
        ActivityPrinterDetails screen = LocalPrinter.printerPane("smb").get();
        ListView list = screen.findViewById(android.R.id.list);
        String smbError = screen.getString(R.string.windows_shared_printers_error);
        // The pane browses the network at once; with NetBIOS off no master browser answers.
        dialogWith(smbError).dismiss();

        // A login without its password: the server refuses it, the pane asks; a wrong password
        // given there is refused with the server's logon failure and nothing is listed.
        manualSetup(screen, "labuser", "");
        answerCredentials(screen, "LAB\\labuser", "wrong");
        dialogWith(smbError).dismiss();
        assertTrue(ResultCode.ERROR_SMB.getMessage(), ResultCode.ERROR_SMB.getMessage().contains("LOGON_FAILURE"));
        assertEquals(0, list.getAdapter().getCount());
        // Without a domain the server's name stands for it, and the wrong password is refused the same way.
        manualSetup(screen, "labuser", "");
        answerCredentials(screen, "labuser", "wrong");
        dialogWith(smbError).dismiss();
        assertTrue(ResultCode.ERROR_SMB.getMessage(), ResultCode.ERROR_SMB.getMessage().contains("LOGON_FAILURE"));

        // The right password, given when asked again, lists the printer share with its comment.
        manualSetup(screen, "labuser", "");
        answerCredentials(screen, "labuser", "pass1");
        waitFor("the share was not listed", () -> list.getAdapter().getCount() == 1);
        Printer2 share = (Printer2) list.getAdapter().getItem(0);
        assertEquals("Ricoh Aficio SP 111", share.getName());
        assertEquals("Lab laser", share.description);

        // Tapping it sets it up with the driver detected for its name and closes the screen.
        shadowOf(list).performItemClick(0);
        waitFor("the printer was not set up", screen::isFinishing);
        assertEquals(share, ActivityPrinter.selectedPrinter);
        assertTrue(share.hasDriver());

        // A page printed to it arrives in the share's spool.
        Set<String> before = new HashSet<>(Arrays.asList(PRINTED.list()));
        OperationStatus[] status = new OperationStatus[1];
        CountDownLatch done = new CountDownLatch(1);
        share.init(RuntimeEnvironment.getApplication(), new ScanRequest("app",
                new TextPageSource("Printed to a Windows share"), new ScanRequest.ScanSettings()), new PrintJobListener() {
                    public void finishingPrintJob() {}
                    public void onJobResult(OperationStatus s, int printed) { status[0] = s; done.countDown(); }
                    public void preparePage(int page) {}
                    public void sendingPage(int page, int percent) {}
                    public void start() {}
                    public void startingPrintJob() {}
                    public boolean needCancel() { return false; }
                });
        waitFor("the job did not end", () -> done.getCount() == 0);
        assertEquals(OperationStatus.OK, status[0]);
        File[] job = new File[1];
        waitFor("no job in the spool", () -> {
            for (File f : PRINTED.listFiles()) {
                if (!before.contains(f.getName()) && f.length() > 0) job[0] = f;
            }
            return job[0] != null;
        });
        String data = new String(Files.readAllBytes(job[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(data.contains("@PJL SET IMAGELEN="));
        assertTrue(data.endsWith("%-12345X"));

        // The next start sets the saved share up again; the server now refuses the saved password,
        // and the start hands its error on to the main screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("smb_password", "wrong").commit();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        waitFor("the start did not end", splash::isFinishing);
        assertEquals(OperationStatus.DISCOVER_ERROR, shadowOf(splash).getResultIntent().getSerializableExtra("result"));
    }
}
