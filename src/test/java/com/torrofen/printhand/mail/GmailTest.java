/*
 * Serves the Gmail REST API and the token endpoint from one handler on LocalHttps, which setUp
 * starts for the two Google host names and tearDown closes, and drives the app's Gmail screens
 * with Robolectric against it. Tokens are either seeded into the default shared preferences before
 * the details screen is built or delivered through the sign-in activity's result. The handler
 * accepts only the access token fresh, so a seeded expired token forces a call to /token, which is
 * recorded in refreshes or, when refuseRefresh is set, refused. Thread bodies come from thread(),
 * which needs png from setUp for the attachment size and data. The first test follows a thread's
 * print button and attachment link into the preview screens and prints each to a LocalPrinter.
 */
package com.torrofen.printhand.mail;

import static com.torrofen.printhand.mail.LocalPrinter.idle;
import static com.torrofen.printhand.mail.LocalPrinter.nextStarted;
import static com.torrofen.printhand.mail.LocalPrinter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.torrofen.printhand.LocalHttps;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ActivityEmailConversation;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.ActivityPreviewWebPages;
import com.torrofen.printhand.ui.FragmentDetailsGmail;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gmail: with tokens in the preferences Gmail reads, the Gmail pane lists the labels and
 * the inbox's threads from the Gmail REST API served on 127.0.0.1 (LocalHttps); a thread of two
 * messages with a picture attached opens, and its text and its attachment print to a raw printer
 * at 127.0.0.1. An expired access token is refreshed at the token endpoint.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MailTest.ShadowLoadedWebView.class})
public class GmailTest {
    private LocalHttps https;
    // Blue 40x30 image from setUp; its length is both the attachment size in message m2 and the
    // size sent in the attachment response.
    private byte[] png;
    // Set by a test before the screen is built; volatile because the handler reads it on the HTTP
    // server's thread.
    private volatile boolean refuseRefresh;
    /** The refresh requests' form bodies. */
    private final List<String> refreshes = new CopyOnWriteArrayList<>();

    // Takes alternating key and value arguments; an odd count throws
    // ArrayIndexOutOfBoundsException when the last key has no value.
    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object;
    }

    // Builds Gmail's header list shape, an array of {name, value} objects from alternating
    // arguments; with no arguments it returns an empty array.
    private static JSONArray headers(String... pairs) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; i < pairs.length; i += 2) array.put(json("name", pairs[i], "value", pairs[i + 1]));
        return array;
    }

    // Gmail bodies use the URL-safe Base64 alphabet; Java's URL encoder keeps the = padding.
    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    /** Gmail's threads as the API describes them: t1 (two messages, a picture attached), t2. */
    private JSONObject thread(String id) throws Exception {
        // Any id other than t2 returns t1, so the batch path and the single-thread path serve the
        // same data for it.
        if (id.equals("t2")) {
            return json("messages", new JSONArray().put(json("id", "m3", "labelIds", new JSONArray().put("INBOX"),
                    "snippet", "Lunch at noon?", "payload", json("mimeType", "text/plain", "filename", "",
                            "headers", headers("From", "Carol Example <carol@example.com>", "Subject", "Lunch",
                                    "Date", "Mon, 14 Dec 2026 09:00:00 +0000", "Content-Type", "text/plain"),
                            "body", json("size", 14, "data", base64("Lunch at noon?".getBytes()))))));
        }
        // A body size of 31 is the length of its text, just as 20 and 14 are for the other two
        // texts.
        JSONObject first = json("id", "m1", "labelIds", new JSONArray().put("INBOX"), "snippet", "Hello Ann",
                "payload", json("mimeType", "text/plain", "filename", "",
                        "headers", headers("From", "Bob Example <bob@example.com>", "To", "ann@example.com",
                                "Subject", "Invoice", "Date", "Mon, 14 Dec 2026 10:00:00 +0000",
                                "Content-Type", "text/plain"),
                        "body", json("size", 31, "data", base64("Hello Ann, the invoice follows.".getBytes()))));
        // m2 is multipart with an empty body of its own; its parts are a 20-character text and a
        // PNG that carries only an attachmentId, so the PNG's bytes have to come from the
        // attachments path.
        JSONObject second = json("id", "m2", "labelIds", new JSONArray().put("INBOX").put("UNREAD"),
                "snippet", "Here it is", "payload", json("mimeType", "multipart/mixed", "filename", "",
                        "headers", headers("From", "Ann <ann@example.com>", "To", "bob@example.com",
                                "Subject", "Re: Invoice", "Date", "Mon, 14 Dec 2026 11:00:00 +0000",
                                "Content-Type", "multipart/mixed; boundary=x"),
                        "body", json("size", 0),
                        "parts", new JSONArray()
                                .put(json("mimeType", "text/plain", "filename", "", "headers", headers(),
                                        "body", json("size", 20, "data", base64("Here is the invoice.".getBytes()))))
                                .put(json("mimeType", "image/png", "filename", "invoice.png",
                                        "headers", headers("Content-Type", "image/png"),
                                        "body", json("attachmentId", "a1", "size", png.length)))));
        return json("messages", new JSONArray().put(first).put(second));
    }

    /** The Gmail API (which accepts only the access token "fresh") and Google's token endpoint. */
    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        // The body is read for every request, since both the token form and the batch request live
        // in it.
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // /token is checked before the Authorization header, so refresh requests need no bearer
        // token.
        if (path.equals("/token") && refuseRefresh) {
            LocalHttps.reply(exchange, 400, "application/json", "{\"error\": \"invalid_grant\"}".getBytes(), false);
        } else if (path.equals("/token")) {
            // Records the form body for expiredTokenIsRefreshed and answers with access token
            // fresh and expires_in 3600.
            refreshes.add(request);
            LocalHttps.reply(exchange, 200, "application/json", json("access_token", "fresh", "expires_in", 3600)
                    .toString().getBytes(), false);
        } else if (!"Bearer fresh".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            // Any API call without Bearer fresh gets 401, which is how a seeded expired token is
            // rejected.
            LocalHttps.reply(exchange, 401, "application/json", "{}".getBytes(), false);
        } else if (path.equals("/gmail/v1/users/me/labels")) {
            // CHAT is served here, yet the label dialog in the first test does not list it.
            LocalHttps.reply(exchange, 200, "application/json", json("labels", new JSONArray()
                    .put(json("id", "INBOX", "name", "INBOX")).put(json("id", "UNREAD", "name", "UNREAD"))
                    .put(json("id", "CHAT", "name", "CHAT"))
                    .put(json("id", "Label_1", "name", "Receipts"))).toString().getBytes(), true);
        } else if (path.equals("/gmail/v1/users/me/profile")) {
            LocalHttps.reply(exchange, 200, "application/json", json("emailAddress", "ann@example.com").toString().getBytes(), true);
        } else if (path.equals("/gmail/v1/users/me/threads")) {
            JSONArray threads = new JSONArray();
            // Only a query naming labelIds=INBOX gets t1 and t2; any other label lists nothing.
            if (query.contains("labelIds=INBOX")) threads.put(json("id", "t1")).put(json("id", "t2"));
            LocalHttps.reply(exchange, 200, "application/json", json("threads", threads).toString().getBytes(), true);
        } else if (path.startsWith("/gmail/v1/users/me/threads/")) {
            // The thread id is the last path segment.
            LocalHttps.reply(exchange, 200, "application/json", thread(path.substring(path.lastIndexOf('/') + 1))
                    .toString().getBytes(), true);
        } else if (path.equals("/gmail/v1/users/me/messages/m2/attachments/a1")) {
            // The data is the whole PNG in URL-safe Base64, and the size is png.length.
            String body = "{\n \"size\": " + png.length + ",\n \"data\": \"" + base64(png) + "\"\n}\n";
            LocalHttps.reply(exchange, 200, "application/json", body.getBytes(), true);
        } else if (path.equals("/batch/gmail/v1")) {
            // One part a requested thread, in the request's order, each an HTTP response.
            StringBuilder batch = new StringBuilder();
            // Each GET of a thread inside the batch body yields one part, in request order. Ids
            // are matched up to a question mark, so a GET with no query string gets no part.
            Matcher get = Pattern.compile("GET /gmail/v1/users/me/threads/(\\w+)\\?").matcher(request);
            while (get.find()) {
                batch.append("--batch_b1\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 200 OK\r\n")
                        .append("Content-Type: application/json\r\n\r\n").append(thread(get.group(1))).append("\r\n");
            }
            // Closing delimiter; its boundary name matches the one in the Content-Type of the
            // reply.
            batch.append("--batch_b1--\r\n");
            LocalHttps.reply(exchange, 200, "multipart/mixed; boundary=batch_b1", batch.toString().getBytes(), true);
        } else {
            // Unknown paths get 404 with the path as the body.
            LocalHttps.reply(exchange, 404, "text/plain", path.getBytes(), false);
        }
    }

    @Before
    public void setUp() throws Exception {
        png = LocalPrinter.png(40, 30, Color.BLUE);
        // One context on / sends every path of both hosts to serve().
        https = LocalHttps.start("www.googleapis.com", "oauth2.googleapis.com");
        https.server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                // An exception in serve() still completes the exchange, as a 500 carrying the
                // exception's text.
                LocalHttps.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(), false);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        https.close();
    }

    private static void seedTokens(String access) {
        // commit() writes synchronously, so the tokens are stored before the details screen reads
        // them; the refresh token is r1, which the refresh test looks for.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("google_mail_refresh_token", "r1").putString("google_mail_access_token", access).commit();
    }

    private static List<Gmail.ThreadSummary> threads(ListView list) {
        List<Gmail.ThreadSummary> threads = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // A null adapter gives an empty list so that waitFor can poll before the pane sets one;
        // items that are not ThreadSummary are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Gmail.ThreadSummary) threads.add((Gmail.ThreadSummary) adapter.getItem(i));
        }
        return threads;
    }

    /** Opens the Gmail pane and waits for its inbox's two threads. */
    private static FragmentDetailsGmail openInbox(ActivityDetails details) throws Exception {
        FragmentDetailsGmail pane = (FragmentDetailsGmail) details.getSupportFragmentManager()
                .findFragmentById(R.id.details_content);
        // Two is the number of threads served for INBOX.
        waitFor("the threads were not listed", () -> threads(pane.listView).size() == 2);
        return pane;
    }

    @Test
    public void labelsAndThreadsListAndAThreadWithAttachmentPrints() throws Exception {
        // The seeded token is already fresh, so no refresh happens here.
        seedTokens("fresh");
        try (LocalPrinter printer = new LocalPrinter()) {
            ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class,
                    new Intent().putExtra("type", "gmail")).setup().get();
            FragmentDetailsGmail pane = openInbox(details);
            // Threads keep the served order, t1 then t2.
            Gmail.ThreadSummary invoice = threads(pane.listView).get(0);
            assertEquals("Invoice", invoice.subject);
            // The user's own address shows as "me"; the count of the thread's messages follows.
            assertEquals("Bob Example, " + details.getString(R.string.me) + " (2)", invoice.participants);
            assertTrue(invoice.hasAttachments);
            assertEquals("Lunch", threads(pane.listView).get(1).subject);
            pane.getView().findViewById(R.id.button_label).performClick();
            // Idling lets the label dialog appear before the latest-dialog lookup.
            idle();
            Adapter labels = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
            List<Object> names = new ArrayList<>();
            for (int i = 0; i < labels.getCount(); i++) names.add(labels.getItem(i));
            // The served ids show as localized names, CHAT is left out and all mail appears
            // although it is not served.
            assertEquals(List.of(details.getString(R.string.inbox), details.getString(R.string.unread),
                    details.getString(R.string.all_mail), "Receipts"), names);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            ListView list = pane.listView;
            // Clicking the first thread starts the conversation only as an intent, which
            // nextStarted returns; the activity is then built from that intent.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            Intent started = nextStarted(details, ActivityEmailConversation.class);
            assertEquals("t1", started.getStringExtra("thread_id"));
            Activity conversation = Robolectric.buildActivity(ActivityEmailConversation.class, started).setup().get();
            WebView page = conversation.findViewById(R.id.web_view);
            // The HTML arrives after the conversation loads, so the wait is on the last
            // loadDataWithBaseURL call carrying the conversation header.
            waitFor("the thread was not shown",
                    () -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("conversationHeaderDiv"));
            String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("Hello Ann, the invoice follows."));
            assertTrue(html, html.contains("Here is the invoice."));
            assertTrue(html, html.contains("<b>invoice.png</b>"));

            conversation.findViewById(R.id.button_print).performClick();
            // The print button starts the web-page preview, which is handed to the LocalPrinter.
            Intent preview = nextStarted(conversation, ActivityPreviewWebPages.class);
            assertEquals(1, printer.print(preview, 1));

            // The attachment link is taken from a location='...' handler in the HTML and given to
            // the WebView client as if the page had navigated there, which opens the image
            // preview.
            Matcher link = Pattern.compile("location='([^']+)'").matcher(html);
            assertTrue(html, link.find());
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
            Intent picture = nextStarted(conversation, ActivityPreviewImages.class);
            assertEquals(1, printer.print(picture, 1));
        }
    }

    @Test
    public void signInFromTheSignInButtonListsTheInbox() throws Exception {
        ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class,
                new Intent().putExtra("type", "gmail")).setup().get();
        FragmentDetailsGmail pane = (FragmentDetailsGmail) details.getSupportFragmentManager()
                .findFragmentById(R.id.details_content);
        android.widget.Button account = pane.getView().findViewById(R.id.button_account);
        // No tokens are seeded, so the account button offers sign-in.
        assertEquals(details.getString(R.string.sign_in_with_google), account.getText().toString());
        account.performClick();
        Intent signIn = nextStarted(details, com.torrofen.cloudapi.AuthActivity.class);
        // Delivers the sign-in result, carrying access token fresh and refresh token r2, as
        // AuthActivity's result.
        shadowOf(details).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fresh").putExtra("refresh_token", "r2"));
        openInbox(details);
        assertEquals(details.getString(R.string.logout), account.getText().toString());
        // The refresh token from the sign-in result is what ends up stored.
        assertEquals("r2", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("google_mail_refresh_token", null));
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        // The seeded token gets 401, so the inbox can list only after a refresh with r1.
        seedTokens("expired");
        openInbox(Robolectric.buildActivity(ActivityDetails.class, new Intent().putExtra("type", "gmail"))
                .setup().get());
        // Exactly one refresh request, and its form carries both the refresh token and the grant
        // type.
        assertEquals(1, refreshes.size());
        assertTrue(refreshes.get(0), refreshes.get(0).contains("refresh_token=r1"));
        assertTrue(refreshes.get(0), refreshes.get(0).contains("grant_type=refresh_token"));
        // The refreshed access token is written back to the preferences.
        assertEquals("fresh", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("google_mail_access_token", null));
    }

    @Test
    public void refusedRefreshShowsTheGmailError() throws Exception {
        seedTokens("expired");
        // Set before the screen is built, so even the first refresh gets 400 invalid_grant.
        refuseRefresh = true;
        ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class,
                new Intent().putExtra("type", "gmail")).setup().get();
        // Progress dialogs also count as the latest alert dialog, so they are passed over until
        // the error dialog shows.
        waitFor("no error was shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Only the prefix is checked; the rest of the message is left open.
        assertTrue(error, error.startsWith(details.getString(R.string.gmail_error)));
    }
}
