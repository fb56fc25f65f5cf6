package com.torrofen.printhand.mail;

import static com.torrofen.printhand.mail.LocalPrinter.idle;
import static com.torrofen.printhand.mail.LocalPrinter.nextStarted;
import static com.torrofen.printhand.mail.LocalPrinter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ActivityEmailConversation;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.ActivityPreviewWebPages;
import com.torrofen.printhand.ui.FragmentDetailsEmails;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import http.MailMessage;

/**
 * IMAP and POP3: an account is added in the e-mail pane as the user types it, against
 * a GreenMail server on 127.0.0.1; its folders and messages are listed, a message with a picture
 * attached opens, and its text and its attachment print to a raw printer at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MailTest.ShadowLoadedWebView.class})
public class MailTest {
    // Created in setUp and stopped in tearDown, so each test starts with a fresh server holding
    // only the two messages delivered there.
    private GreenMail mail;

    /**
     * Robolectric's WebView lays out nothing: this one, once a page is loaded, has the size of a
     * loaded page (800 x 1000), so that the message can be cut into a page for printing.
     */
    @Implements(WebView.class)
    public static class ShadowLoadedWebView extends ShadowWebView {
        /**
         * The shadowed WebView itself; onMeasure needs it because the measured size must be set on
         * the real view.
         */
        @RealObject
        WebView real;

        /**
         * Both specs are ignored and every measure pass reports 800 x 1000; setMeasuredDimension
         * is protected on View and the shadow is not a View subclass, so it is reached by
         * reflection with setAccessible.
         */
        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) throws Exception {
            Method set = View.class.getDeclaredMethod("setMeasuredDimension", int.class, int.class);
            set.setAccessible(true);
            set.invoke(real, 800, 1000);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The numbers 3143 and 3110 are only the requested defaults; dynamicPort lets the server
        // take free ports, so addAccount reads the real port from getImap() or getPop3() rather
        // than using these constants.
        mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort()});
        mail.start();
        // Login "ann" and password "secret" are what addAccount types; the wrong-password test
        // types another password against this same user.
        GreenMailUser ann = mail.setUser("ann@example.com", "ann", "secret");
        // This mailbox sits beside INBOX, which is why the IMAP test expects exactly two folder
        // names in the picker.
        mail.getManagers().getImapHostManager().createMailbox(ann, "Work");
        Session session = Session.getInstance(new Properties());
        MimeMessage lunch = new MimeMessage(session);
        lunch.setFrom(new InternetAddress("carol@example.com", "Carol Example"));
        lunch.setRecipients(MimeMessage.RecipientType.TO, "ann@example.com");
        lunch.setSubject("Lunch");
        // Dated an hour before the invoice, so a newest-first list shows "Invoice" at position 0
        // and "Lunch" at position 1.
        lunch.setSentDate(new Date(System.currentTimeMillis() - 3600000));
        lunch.setText("Lunch at noon?");
        ann.deliver(lunch);
        MimeMessage invoice = new MimeMessage(session);
        invoice.setFrom(new InternetAddress("bob@example.com", "Bob Example"));
        invoice.setRecipients(MimeMessage.RecipientType.TO, "ann@example.com");
        invoice.setSubject("Invoice");
        invoice.setSentDate(new Date());
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Hello Ann, the invoice is attached.");
        MimeBodyPart picture = new MimeBodyPart();
        // A 400 x 300 solid red PNG; with its file name and attachment disposition, the
        // conversation page shows it as a bold link that opens the picture preview.
        picture.setDataHandler(new DataHandler(new ByteArrayDataSource(LocalPrinter.png(400, 300, Color.RED), "image/png")));
        picture.setFileName("invoice.png");
        picture.setDisposition(MimeBodyPart.ATTACHMENT);
        invoice.setContent(new MimeMultipart(text, picture));
        // Updates the multipart headers before delivery.
        invoice.saveChanges();
        ann.deliver(invoice);
    }

    @After
    public void tearDown() {
        // Releases the server's ports so the next test's setUp can start again.
        mail.stop();
    }

    /** Opens the e-mail pane and adds an account through its dialog, typed as a user would. */
    private FragmentDetailsEmails addAccount(ActivityDetails details, boolean pop3, String password) {
        // The e-mail pane is the fragment that openPane's activity places in details_content.
        FragmentDetailsEmails pane = (FragmentDetailsEmails) details.getSupportFragmentManager()
                .findFragmentById(R.id.details_content);
        pane.getView().findViewById(R.id.button_account).performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The add-account entry is expected as the picker's last item, so clicking index count - 1
        // chooses it whatever accounts come before it.
        assertEquals(details.getString(R.string.add_account), picker.getListView().getAdapter()
                .getItem(picker.getListView().getAdapter().getCount() - 1));
        shadowOf(picker).clickOnItem(picker.getListView().getAdapter().getCount() - 1);
        idle();
        // The form is found by its fragment tag; SSL is left off because both server setups are
        // plain, and the radio button picks the protocol that matches the port typed just before.
        Dialog form = ((DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag("DialogFragmentMailAuth")).getDialog();
        ((EditText) form.findViewById(R.id.edit_login)).setText("ann");
        ((EditText) form.findViewById(R.id.edit_password)).setText(password);
        ((EditText) form.findViewById(R.id.mail_host)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.mail_port)).setText(String.valueOf(
                (pop3 ? mail.getPop3() : mail.getImap()).getPort()));
        ((CheckBox) form.findViewById(R.id.mail_ssl)).setChecked(false);
        ((RadioButton) form.findViewById(pop3 ? R.id.protocol_pop3 : R.id.protocol_imap)).setChecked(true);
        ((AlertDialog) form).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Returns without waiting: the login and listing run later, so callers wait through
        // subjects or waitFor.
        return pane;
    }

    private static ActivityDetails openPane() {
        // The "emails" type extra makes the details activity show the e-mail pane.
        return Robolectric.buildActivity(ActivityDetails.class, new Intent().putExtra("type", "emails"))
                .setup().get();
    }

    /** The subjects the pane's list shows, once it shows the expected number of messages. */
    private static List<String> subjects(FragmentDetailsEmails pane, int count) throws Exception {
        // Keeps waiting while the count differs, whether more or fewer messages are listed, and
        // fails after LocalPrinter's 30 s limit.
        waitFor("the messages were not listed", () -> messages(pane.listView).size() == count);
        List<String> subjects = new ArrayList<>();
        for (MailMessage message : messages(pane.listView)) subjects.add(message.getSubject());
        return subjects;
    }

    private static List<MailMessage> messages(ListView list) {
        List<MailMessage> messages = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // The list may have no adapter before its first load; items that are not MailMessage are
        // left out, so the count covers messages only.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MailMessage) messages.add((MailMessage) adapter.getItem(i));
        }
        return messages;
    }

    /** Taps the message in the list and opens the conversation it starts; returns its web view. */
    private static WebView open(ActivityDetails details, FragmentDetailsEmails pane, int position) throws Exception {
        ListView list = pane.listView;
        // The position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // nextStarted passes over other starts, such as the splash screen, until the conversation
        // activity is started.
        Intent started = nextStarted(details, ActivityEmailConversation.class);
        ActivityEmailConversation conversation = Robolectric.buildActivity(ActivityEmailConversation.class, started)
                .setup().get();
        WebView page = conversation.findViewById(R.id.web_view);
        // Earlier loads that lack the closing table and body tags keep the wait going, so the
        // returned page holds the full message.
        waitFor("the message was not shown",
                () -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("</table></body>"));
        return page;
    }

    @Test
    public void imapAccountListsFoldersAndPrintsMessageWithAttachment() throws Exception {
        // The constructor sets up the raw printer and the paid state before anything prints; close
        // stops the printer's server and clears the owned purchases.
        try (LocalPrinter printer = new LocalPrinter()) {
            ActivityDetails details = openPane();
            FragmentDetailsEmails pane = addAccount(details, false, "secret");
            // Newest first.
            assertEquals(List.of("Invoice", "Lunch"), subjects(pane, 2));
            // After a successful login the account button shows the login instead of the generic
            // label.
            assertEquals("ann", ((android.widget.Button) pane.getView().findViewById(R.id.button_account))
                    .getText().toString());
            pane.getView().findViewById(R.id.button_label).performClick();
            idle();
            Adapter folders = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
            List<Object> names = new ArrayList<>();
            for (int i = 0; i < folders.getCount(); i++) names.add(folders.getItem(i));
            // The first folder is the app's localized inbox name, not the server's "INBOX".
            assertEquals(List.of(details.getString(R.string.inbox), "Work"), names);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            WebView page = open(details, pane, 0);
            String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("Hello Ann, the invoice is attached."));
            assertTrue(html, html.contains("Bob Example"));
            assertTrue(html, html.contains("<b>invoice.png</b>"));

            // The message's text prints from the page the web view shows.
            page.getRootView().findViewById(R.id.button_print).performClick();
            // The web view's context is the conversation activity, and the print tap starts the
            // web page preview from there.
            Intent preview = nextStarted((android.app.Activity) page.getContext(), ActivityPreviewWebPages.class);
            // One page is expected in the preview and one ESC/POS raster at the printer; the 800 x
            // 1000 size from the shadow web view is what gives the page its height.
            assertEquals(1, printer.print(preview, 1));

            // Tapping the attachment's link downloads it into the picture preview, which prints it.
            Matcher link = Pattern.compile("location='([^']+)'").matcher(html);
            assertTrue(html, link.find());
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
            Intent picture = nextStarted((android.app.Activity) page.getContext(), ActivityPreviewImages.class);
            // The picture preview is started with the attachment's MIME type.
            assertEquals("image/png", picture.getType());
            assertEquals(1, printer.print(picture, 1));
        }
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        // No printer is set up, because this test ends at the login error.
        ActivityDetails details = openPane();
        FragmentDetailsEmails pane = addAccount(details, false, "wrong");
        // The login progress is itself an AlertDialog subclass, so the wait skips a ProgressDialog
        // and holds until the error dialog takes its place.
        waitFor("no error was shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Only a case-insensitive "fail" is required, so the check does not depend on the server's
        // exact wording.
        assertTrue(error, error.toLowerCase().contains("fail"));
        // The button keeps the generic "accounts" label, showing that no account was selected.
        assertEquals(details.getString(R.string.accounts), ((android.widget.Button) pane.getView()
                .findViewById(R.id.button_account)).getText().toString());
    }

    @Test
    public void pop3AccountIsKeptAndOpensMessageWithAttachment() throws Exception {
        // The same flow over POP3, without printing.
        FragmentDetailsEmails pane = addAccount(openPane(), true, "secret");
        assertEquals(List.of("Invoice", "Lunch"), subjects(pane, 2));
        // The pane opened again selects the saved account and lists its inbox.
        ActivityDetails details = openPane();
        pane = (FragmentDetailsEmails) details.getSupportFragmentManager().findFragmentById(R.id.details_content);
        assertEquals(List.of("Invoice", "Lunch"), subjects(pane, 2));
        String html = shadowOf(open(details, pane, 0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Hello Ann, the invoice is attached."));
        assertTrue(html, html.contains("<b>invoice.png</b>"));

        // Removing the account from the picker forgets it and empties the pane.
        pane.getView().findViewById(R.id.button_account).performClick();
        idle();
        ListView accounts = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row 0 holds the only saved account; its remove button is tapped inside the picker's
        // list.
        accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.bt_remove_account).performClick();
        idle();
        assertEquals(details.getString(R.string.accounts), ((android.widget.Button) pane.getView()
                .findViewById(R.id.button_account)).getText().toString());
        // Both stores must be emptied: the "mail_accounts" preferences hold no entries, and the
        // activity's own preferences keep an empty JSON object as the account list.
        assertEquals(0, details.getSharedPreferences("mail_accounts", 0).getAll().size());
        assertEquals("{}", details.getPreferences(0).getString("mailAccountsList", null));
    }
}
