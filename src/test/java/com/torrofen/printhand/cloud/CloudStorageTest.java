/*
 * Checks the cloud storage panes end to end against a local HTTPS server that answers every
 * service host from one handler, serve, which logs each request's host and path and builds replies
 * from the ITEMS table. Tests seed tokens into the CLOUD preferences, open ActivityDetails for a
 * source type, and poll the explorer's list adapter until the expected names appear, then click
 * rows and hand the started preview intent to LocalPrinter to print or save. The requests list is
 * written by server threads and read by the test thread, hence copy-on-write. tearDown closes the
 * server and resets the Google Drive pane's static text filter so one test's search does not carry
 * into the next.
 */
package com.torrofen.printhand.cloud;

import static com.torrofen.printhand.mail.LocalPrinter.idle;
import static com.torrofen.printhand.mail.LocalPrinter.nextStarted;
import static com.torrofen.printhand.mail.LocalPrinter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.sun.net.httpserver.HttpExchange;
import com.torrofen.cloudapi.AuthActivity;
import com.torrofen.printhand.LocalHttps;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.shadows.ShadowPdfDocument;
import com.torrofen.printhand.shadows.ShadowPdfRenderer;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.FragmentDetailsGDrive;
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

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import app.files.FileItem;
import cloud.CloudFileData;

/**
 * Dropbox, Box, OneDrive and Google Drive, each served on 127.0.0.1 (LocalHttps) as a
 * folder of two files answered in the service's own REST shapes, one file a page. With a token in
 * the "CLOUD" preferences the source's pane lists both, a search by name finds one, and opening it
 * prints its page to a raw printer at 127.0.0.1. Without a token the sign-in stand-in is offered
 * and nothing is listed until it returns tokens; expired tokens are refreshed, a refused refresh
 * signs out; a file the Box app opens reaches BoxReceiver and prints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfRenderer.class, ShadowPdfRenderer.Page.class})
public class CloudStorageTest {
    /** The drive: id, parent id ("0" the root), name; a name without a dot is a folder. */
    private static final String[][] ITEMS = {{"1", "0", "receipt.png"}, {"2", "0", "notes.txt"},
            {"3", "0", "archive"}, {"4", "3", "receipt-old.png"}, {"5", "3", "tall.pdf"}, {"6", "3", "wide.pdf"}};
    private LocalHttps https;
    private byte[] png;
    // Each request's host and path in order of arrival, appended from the server's handler threads
    // and read by the tests.
    private final List<String> requests = new CopyOnWriteArrayList<>();

    // Builds an object from alternating keys and values; keys must be Strings, and an odd count
    // throws on the last key's missing value.
    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object;
    }

    // Bodies by id: ids 5 and 6 are two-page PDFs whose two size arguments are 216 and 432,
    // swapped between them; id 2 is a short UTF-8 text; every other id, folders and unknown ids
    // included, gets the red PNG.
    private byte[] content(String id) throws IOException {
        // The PDFs: two pages each, portrait and landscape.
        if (id.equals("5") || id.equals("6")) return ShadowPdfRenderer.document(id.equals("5") ? 216 : 432, id.equals("5") ? 432 : 216, 2);
        return id.equals("2") ? "Milk, bread".getBytes(StandardCharsets.UTF_8) : png;
    }

    // Linear scan of ITEMS; an unknown id returns null, and a caller that indexes the result then
    // throws a NullPointerException.
    private static String[] item(String id) {
        for (String[] item : ITEMS) if (item[0].equals(id)) return item;
        return null;
    }

    /**
     * As the service lists them: a folder's children (parent not null), or the files whose names
     * contain the query.
     */
    private JSONArray entries(String service, String parent, String query) throws Exception {
        JSONArray array = new JSONArray();
        for (String[] item : ITEMS) {
            String id = item[0], name = item[2];
            boolean folder = !name.contains(".");
            // With a parent, keeps only its children, folders included; without one, keeps files
            // whose name contains query, never folders. For example, parent 3 yields items 4, 5
            // and 6, and query receipt yields items 1 and 4.
            if (parent != null ? !item[1].equals(parent) : folder || !name.contains(query)) continue;
            switch (service) {
                case "dropbox":
                    array.put(json(".tag", folder ? "folder" : "file", "name", name, "id", "id:" + id,
                            "path_lower", (item[1].equals("0") ? "" : "/" + item(item[1])[2]) + "/" + name));
                    break;
                case "box":
                    array.put(json("type", folder ? "folder" : "file", "id", id, "name", name));
                    break;
                case "onedrive":
                    // OneDrive marks the kind by an empty folder or file object rather than by a
                    // type field.
                    array.put(json("id", id, "name", name, folder ? "folder" : "file", new JSONObject()));
                    break;
                default:
                    // Any service but the three above gets the Drive shape: title, trashed label,
                    // the folder MIME type for folders, one parent with isRoot, and a download URL
                    // that the alt=media branch of serve answers.
                    array.put(json("id", id, "title", name, "labels", json("trashed", false),
                            "mimeType", folder ? "application/vnd.google-apps.folder" : id.equals("2") ? "text/plain" : "image/png",
                            "parents", new JSONArray().put(json("id", item[1], "isRoot", item[1].equals("0"))),
                            "downloadUrl", "https://www.googleapis.com/drive/v2/files/" + id + "?alt=media"));
            }
        }
        return array;
    }

    /** The id in a path such as /2.0/folders/{id}/items: the segment before the last. */
    private static String idIn(String path) {
        String[] segments = path.split("/");
        // For /2.0/folders/3/items this is 3; for /v1.0/me/drive/items/root/children it is root. A
        // path with fewer than two segments throws.
        return segments[segments.length - 2];
    }

    /** One page of a listing: the entry at from, or none. */
    private static JSONArray page(JSONArray all, int from) throws Exception {
        // One entry per page makes each client follow its service's paging across the three or
        // four entries of a folder.
        return from < all.length() ? new JSONArray().put(all.get(from)) : new JSONArray();
    }

    /**
     * The four services' APIs, which accept only the access token "t" and list one entry a page,
     * and their token endpoints, which take the refresh token "r" only.
     */
    private void serve(HttpExchange exchange) throws Exception {
        // Drops a trailing port from the Host header so the host compares against the bare names
        // given to LocalHttps.start.
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Logged before any branch, so token calls, temporary links and refused calls all appear
        // in requests.
        requests.add(host + path);
        if (path.endsWith("/token")) {
            // Only refresh token r followed by another form field is granted, as access token t
            // and refresh token r; any other value, such as revoked, gets 400 with invalid_grant.
            boolean granted = body.contains("refresh_token=r&");
            LocalHttps.reply(exchange, granted ? 200 : 400, "application/json", (granted ? json("access_token", "t",
                    "refresh_token", "r") : json("error", "invalid_grant")).toString().getBytes(), false);
        } else if (path.startsWith("/temp/")) {
            // A temporary link (Dropbox's, or one the Box app hands over) carries its own authorisation.
            LocalHttps.reply(exchange, 200, "application/octet-stream", content(path.substring(6)), false);
        } else if (!"Bearer t".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            // Every later branch needs exactly Bearer t, so the access token old gets 401; token
            // calls and temporary links are checked before this and need no header.
            LocalHttps.reply(exchange, 401, "application/json", "{}".getBytes(), false);
        } else if (host.equals("api.dropboxapi.com") && path.startsWith("/2/files/list_folder")) {
            // The cursor names the folder and the next entry.
            JSONObject request = new JSONObject(body);
            // An empty path is the root, 0, and /archive is folder 3; any other path maps to ?,
            // which matches no parent and lists nothing.
            String folder = request.optString("path").isEmpty() ? "0" : request.getString("path").equals("/archive") ? "3" : "?";
            // A later request carries the cursor folder:next; a first request has none and starts
            // at folder:0. For the root's three entries the first reply has cursor 0:1 and
            // has_more true, and the third has cursor 0:3 and has_more false.
            String[] cursor = request.optString("cursor", folder + ":0").split(":");
            int from = Integer.parseInt(cursor[1]);
            JSONArray all = entries("dropbox", cursor[0], null);
            LocalHttps.reply(exchange, 200, "application/json", json("entries", page(all, from), "cursor", cursor[0] + ":" + (from + 1),
                    "has_more", from + 1 < all.length()).toString().getBytes(), false);
        } else if (host.equals("api.dropboxapi.com") && path.equals("/2/files/get_temporary_link")) {
            String file = new JSONObject(body).getString("path");
            String id = null;
            // Finds the id by the name that ends the requested path, and answers with a /temp/
            // link on the content host, which the earlier branch serves without a token.
            for (String[] item : ITEMS) if (file.endsWith("/" + item[2])) id = item[0];
            LocalHttps.reply(exchange, 200, "application/json", json("link", "https://content.dropboxapi.com/temp/" + id)
                    .toString().getBytes(), false);
        } else if (host.equals("api.box.com") && path.matches("/2.0/folders/\\d/items")) {
            // total_count gives the folder's full size while entries holds only the one at offset,
            // so listing a folder takes one request per entry.
            int from = Integer.parseInt(query.replaceFirst(".*offset=(\\d+).*", "$1"));
            JSONArray all = entries("box", idIn(path), null);
            LocalHttps.reply(exchange, 200, "application/json", json("total_count", all.length(), "entries", page(all, from),
                    "offset", from, "limit", 100).toString().getBytes(), false);
        } else if (host.equals("api.box.com") && path.matches("/2.0/files/\\d/content")) {
            LocalHttps.reply(exchange, 200, "application/octet-stream", content(idIn(path)), false);
        } else if (host.equals("graph.microsoft.com") && path.matches("/v1.0/me/drive/items/(root|\\d)/children")) {
            // A first request has no query; a next link's query is $skiptoken=n, and the number
            // after the first = is the start index.
            int from = query == null ? 0 : Integer.parseInt(query.substring(query.indexOf('=') + 1));
            JSONArray all = entries("onedrive", idIn(path).replace("root", "0"), null);
            JSONObject listing = json("value", page(all, from));
            // The next link is added only while entries remain, so its absence ends OneDrive
            // paging.
            if (from + 1 < all.length()) listing.put("@odata.nextLink", "https://graph.microsoft.com" + path + "?$skiptoken=" + (from + 1));
            LocalHttps.reply(exchange, 200, "application/json", listing.toString().getBytes(), false);
        } else if (host.equals("graph.microsoft.com") && path.matches("/v1.0/me/drive/items/\\d/content")) {
            LocalHttps.reply(exchange, 200, "application/octet-stream", content(idIn(path)), false);
        } else if (host.equals("www.googleapis.com") && path.equals("/drive/v2/files")) {
            // Drive's q: a folder's children, or a full-text search over the files.
            String q = URLDecoder.decode(query.replaceFirst(".*?q=([^&]*).*", "$1"), "UTF-8");
            // A search carries fullText contains 'text'; the quoted text becomes the query for
            // entries, and parent stays null.
            String text = q.contains("fullText contains '") ? q.replaceFirst(".*fullText contains '([^']*)'.*", "$1") : null;
            // Replaces ('id' in parents) with the bare id and turns root into 0; the result must
            // equal a parent id in ITEMS for anything to be listed.
            String parent = text != null ? null : q.replaceFirst("\\('(\\w+)' in parents\\)", "$1").replace("root", "0");
            // Only a query that starts with pageToken= is read as a later page, and another
            // parameter must follow it, since the number ends at the first ampersand.
            int from = query.startsWith("pageToken=") ? Integer.parseInt(query.substring(10, query.indexOf('&'))) : 0;
            JSONArray all = entries("gdrive", parent, text);
            JSONObject listing = json("items", page(all, from));
            if (from + 1 < all.length()) listing.put("nextPageToken", String.valueOf(from + 1));
            LocalHttps.reply(exchange, 200, "application/json", listing.toString().getBytes(), true);
        } else if (host.equals("www.googleapis.com") && path.matches("/drive/v2/files/\\d") && "alt=media".equals(query)) {
            // Takes the last character as the id, which holds because the path pattern allows a
            // single digit.
            String id = path.substring(path.length() - 1);
            LocalHttps.reply(exchange, 200, id.equals("2") ? "text/plain" : "image/png", content(id), false);
        } else {
            // Any other request gets 404 with its path as the body.
            LocalHttps.reply(exchange, 404, "text/plain", path.getBytes(), false);
        }
    }

    @Before
    public void setUp() throws Exception {
        png = LocalPrinter.png(40, 30, Color.RED);
        // Serves every host the clients reach here: API hosts, token and sign-in hosts, and the
        // download host used by the Box app's link.
        https = LocalHttps.start("api.dropboxapi.com", "content.dropboxapi.com", "api.box.com",
                "graph.microsoft.com", "www.googleapis.com", "www.box.com", "login.microsoftonline.com",
                "oauth2.googleapis.com", "dl.boxcloud.com");
        // A Throwable from serve becomes a 500 whose body is its text, so the exchange is still
        // answered.
        https.server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Throwable e) {
                LocalHttps.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(), false);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        https.close();
        // textFilter is static and outlives a test, so it is cleared for the next one.
        FragmentDetailsGDrive.textFilter = "";
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
    }

    /** Puts the access token under the keys that end in access_token, the refresh token under the others. */
    private static void seedTokens(String access, String refresh, String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) editor.putString(key, key.endsWith("access_token") ? access : refresh);
        // commit writes synchronously, so the tokens are stored before the activity reads them.
        editor.commit();
    }

    // type picks the source; the idle lets the pane's fragment commit before the test looks it up.
    private static ActivityDetails open(String type) {
        ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class,
                new Intent().putExtra("type", type)).setup().get();
        idle();
        return details;
    }

    private static Fragment pane(ActivityDetails details) {
        return details.getSupportFragmentManager().findFragmentById(R.id.details_content);
    }

    private static ListFragment explorer(ActivityDetails details) {
        // The explorer is a child of the details pane; the lookup fails while the pane is absent
        // and returns null before the explorer is added.
        return (ListFragment) pane(details).getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
    }

    /** The names the source's explorer lists now (none without an explorer or an adapter). */
    private static List<String> listed(ActivityDetails details) {
        List<String> names = new ArrayList<>();
        ListFragment explorer = explorer(details);
        // A missing explorer, an explorer without a view, or no adapter all count as an empty
        // list, so waitFor can poll before the pane is ready.
        ListAdapter adapter = explorer == null || explorer.getView() == null ? null : explorer.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) names.add(((FileItem) adapter.getItem(i)).name);
        return names;
    }

    private static void click(ActivityDetails details, String name) {
        ListView list = explorer(details).getListView();
        int position = listed(details).indexOf(name);
        // Builds the row from the adapter and passes the position as both position and id. indexOf
        // gives -1 for a name that is not listed, and getView then fails.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Opens the source with its token seeded, waits for the root's folder and two files, opens the
     * folder and goes back, searches for "receipt" (found in the root and in the folder), opens the
     * root's receipt and prints it.
     */
    private void listSearchAndPrint(String type, String... tokenKeys) throws Exception {
        seedTokens("t", "r", tokenKeys);
        try (LocalPrinter printer = new LocalPrinter()) {
            ActivityDetails details = open(type);
            // Three names means every page of the root has been fetched, since the server returns
            // one entry per request.
            waitFor(type + " listed nothing", () -> listed(details).size() == 3);
            // The expected order differs from the order of ITEMS, so it comes from the pane, not
            // from the server.
            assertEquals(List.of("archive", "notes.txt", "receipt.png"), listed(details));
            click(details, "archive");
            // Inside a folder the list starts with .. for going up, then the folder's three files.
            waitFor(type + " did not open the folder", () -> listed(details).equals(List.of("..", "receipt-old.png", "tall.pdf", "wide.pdf")));
            click(details, "..");
            waitFor(type + " did not go back", () -> listed(details).size() == 3);

            ((EditText) details.findViewById(R.id.item_search_text_h)).setText("receipt");
            details.findViewById(R.id.item_search_button_h).performClick();
            // One result comes from the root and one from archive. For Dropbox, Box and OneDrive,
            // serve answers no search request, so those results can only come from folder
            // listings.
            waitFor(type + " search found less", () -> listed(details).size() == 2);
            assertEquals(Set.of("receipt.png", "receipt-old.png"), new HashSet<>(listed(details)));

            click(details, "receipt.png");
            Intent preview = nextStarted(details, ActivityPreviewImages.class);
            assertEquals(1, printer.print(preview, 1));
        }
    }

    @Test
    public void dropboxListsSearchesAndPrints() throws Exception {
        listSearchAndPrint("dropbox", "dropbox_access_token");
    }

    @Test
    public void boxListsSearchesAndPrints() throws Exception {
        listSearchAndPrint("box", "box_access_token", "box_refresh_token");
    }

    @Test
    public void oneDriveListsSearchesAndPrints() throws Exception {
        // The OneDrive source opens with type skydrive while its preference keys start with
        // onedrive; Google Drive opens with google_docs.
        listSearchAndPrint("skydrive", "onedrive_access_token", "onedrive_refresh_token");
    }

    @Test
    public void googleDriveListsSearchesAndPrints() throws Exception {
        listSearchAndPrint("google_docs", "google_drive_access_token", "google_drive_refresh_token");
    }

    /** PDFs opened from a folder of the Dropbox pane preview and save to file with their pages upright. */
    @Test
    public void pdfsFromCloudPreviewAndSaveToFile() throws Exception {
        // Sets the PDF renderer preference before any PDF opens, then picks the print-to-file
        // printer by its to_file tag on the printer screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("app_pdf_renderer", "System").commit();
        LocalPrinter.printerScreen().findViewById(android.R.id.content).findViewWithTag("to_file").performClick();
        seedTokens("t", "r", "dropbox_access_token");
        ActivityDetails details = open("dropbox");
        waitFor("dropbox listed nothing", () -> listed(details).size() == 3);
        click(details, "archive");
        // Four names inside the folder: .. and its three files.
        waitFor("dropbox did not open the folder", () -> listed(details).size() == 4);
        for (String name : new String[] {"tall.pdf", "wide.pdf"}) {
            click(details, name);
            // Each PDF opens in ActivityPreviewFiles and is saved with its two pages.
            LocalPrinter.saveToFile(nextStarted(details, ActivityPreviewFiles.class), 2);
        }
    }

    /** A file that the Box app opens reaches BoxReceiver, opens in the preview and prints. */
    @Test
    public void fileOpenedInBoxAppPrints() throws Exception {
        try (LocalPrinter printer = new LocalPrinter()) {
            Application app = RuntimeEnvironment.getApplication();
            // The file's URL is on dl.boxcloud.com under /temp/1, which serve answers with the PNG
            // and no token.
            app.sendBroadcast(new Intent("cloud.action.file.opened").putExtra("file",
                    new CloudFileData("receipt.png", "image/png", "https://dl.boxcloud.com/temp/1")));
            // The one-element array lets the polling lambda keep the intent it found; each poll
            // takes the next started activity, so other starts are passed over until the preview
            // appears.
            Intent[] preview = new Intent[1];
            waitFor("no preview", () -> (preview[0] = shadowOf(app).getNextStartedActivity()) != null
                    && preview[0].getComponent().getClassName().equals(ActivityPreviewImages.class.getName()));
            assertEquals(1, printer.print(preview[0], 1));
        }
    }

    /** An expired access token is refreshed at the service's token endpoint, kept, and the listing goes on. */
    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        // Each source starts with access token old, which serve refuses with 401, and refresh
        // token r, which its token endpoint grants as access token t.
        for (String prefix : new String[] {"box_", "onedrive_", "google_drive_"}) {
            seedTokens("old", "r", prefix + "access_token", prefix + "refresh_token");
            String type = prefix.equals("box_") ? "box" : prefix.equals("onedrive_") ? "skydrive" : "google_docs";
            ActivityDetails details = open(type);
            waitFor(type + " listed nothing", () -> listed(details).size() == 3);
            // The refreshed access token must have been written back to the preferences.
            assertEquals(type, "t", prefs().getString(prefix + "access_token", null));
        }
        // Exactly one token request per source, in loop order and at each service's own host;
        // Dropbox is left out because it has no refresh token.
        assertEquals(List.of("www.box.com/api/oauth2/token", "login.microsoftonline.com/common/oauth2/v2.0/token",
                "oauth2.googleapis.com/token"), requests.stream().filter(r -> r.endsWith("/token")).collect(Collectors.toList()));
    }

    /** A refused refresh (at Box and OneDrive) shows the error, forgets the tokens and offers the sign-in again. */
    @Test
    public void refusedRefreshSignsOut() throws Exception {
        for (String prefix : new String[] {"box_", "onedrive_"}) {
            // revoked is not r, so each token endpoint answers 400 invalid_grant.
            seedTokens("old", "revoked", prefix + "access_token", prefix + "refresh_token");
            ActivityDetails details = open(prefix.equals("box_") ? "box" : "skydrive");
            Button signIn = details.findViewById(R.id.button_cloud_storage_logout);
            // The button's text switching to the sign-in label marks the sign-out.
            waitFor(prefix + " still signed in", () -> signIn.getText().toString().equals(details.getString(R.string.sign_in)));
            assertNull(prefs().getString(prefix + "refresh_token", null));
            String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(error, error.contains("Can't refresh access token"));
            assertEquals(List.of(), listed(details));
        }
    }

    /**
     * Without a token each source lists nothing and offers the sign-in stand-in; the tokens it
     * returns are kept and the folder is listed.
     */
    @Test
    public void withoutTokenNothingIsListedUntilSignIn() throws Exception {
        // Nothing is seeded, and requests is checked empty before each sign-in and cleared at the
        // end of each pass, so a source that called a service without a token fails.
        for (String type : new String[] {"dropbox", "box", "skydrive", "google_docs"}) {
            ActivityDetails details = open(type);
            Button signIn = details.findViewById(R.id.button_cloud_storage_logout);
            assertEquals(type, details.getString(type.equals("google_docs") ? R.string.sign_in_with_google
                    : R.string.sign_in), signIn.getText().toString());
            assertEquals(type, List.of(), listed(details));
            assertEquals(type, List.of(), requests);
            signIn.performClick();
            Intent next = shadowOf(details).getNextStartedActivity();
            assertEquals(type, AuthActivity.class.getName(), next.getComponent().getClassName());
            // Returns RESULT_OK with access token t and refresh token r, the pair serve accepts.
            shadowOf(details).receiveResult(next, Activity.RESULT_OK,
                    new Intent().putExtra("access_token", "t").putExtra("refresh_token", "r"));
            waitFor(type + " listed nothing after sign-in", () -> listed(details).size() == 3);
            // After sign-in the same button reads logout.
            assertEquals(type, details.getString(R.string.logout), signIn.getText().toString());
            requests.clear();
        }
    }
}
