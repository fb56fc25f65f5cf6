/*
 * Drives the Facebook screen under Robolectric against one local HTTPS handler that serves both
 * the Graph API host and the picture host, telling them apart by the Host header. serve records
 * every path and parses the query. For the picture host it draws a PNG as wide as the file name
 * says; for Graph it checks access_token, then returns albums or one page of photos as JSON. Tests
 * set the current AccessToken before opening, tap dashboard buttons, build each started activity,
 * and poll with waitFor. tearDown closes the server and clears the static current token.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpExchange;
import com.torrofen.printhand.AppHost;
import com.torrofen.printhand.LocalHttps;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.ui.ActivityFacebook;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityFBAlbumDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Facebook albums: with a current access token (the sign-in stand-in's), the albums pane
 * lists two albums with their covers from the Graph API served on 127.0.0.1 (LocalHttps); an
 * album's two photos are marked and print to a raw printer at 127.0.0.1 through
 * ActivityPreviewImages. A token the Graph API refuses shows its error; without a token the albums
 * button starts the login button and opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest {
    /**
     * Every image source starts with this host, so picture requests reach serve through its second
     * served name.
     */
    private static final String CDN = "https://scontent.xx.fbcdn.net/";
    private LocalHttps https;
    /** The paths asked for, of both hosts. */
    private final List<String> paths = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both hosts share one server, and "/" sends every path to serve.
        https = LocalHttps.start("graph.facebook.com", "scontent.xx.fbcdn.net");
        https.serve("/", this::serve);
    }

    @After
    public void tearDown() throws Exception {
        https.close();
        // The current access token is static, so clearing it keeps one test's sign-in out of the
        // next.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * One image entry as Graph reports it: a picture-host URL with the width and height it claims.
     */
    private static JSONObject image(String source, int width, int height) throws Exception {
        return new JSONObject().put("source", CDN + source).put("width", width).put("height", height);
    }

    /**
     * The Graph API (albums Holiday and Family; Holiday's photos 2001 and 2002, each in two sizes),
     * asking for the token fb-token, and the picture host, whose pictures are as wide as their
     * name says.
     */
    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        Map<String, String> query = new HashMap<>();
        // Splits the query on & and each pair at its first =. For example,
        // "access_token=fb-token&offset=0" gives access_token → fb-token and offset → 0. Values
        // are not URL-decoded. With no query, String.valueOf gives "null", which maps "null" to
        // itself.
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
        }
        byte[] body;
        int code = 200;
        // Picture host: the last path segment names the width, so "/p2001/800.png" becomes an
        // 800×600 blue PNG (height = width * 3 / 4).
        if (exchange.getRequestHeaders().getFirst("Host").startsWith("scontent")) {
            int width = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1).replace(".png", ""));
            Bitmap picture = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            body = png.toByteArray();
        } else if (!"fb-token".equals(query.get("access_token"))) {
            code = 400;
            body = "{\"error\":{\"message\":\"Invalid OAuth access token.\"}}".getBytes();
        } else if (path.equals("/me/albums")) {
            // Holiday has a cover 120 pixels wide, and Family has no cover_photo.
            body = new JSONObject().put("data", new JSONArray()
                    .put(new JSONObject().put("id", "1001").put("name", "Holiday").put("cover_photo",
                            new JSONObject().put("images", new JSONArray().put(image("cover/120.png", 120, 90)))))
                    .put(new JSONObject().put("id", "1002").put("name", "Family"))).toString().getBytes();
        } else {
            JSONArray photos = new JSONArray();
            // Photos 2001 and 2002 are returned only for /1001/photos with offset=0. Other albums,
            // later offsets and a missing offset get empty data, which gives the photos list a
            // last page.
            for (int i = 1; path.equals("/1001/photos") && "0".equals(query.get("offset")) && i <= 2; i++) {
                photos.put(new JSONObject().put("id", "200" + i).put("images", new JSONArray()
                        .put(image("p200" + i + "/800.png", 800, 600)).put(image("p200" + i + "/80.png", 80, 60))));
            }
            body = new JSONObject().put("data", photos).toString().getBytes();
        }
        // The body is fully built first, so its length can be sent as the Content-Length.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Taps the dashboard's Facebook button and opens the screen it starts. */
    private static Activity openFacebook() throws Exception {
        Activity main = AppHost.launch();
        main.findViewById(R.id.btn_holder).findViewWithTag("facebook").performClick();
        idle();
        // The dashboard tap starts ActivityFacebook; its intent is built into a resumed activity.
        return Robolectric.buildActivity(ActivityFacebook.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void twoAlbumsListAndAnAlbumsPhotosPrint() throws Exception {
        // Set before the screen opens, so it starts signed in with the only token serve accepts.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", null));
        try (LocalPrinter printer = new LocalPrinter()) {
            Activity facebook = openFacebook();
            facebook.findViewById(R.id.btn_holder).findViewWithTag("fb_albums").performClick();
            Activity albums = Robolectric.buildActivity(ActivityDetails.class,
                    nextStarted(facebook, ActivityDetails.class)).setup().get();
            ViewGroup buckets = albums.findViewById(R.id.buckets_holder);
            // The bucket holder gets one DashboardButton per album, in Graph order.
            waitFor("the albums were not listed", () -> buckets.getChildCount() == 2);
            DashboardButton holiday = (DashboardButton) buckets.getChildAt(0);
            assertEquals("Holiday", holiday.getText());
            assertEquals("Family", ((DashboardButton) buckets.getChildAt(1)).getText());
            // A bitmap 120 pixels wide shows the cover was fetched from the picture host and
            // decoded, not a placeholder.
            waitFor("the cover was not shown", () -> holiday.getImageView().getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) holiday.getImageView().getDrawable()).getBitmap().getWidth() == 120);

            holiday.performClick();
            Activity photos = Robolectric.buildActivity(ActivityFBAlbumDetails.class,
                    nextStarted(albums, ActivityFBAlbumDetails.class)).setup().get();
            GridView grid = photos.findViewById(R.id.images);
            // The test takes the reload button becoming enabled as the end of photo loading.
            waitFor("the photos were not listed", () -> photos.findViewById(R.id.button_reload).isEnabled());
            assertEquals(2, grid.getAdapter().getCount());
            photos.findViewById(R.id.button_mark_all_h).performClick();
            photos.findViewById(R.id.button_print_h).performClick();
            Intent preview = nextStarted(photos, ActivityPreviewImages.class);
            // Both marked photos go to the image preview; the test expects print to return 2.
            assertEquals(2, printer.print(preview, 2));
            // The 800-pixel image of both photos must be requested, and the 80-pixel image of
            // 2001.
            assertTrue(paths.toString(), paths.containsAll(List.of("/p2001/80.png", "/p2001/800.png", "/p2002/800.png")));
        }
    }

    @Test
    public void withoutTokenTheAlbumsButtonStartsLogin() throws Exception {
        Activity facebook = openFacebook();
        View login = facebook.findViewById(R.id.fb_login_button);
        // Without a token the login button is shown.
        assertEquals(View.VISIBLE, login.getVisibility());
        boolean[] clicked = new boolean[1];
        // Replacing its listener records the click and keeps the button from starting a real
        // login.
        login.setOnClickListener(v -> clicked[0] = true);
        // Drains the activities started so far, so the later assertNull sees only what the albums
        // tap starts.
        while (shadowOf(facebook).getNextStartedActivity() != null) {
            // the splash screen the start opened
        }
        facebook.findViewById(R.id.btn_holder).findViewWithTag("fb_albums").performClick();
        idle();
        assertTrue(clicked[0]);
        // The albums tap must start no activity, and serve must see no request.
        assertNull(shadowOf(facebook).getNextStartedActivity());
        assertEquals(List.of(), paths);
    }

    @Test
    public void aRefusedTokenShowsTheGraphError() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("revoked", null));
        Activity facebook = openFacebook();
        facebook.findViewById(R.id.btn_holder).findViewWithTag("fb_albums").performClick();
        Activity albums = Robolectric.buildActivity(ActivityDetails.class,
                nextStarted(facebook, ActivityDetails.class)).setup().get();
        // The error dialog must carry the message from the Graph 400 body.
        waitFor("the error was not shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                        .contains("Invalid OAuth access token."));
        // No album buttons are added after the refusal.
        assertEquals(0, ((ViewGroup) albums.findViewById(R.id.buckets_holder)).getChildCount());
    }
}
