/*
 * Drives the business-cloud printer pane against an in-process HTTP server on the loopback
 * address, which plays the cloud service through a SOAP endpoint and a page-upload endpoint. Both
 * handlers log what they receive into shared lists: SOAP method names, the register request body
 * and one line per upload in calls, and upload bodies in pages. The tests then assert on the order
 * and content of those entries. setUp must start the server before a test runs, because the
 * sign-in form and the post address both use its port. tearDown stops it.
 */
package com.torrofen.printhand.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.printer.job.Printer2;

/**
 * The business-cloud pane against a SOAP responder on 127.0.0.1 that answers what the code asks:
 * GetServerConfig (registration open, one group), UserRegister, Login (token and two printers, one
 * offline) and the print calls PrePostJob2, the page upload to the post address it names, and
 * UpdateJob.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessCloudTest {
    /**
     * Bound to an OS-chosen port; the port is read back through getAddress().getPort() for the
     * sign-in form and for the post address that PrePostJob2 returns.
     */
    private HttpServer server;
    /**
     * The server's thread writes these entries while the test thread reads them, so a
     * copy-on-write list is used. Each SOAP request adds its method name, UserRegister also adds
     * its body right after its name, and each upload adds one line.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The raw body of each upload, in arrival order; the print test reads the first one as the
     * uploaded page.
     */
    private final List<byte[]> pages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/paservice.asmx", this::soap);
        server.createContext("/upload", exchange -> {
            // Joins the job, page and token headers into one line; a missing header shows as
            // "null", so the exact match "upload 42 1/1 tok-1" fails.
            calls.add("upload " + exchange.getRequestHeaders().getFirst("PA-Job") + " "
                    + exchange.getRequestHeaders().getFirst("PA-Page") + " " + exchange.getRequestHeaders().getFirst("PA-Token"));
            pages.add(exchange.getRequestBody().readAllBytes());
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Chooses a canned reply from the SOAPAction's last path segment. It wraps that reply as
     * <method>Result inside <method>Response in a SOAP envelope, so every method shares one reply
     * format.
     */
    private void soap(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        // An action such as ".../Login" yields "Login"; without a slash, lastIndexOf gives -1 and
        // the whole header is kept.
        String method = action.substring(action.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Logged before the switch, so even methods that fall to the default branch (UpdateJob)
        // appear in calls.
        calls.add(method);
        String data;
        switch (method) {
            case "GetServerConfig":
                // Registration is allowed and only one group, g1 named "Staff", is offered; the
                // sign-up test waits for exactly one spinner entry.
                data = "<data success=\"true\"><property name=\"allow-registration\">true</property>"
                        + "<property name=\"allow-ssl\">false</property><group id=\"g1\" name=\"Staff\"/></data>";
                break;
            case "UserRegister":
                // Stored right after "UserRegister", so the test reads it at
                // indexOf("UserRegister") + 1.
                calls.add(body);
                data = "<data success=\"true\"/>";
                break;
            case "Login":
                // Only the password "secret" succeeds, with token tok-1 and two printers, office-2
                // marked offline. Any other password returns the message "Invalid login", which
                // the pane shows as "Error: Invalid login".
                data = body.contains("<password>secret</password>")
                        ? "<data success=\"true\"><token>tok-1</token><user id=\"7\"><login>anna</login><name>Anna</name></user>"
                        + printer("office-1", "true", "Office laser") + printer("office-2", "false", "Lobby inkjet") + "</data>"
                        : "<data success=\"false\"><message>Invalid login</message></data>";
                break;
            case "PrePostJob2":
                // The job is accepted only for token tok-1 on printer office-1. It gets id 42, and
                // its post address points back at this server's /upload, so the page upload is
                // caught here as well.
                data = body.contains("<token>tok-1</token>") && body.contains("<printer>office-1</printer>")
                        ? "<data success=\"true\"><job id=\"42\"/><post-address>http://127.0.0.1:"
                        + server.getAddress().getPort() + "/upload</post-address></data>"
                        : "<data success=\"false\"><message>Unknown printer</message></data>";
                break;
            default:
                // Covers UpdateJob and any other method: the boolean from contains() is written as
                // "true" or "false", so the call succeeds only when it names job 42.
                data = "<data success=\"" + body.contains("id=\"42\"") + "\"/>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + method + "Response><" + method + "Result>" + data + "</" + method + "Result></"
                + method + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        // The exact byte length is sent up front because the reply is fully built in memory.
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /**
     * Builds one printer element; online is written as given ("true"/"false"), and the model,
     * location and capabilities are the same for every printer.
     */
    private static String printer(String id, String online, String title) {
        return "<printer online=\"" + online + "\"><public-id>" + id + "</public-id><title>" + title + "</title>"
                + "<model>Generic</model><location>Floor 2</location><details><capabilities color=\"1\" duplex=\"0\"/></details></printer>";
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Both tests wait up to 60 seconds for UI or network work to finish.
        LocalPrinter.waitFor(what, 60000, condition);
    }

    private static AlertDialog showing() {
        // Only the most recent dialog is looked at, and it counts only while it is an AlertDialog
        // that is still showing; otherwise null.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The sign-in dialog the pane shows, filled in with the responder's address and confirmed. */
    private void signIn(String password) throws InterruptedException {
        // The latest dialog may be a different one, so the wait also requires the server field
        // that only the sign-in dialog has.
        waitFor("no sign-in dialog", () -> showing() != null && showing().findViewById(R.id.auth_server) != null);
        AlertDialog dialog = showing();
        ((EditText) dialog.findViewById(R.id.auth_server)).setText("http://127.0.0.1:" + server.getAddress().getPort());
        ((EditText) dialog.findViewById(R.id.auth_login)).setText("anna");
        ((EditText) dialog.findViewById(R.id.auth_password)).setText(password);
        // Submitting starts the login against the responder.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signUpRegistersInTheChosenGroupThenSignsIn() throws Exception {
        // The pane is opened through the "business" entry, and get() gives the running screen.
        ActivityPrinterDetails screen = LocalPrinter.printerPane("business").get();
        waitFor("no sign-in dialog", () -> showing() != null);
        // The pane opens a dialog by itself; cancelling it and tapping refresh leaves the dialog
        // read below, which has the name, email and group fields.
        showing().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        screen.findViewById(R.id.button_refresh).performClick();
        AlertDialog dialog = showing();
        // Typing the server's address loads its settings: the groups one may join.
        ((EditText) dialog.findViewById(R.id.auth_server)).setText("http://127.0.0.1:" + server.getAddress().getPort());
        Spinner groups = dialog.findViewById(R.id.auth_groups);
        // The spinner is filled only after GetServerConfig answers, so the test polls until it
        // holds the one offered group.
        waitFor("no groups offered", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 1);
        // The spinner shows the group's name, while the request below has to carry its id g1.
        assertEquals("Staff", groups.getSelectedItem());
        ((EditText) dialog.findViewById(R.id.auth_name)).setText("Anna");
        ((EditText) dialog.findViewById(R.id.auth_email)).setText("anna@example.com");
        ((EditText) dialog.findViewById(R.id.auth_password)).setText("secret");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Registered in that group, the new account signs in and its printers are listed.
        ListView list = screen.findViewById(android.R.id.list);
        // The server returns two printers but only one is online, so a count of 1 shows the
        // offline one is left out.
        waitFor("no printers listed", () -> list.getAdapter().getCount() == 1);
        String register = calls.get(calls.indexOf("UserRegister") + 1);
        // The group is sent by its id, not by the name shown in the spinner.
        assertTrue(register, register.contains("<group>g1</group>"));
        assertTrue(register, register.contains("<mail>anna@example.com</mail>"));
        // Login comes after UserRegister in the log, so the new account signs in only after it is
        // registered.
        assertTrue(calls.toString(), calls.indexOf("Login") > calls.indexOf("UserRegister"));
    }

    @Test
    public void signInListsThePrintersAndAPagePrintsThroughTheServiceWithoutPremium() throws Exception {
        ActivityPrinterDetails screen = LocalPrinter.printerPane("business").get();
        ListView list = screen.findViewById(android.R.id.list);

        // Bad credentials: the server's own message is shown and nothing is listed.
        signIn("wrong");
        // Waits for a dialog whose message carries the server's own text with the pane's "Error: "
        // prefix.
        waitFor("no error shown", () -> showing() != null
                && String.valueOf(shadowOf(showing()).getMessage()).contains("Error: Invalid login"));
        assertEquals(0, list.getAdapter().getCount());
        // Dismissed so that later showing() checks find the next sign-in dialog instead of this
        // one.
        showing().dismiss();

        // Good credentials: the printers that are online are listed.
        screen.findViewById(R.id.button_accounts).performClick();
        signIn("secret");
        // Only the online printer, "Office laser", is listed.
        waitFor("no printers listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("Office laser", ((Printer2) list.getAdapter().getItem(0)).getName());
        assertEquals(8, ((Printer2) list.getAdapter().getItem(0)).getType());

        // Tapping it makes it the current printer and closes the screen.
        shadowOf(list).performItemClick(0);
        // Selecting a printer ends the screen, so isFinishing shows the choice was accepted.
        waitFor("the printer was not set up", screen::isFinishing);
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals("Office laser", app.getDriverInstaller().getCurrentPrinter().getName());

        // Printed from the text preview without premium: no upgrade is asked, the job is posted,
        // its page uploaded to the post address and the job closed.
        Activity preview = LocalPrinter.textPreview("Printed through the cloud");
        TextView description = preview.findViewById(R.id.preview_description);
        // The description is filled only after the preview has counted its pages; printing before
        // that would have nothing to send.
        waitFor("the preview counted no pages", () -> description.getVisibility() == View.VISIBLE && description.length() > 0);
        preview.findViewById(R.id.button_print).performClick();
        // found among all shown dialogs: the preview's own progress dialogs may come after it
        AlertDialog[] options = {null};
        // A one-element array lets the lambda hand back the dialog it found. Every shown dialog is
        // scanned, and the last one still showing with the print-options title wins.
        waitFor("no print options", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && app.getString(R.string.print_options)
                        .equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) options[0] = (AlertDialog) d;
            }
            return options[0] != null;
        });
        options[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // UpdateJob closes the job, so the test waits for it and then checks that the earlier
        // calls were logged.
        waitFor("the job was not closed", () -> calls.contains("UpdateJob"));
        assertTrue(calls.toString(), calls.contains("PrePostJob2"));
        // The line combines job id 42 from PrePostJob2, page "1/1" and token tok-1 from Login, so
        // it shows the upload used the values the server handed out.
        assertTrue(calls.toString(), calls.contains("upload 42 1/1 tok-1"));
        // FF D8 is the JPEG start-of-image marker, so the uploaded page starts as a JPEG.
        assertEquals((byte) 0xFF, pages.get(0)[0]);
        assertEquals((byte) 0xD8, pages.get(0)[1]);
        // The page holds the band's JPEG up to its end marker, and nothing after it.
        byte[] page = pages.get(0);
        assertEquals((byte) 0xFF, page[page.length - 2]);
        assertEquals((byte) 0xD9, page[page.length - 1]);
    }
}
