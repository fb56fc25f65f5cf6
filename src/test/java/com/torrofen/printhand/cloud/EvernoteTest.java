/*
 * Drives the app's Evernote pane under Robolectric against a local HTTPS note store. The note
 * store decodes Thrift binary calls by hand and answers with the SDK's own struct types. setUp
 * renders the first page of a generated PDF to a PNG, stores both files as Resources keyed by
 * their MD5 body hash, and routes the note store path to serve. serve records each call whose
 * field 1 equals TOKEN and answers every other call with 401. Tests write the session with signIn,
 * open the pane with openEvernote, and poll with waitFor until the list shows the expected names.
 */
package com.torrofen.printhand.cloud;

import static com.torrofen.printhand.mail.LocalPrinter.idle;
import static com.torrofen.printhand.mail.LocalPrinter.nextStarted;
import static com.torrofen.printhand.mail.LocalPrinter.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.TBase;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;
import com.torrofen.printhand.AppHost;
import com.torrofen.printhand.LocalHttps;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.mail.MailTest;
import com.torrofen.printhand.shadows.ShadowPdfDocument;
import com.torrofen.printhand.shadows.ShadowPdfRenderer;
import com.torrofen.printhand.ui.ActivityEvernoteBrowse;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.ActivityPreviewWebPages;
import com.torrofen.printhand.ui.FragmentDetailsEvernote;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import app.files.FileItem;

/**
 * Evernote: with a session token where the sign-in stand-in keeps it, the Evernote pane
 * lists two notebooks from a note store served on 127.0.0.1 (LocalHttps, Thrift answered with
 * evernote-api's own types); a notebook's note opens with its picture and PDF attachment written
 * to the cache and prints to a raw printer at 127.0.0.1; its links open the cached files in the
 * previews; a title search finds it. A token the note store refuses
 * lists the network error; without a token the pane offers sign-in and lists nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MailTest.ShadowLoadedWebView.class, ShadowPdfDocument.class})
public class EvernoteTest {
    // serve compares this with argument field 1 of every call; any other value, such as the one in
    // aRefusedTokenListsTheNetworkError, gets 401 and is not recorded in calls.
    private static final String TOKEN = "S=s1:U=1:token";
    private LocalHttps https;
    /** The note's picture, a PNG of the first page of its PDF attachment. */
    private byte[] picture;
    // The MD5 of picture, computed apart from the resource map; its hex form is the file name the
    // first test expects in the external cache dir.
    private byte[] hash;
    /** The note's resources with their bodies, by hash. */
    private final Map<String, Resource> resources = new LinkedHashMap<>();
    /** The note store methods called with the right token, in order. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    // Kept so withoutTokenSignInShowsAndNothingIsListed can pause and resume the same activity
    // instead of building a new one.
    private ActivityController<ActivityDetails> controller;
    // Set by openEvernote; explorer() and every nextStarted lookup on the pane go through it.
    private ActivityDetails details;

    @Before
    public void setUp() throws Exception {
        // The attachment is a PDF built by ShadowPdfRenderer; the attachment preview test later
        // expects a page count of 2 for it.
        byte[] document = ShadowPdfRenderer.document(216, 432, 2);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PDFBox renders page 0 at its default scale, so the picture is the PDF's first page as a
        // PNG.
        ImageIO.write(new PDFRenderer(Loader.loadPDF(document)).renderImage(0), "png", png);
        picture = png.toByteArray();
        hash = MessageDigest.getInstance("MD5").digest(picture);
        // Each row holds a body, a MIME type and a file name. The picture comes first, so the
        // LinkedHashMap keeps it first, and getNote lists it and its en-media tag before the PDF.
        for (Object[] resource : new Object[][] {{picture, "image/png", "receipt.png"}, {document, "application/pdf", "receipt.pdf"}}) {
            Data data = new Data();
            data.setBodyHash(MessageDigest.getInstance("MD5").digest((byte[]) resource[0]));
            data.setBody((byte[]) resource[0]);
            Resource media = new Resource();
            media.setData(data);
            media.setMime((String) resource[1]);
            media.setAttributes(new ResourceAttributes());
            media.getAttributes().setFileName((String) resource[2]);
            // The key is the hash bytes read through text(), the same conversion serve applies to
            // getResourceByHash's hash argument, so a lookup matches byte for byte. ISO-8859-1
            // maps each byte to exactly one char, so two different hashes never share a key.
            resources.put(text(ByteBuffer.wrap(data.getBodyHash())), media);
        }
        https = LocalHttps.start("www.evernote.com");
        // Only requests to this path reach serve, and it is the path of the note_store_url that
        // signIn writes.
        https.serve("/shard/s1/notestore", this::serve);
    }

    @After
    public void tearDown() throws Exception {
        https.close();
        // textFilter is static and is set by the search in the first test. Resetting it keeps a
        // later test's pane from opening already filtered.
        FragmentDetailsEvernote.textFilter = "";
    }

    /** A Thrift transport over one HTTP exchange: reads the request, collects the answer. */
    private static final class Exchange extends TTransport {
        final InputStream in;
        /**
         * Collects all reply bytes, so serve knows the body length before it calls
         * sendResponseHeaders.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Exchange(InputStream in) {
            this.in = in;
        }

        /**
         * The HTTP exchange owns the streams, so the transport always reports open and does
         * nothing on open or close.
         */
        public boolean isOpen() { return true; }
        public void open() {}
        public void close() {}
        public void write(byte[] b, int off, int len) { out.write(b, off, len); }

        /**
         * Reads pass straight to the request body and return -1 at its end. An IOException is
         * wrapped because read may only throw TTransportException.
         */
        public int read(byte[] b, int off, int len) throws TTransportException {
            try {
                return in.read(b, off, len);
            } catch (IOException e) {
                throw new TTransportException(e);
            }
        }
    }

    // Thrift hands string arguments back as ByteBuffers. duplicate() reads without moving the
    // shared buffer's position, and ISO-8859-1 gives one char per byte, so the result holds
    // exactly the raw bytes.
    private static String text(Object value) {
        ByteBuffer buffer = ((ByteBuffer) value).duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    // Only the guid and title are set; the title is the name the explorer list shows and the tests
    // compare.
    private static NoteMetadata note(String guid, String title) {
        NoteMetadata note = new NoteMetadata(guid);
        note.setTitle(title);
        return note;
    }

    /**
     * The note store: notebooks Personal (empty) and Work (the note Receipt with a picture and a
     * PDF attachment), notes by notebook or by "intitle:" words, a note, its resource by hash. A
     * wrong token gets 401.
     */
    private void serve(HttpExchange exchange) throws Exception {
        // The request body feeds the protocol's reads, and its writes collect in transport.out
        // until the reply is complete.
        Exchange transport = new Exchange(exchange.getRequestBody());
        TBinaryProtocol protocol = new TBinaryProtocol(transport);
        // Gives the method name, which picks the answer below, and the seqid, which the reply
        // echoes.
        TMessage call = protocol.readMessageBegin();
        Map<Short, Object> args = new HashMap<>();
        protocol.readStructBegin();
        // Reads every field of the argument struct until STOP. readFieldEnd sits in the update
        // clause, so it runs after each field whichever branch handled it.
        for (TField field; (field = protocol.readFieldBegin()).type != TType.STOP; protocol.readFieldEnd()) {
            // String arguments are kept raw by field id: 1 is the token on every call, 2 is the
            // guid for getNote, 3 is the hash for getResourceByHash.
            if (field.type == TType.STRING) {
                args.put(field.id, protocol.readBinary());
            } else if (field.type == TType.STRUCT && call.name.equals("findNotesMetadata") && field.id == 2) {
                NoteFilter filter = new NoteFilter();
                filter.read(protocol);
                args.put(field.id, filter);
            } else {
                TProtocolUtil.skip(protocol, field.type);
            }
        }
        // A refused call gets 401 with no body (-1) and is never added to calls, so tests that
        // expect refusal see calls stay empty.
        if (!TOKEN.equals(text(args.get((short) 1)))) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        // Calls are added in arrival order; the list type lets serve add entries while the test
        // thread reads them.
        calls.add(call.name);
        // success stays null for methods without a struct answer, and for getNote with any guid
        // but n1; the reply then carries no success field.
        TBase success = null;
        if (call.name.equals("findNotesMetadata")) {
            NoteFilter filter = (NoteFilter) args.get((short) 2);
            List<NoteMetadata> notes = new ArrayList<>();
            // Receipt is listed only for notebook nb2 (Work) or for the exact words
            // "intitle:Rec*". Personal (nb1) and any other search get an empty list, so the search
            // in the first test passes only if typing "Rec" yields that query.
            if ("nb2".equals(filter.getNotebookGuid()) || "intitle:Rec*".equals(filter.getWords())) {
                notes.add(note("n1", "Receipt"));
            }
            // Starts at index 0 with a total equal to the count, so the single page holds every
            // note.
            success = new NotesMetadataList(0, notes.size(), notes);
        } else if (call.name.equals("getNote") && text(args.get((short) 2)).equals("n1")) {
            Note note = new Note();
            note.setGuid("n1");
            note.setTitle("Receipt");
            StringBuilder content = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note>"
                    + "<div>Lunch for two</div><en-todo checked=\"true\"></en-todo>");
            for (Resource resource : resources.values()) {
                // The listed copy has its body removed, so the app must fetch each body with
                // getResourceByHash; hence the two getResourceByHash entries the first test
                // expects. deepCopy leaves the stored bodies intact for those lookups.
                Resource listed = resource.deepCopy();
                listed.getData().unsetBody();
                note.addToResources(listed);
                // The ENML cites each resource by MIME type and lowercase hex body hash, which the
                // app must match to the resource with that hash.
                content.append("<en-media type=\"").append(resource.getMime()).append("\" hash=\"")
                        .append(hex(resource.getData().getBodyHash())).append("\"></en-media>");
            }
            note.setContent(content + "</en-note>");
            success = note;
        } else if (call.name.equals("getResourceByHash")) {
            // The hash argument goes through text() like the keys made in setUp. An unknown hash
            // gives null and a reply without a success field.
            success = resources.get(text(args.get((short) 3)));
        }
        // The reply carries the same name and seqid, as the client matches them against its
        // request.
        protocol.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
        protocol.writeStructBegin(new TStruct(call.name + "_result"));
        // listNotebooks returns a list, not a struct, so it is written by hand: field 0, success,
        // holding two Notebook structs, nb1 Personal then nb2 Work.
        if (call.name.equals("listNotebooks")) {
            protocol.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
            protocol.writeListBegin(new TList(TType.STRUCT, 2));
            for (String[] notebook : new String[][] {{"nb1", "Personal"}, {"nb2", "Work"}}) {
                Notebook book = new Notebook();
                book.setGuid(notebook[0]);
                book.setName(notebook[1]);
                book.write(protocol);
            }
            protocol.writeListEnd();
            protocol.writeFieldEnd();
        } else if (success != null) {
            // Struct answers also go in field 0, where the Thrift result struct keeps success.
            protocol.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
            success.write(protocol);
            protocol.writeFieldEnd();
        }
        protocol.writeFieldStop();
        protocol.writeStructEnd();
        protocol.writeMessageEnd();
        exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
        // The length comes from the buffered bytes, so the response has a fixed Content-Length.
        exchange.sendResponseHeaders(200, transport.out.size());
        exchange.getResponseBody().write(transport.out.toByteArray());
        exchange.close();
    }

    // Lowercase, two digits per byte, matching the names the cache and ENML use.
    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // b & 0xff turns a negative byte into 0–255 before formatting; for example, byte -1
        // becomes 255 and prints as "ff".
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** Taps the dashboard's Evernote button and returns the explorer's list in the pane it opens. */
    private ListView openEvernote() throws Exception {
        Activity main = AppHost.launch();
        main.findViewById(R.id.btn_holder).findViewWithTag("evernote").performClick();
        // Builds the details activity from the intent the dashboard button started and takes it
        // through create, start and resume.
        controller = Robolectric.buildActivity(ActivityDetails.class, shadowOf(main).getNextStartedActivity()).setup();
        details = controller.get();
        // Runs pending main-looper tasks so the pane and its child list fragment exist before
        // explorer() looks them up.
        idle();
        return explorer().getListView();
    }

    private ListFragment explorer() {
        Fragment pane = details.getSupportFragmentManager().findFragmentById(R.id.details_content);
        // The list is a child fragment of the pane in details_content, so it is found through the
        // pane's child fragment manager.
        return (ListFragment) pane.getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A list without an adapter yields an empty list instead of failing, so waitFor can poll
        // before loading starts.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private static void click(ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter; the position also
        // serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    // Writes the session the pane reads: the token and a note store URL that points at the path
    // setUp serves. commit() writes at once, so the values are there before the pane opens.
    private static void signIn(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("evernote_session", Context.MODE_PRIVATE).edit()
                .putString("auth_token", token).putString("note_store_url", "https://www.evernote.com/shard/s1/notestore")
                .commit();
    }

    /** Signed in, opens the notebook Work from the Evernote pane, taps its note and returns the viewer's start. */
    private Intent openReceipt() throws Exception {
        signIn(TOKEN);
        ListView list = openEvernote();
        // Personal is at index 0 and Work at index 1.
        waitFor("the notebooks were not listed", () -> names(list).equals(List.of("Personal", "Work")));
        click(list, 1);
        // Inside a notebook, row 0 is the ".." entry, so Receipt is at index 1.
        waitFor("the notebook was not listed", () -> names(list).equals(List.of("..", "Receipt")));
        click(list, 1);
        // Tapping the note starts ActivityEvernoteBrowse; its intent carries the title and the
        // ENML the app rendered.
        return nextStarted(details, ActivityEvernoteBrowse.class);
    }

    @Test
    public void notebooksListAndANoteWithItsPicturePrints() throws Exception {
        try (LocalPrinter printer = new LocalPrinter()) {
            Intent browse = openReceipt();
            assertEquals("Receipt", browse.getStringExtra("evernote_name"));
            // The picture is cached under the hex of its MD5 and must match the served bytes
            // exactly.
            File cached = new File(details.getExternalCacheDir(), hex(hash));
            assertArrayEquals(picture, Files.readAllBytes(cached.toPath()));
            String content = browse.getStringExtra("evernote_content");
            assertTrue(content, content.contains("src=\"file://" + cached.getAbsolutePath() + "\""));
            // The exact order: one notebook list, one note search, one getNote, then one
            // getResourceByHash for each of the two resources.
            assertEquals(List.of("listNotebooks", "findNotesMetadata", "getNote", "getResourceByHash", "getResourceByHash"), calls);

            Activity note = Robolectric.buildActivity(ActivityEvernoteBrowse.class, browse).setup().get();
            note.findViewById(R.id.button_print).performClick();
            // The print button starts the web-page preview; print drives it on the local printer,
            // and the test expects it to return 1.
            assertEquals(1, printer.print(nextStarted(note, ActivityPreviewWebPages.class), 1));

            ((EditText) details.findViewById(R.id.item_search_text_h)).setText("Rec");
            details.findViewById(R.id.item_search_button_h).performClick();
            idle();
            ListView found = explorer().getListView();
            waitFor("the search found nothing", () -> names(found).equals(List.of("Receipt")));
        }
    }

    /**
     * Tapping the note's picture, then its attachment's name, as the note's links reach the
     * pane's WebViewClient, opens the cached files: the picture in the image preview, which saves
     * to file, and the PDF in the document preview, once its renderer pack (stubs/native) is
     * installed from 127.0.0.1, with the PDF's page count.
     */
    @Test
    public void aNotesPictureAndAttachmentOpenInTheirPreviews() throws Exception {
        // Builds the renderer pack with stubs/native/build.sh into a temp directory; exit code 0
        // is required before the zip is read.
        File packs = Files.createTempDirectory("packs").toFile();
        assertEquals(0, new ProcessBuilder("sh", "stubs/native/build.sh", packs.getPath()).inheritIO().start().waitFor());
        byte[] pack = Files.readAllBytes(new File(packs, "lib_k2render.zip").toPath());
        https.server.createContext("/libs/lib_k2render.zip", exchange -> LocalHttps.reply(exchange, 200, "application/zip", pack, false));
        // Points the library download at the local server's port, so the pack comes from the
        // /libs/ context registered above.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("libraries_url", "https://127.0.0.1:" + https.server.getAddress().getPort() + "/libs/").commit();
        // The to_file choice is made before the note opens, so the image preview saves to file
        // when it opens.
        LocalPrinter.printerScreen().findViewById(android.R.id.content).findViewWithTag("to_file").performClick();
        Intent browse = openReceipt();
        Activity note = Robolectric.buildActivity(ActivityEvernoteBrowse.class, browse).setup().get();
        WebView page = note.findViewById(R.id.web_view);
        // The content's links are JavaScript location='...' assignments; the group captures the
        // URL between the quotes. The first match is the picture's link and the second is the
        // attachment's.
        Matcher link = Pattern.compile("location='([^']*)'").matcher(browse.getStringExtra("evernote_content"));
        assertTrue(link.find());
        // The URL goes straight to the pane's WebViewClient, as a tapped link would, because
        // Robolectric's WebView runs no page script.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
        LocalPrinter.saveToFile(nextStarted(note, ActivityPreviewImages.class), 1);

        // The second find() resumes after the first match, so it returns the attachment's link.
        assertTrue(link.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
        Activity document = Robolectric.buildActivity(ActivityPreviewFiles.class, nextStarted(note, ActivityPreviewFiles.class)).setup().get();
        // A one-element array lets the waitFor lambda keep the dialog it found.
        AlertDialog[] ask = new AlertDialog[1];
        // Waits for the dialog that holds the only_render choice, not for just any alert.
        waitFor("the renderer was not offered", () -> (ask[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && ask[0].findViewById(R.id.only_render) != null);
        ((RadioButton) ask[0].findViewById(R.id.only_render)).setChecked(true);
        // Confirming the only_render choice starts the pack install; the preview can count pages
        // only after that.
        ask[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView description = document.findViewById(R.id.preview_description);
        // __pages formatted with 2 is the text the preview shows for the two-page PDF.
        waitFor("the preview counted no pages", () -> description.getText().toString().equals(document.getString(R.string.__pages, 2)));
    }

    @Test
    public void aRefusedTokenListsTheNetworkError() throws Exception {
        // Differs from TOKEN, so every note store call gets 401.
        signIn("S=s1:U=1:revoked");
        ListView list = openEvernote();
        waitFor("the error was not listed",
                () -> names(list).equals(List.of(details.getString(R.string.network_error))));
    }

    @Test
    public void withoutTokenSignInShowsAndNothingIsListed() throws Exception {
        ListView list = openEvernote();
        // names() returns an empty list before the adapter exists too, so the test first waits for
        // the adapter, then checks that it is empty.
        waitFor("the list was not built", () -> list.getAdapter() != null);
        assertEquals(List.of(), names(list));
        assertEquals(details.getString(R.string.sign_in),
                ((Button) details.findViewById(R.id.button_cloud_storage_logout)).getText().toString());
        // No call carried the accepted token, since none was stored.
        assertEquals(List.of(), calls);
        assertFalse(details.findViewById(R.id.item_search_text_h).isEnabled());

        // Signed in (the SDK's sign-in stores the session), the pane is enabled again on return.
        signIn(TOKEN);
        // Pausing and resuming the same activity returns it from sign-in without recreating it;
        // the pane must pick up the stored token.
        controller.pause().resume();
        idle();
        assertTrue(details.findViewById(R.id.item_search_text_h).isEnabled());
        assertTrue(details.findViewById(R.id.item_search_button_h).isEnabled());
    }
}
