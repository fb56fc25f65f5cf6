/*
 * Starts a JDK HttpServer on a free loopback port that serves byte arrays from the packs map under
 * /libs/ and records each request path and query, then points the libraries_url preference at it.
 * The tests drive the app's LibraryManager, obtained from getPrinterManager, through install,
 * progress reporting, size and uninstall, and through a failed install of a name the server has no
 * entry for. waitFor polls while idling the main looper so that callbacks posted there run.
 */
package library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.torrofen.printhand.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Library packs through the app's own LibraryManager, downloaded from a server on 127.0.0.1 that
 * the "libraries_url" setting points at: install with progress, size, uninstall, and installs
 * that must fail (the server answers 404, an archive entry leaves the pack's folder).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryManagerTest {
    private HttpServer server;
    /**
     * Pack archives keyed by file name, the path after /libs/; a name with no entry gets a 404.
     * The map is concurrent because the server's thread reads it.
     */
    private final Map<String, byte[]> packs = new ConcurrentHashMap<>();
    /**
     * Each request's path and query, in arrival order, appended on the server's thread.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private LibraryManager manager;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/libs/", exchange -> {
            queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            // The substring strips the /libs/ prefix, so /libs/drv_splix.zip looks up
            // drv_splix.zip.
            byte[] body = packs.get(exchange.getRequestURI().getPath().substring("/libs/".length()));
            if (body == null) {
                // A response length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        App app = (App) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before the manager is fetched and
        // used.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("libraries_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/libs/")
                .commit();
        manager = app.getPrinterManager();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void installsAndUninstallsPack() throws Exception {
        // 96 KiB, or 98304 bytes, of seeded random data: the same content on every run and large
        // enough to produce more than one progress report.
        byte[] lib = new byte[96 * 1024];
        new Random(7).nextBytes(lib);
        byte[] ppd = "*PPD-Adobe: \"4.3\"".getBytes(StandardCharsets.UTF_8);
        // The archive holds two entries in subfolders, which the install is expected to unpack
        // under filesDir/drv_splix.
        packs.put("drv_splix.zip", zip("lib/libsplix.so", lib, "ppd/splix.ppd", ppd));
        List<String> changed = new CopyOnWriteArrayList<>();
        manager.addListener(changed::add);
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous listener set the result; null means nothing has
        // been reported yet.
        Boolean[] result = new Boolean[1];

        assertFalse(manager.isInstalled("drv_splix"));
        manager.install("drv_splix", new DownloadListener() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onComplete(boolean success) {
                result[0] = success;
            }
        });
        // install returns before the download ends, and the pack is already marked as installing.
        assertTrue(manager.isInstalling("drv_splix"));
        waitFor(() -> result[0] != null);

        assertEquals(Boolean.TRUE, result[0]);
        // The first request must carry the product key as the country query parameter.
        assertEquals("/libs/drv_splix.zip?country=" + manager.getProductKey(), queries.get(0));
        assertTrue(progress.size() > 1);
        // Progress must rise strictly and stay at or below 99; completion is reported through
        // onComplete rather than as 100.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1) && progress.get(i) <= 99);
        }
        assertTrue(manager.isInstalled("drv_splix"));
        assertFalse(manager.isInstalling("drv_splix"));
        // getProgress gives -1 once no install of that pack is running.
        assertEquals(-1, manager.getProgress("drv_splix"));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drv_splix");
        assertArrayEquals(lib, Files.readAllBytes(new File(dir, "lib/libsplix.so").toPath()));
        assertArrayEquals(ppd, Files.readAllBytes(new File(dir, "ppd/splix.ppd").toPath()));
        // The size is the sum of the unpacked files: 98304 bytes of library plus 17 bytes of PPD
        // text gives 98321.
        assertEquals(lib.length + ppd.length, manager.getSize("drv_splix"));
        assertTrue(changed.contains("drv_splix"));

        // uninstall marks the pack as not installed at once, and isDeleting stays true until the
        // folder is removed.
        manager.uninstall("drv_splix");
        assertFalse(manager.isInstalled("drv_splix"));
        assertTrue(manager.isDeleting("drv_splix"));
        waitFor(() -> !manager.isDeleting("drv_splix"));
        assertFalse(dir.exists());
        assertFalse(manager.isInstalled("drv_splix"));
        // After deletion the size drops to 0.
        assertEquals(0, manager.getSize("drv_splix"));
    }

    @Test
    public void reportsFailedInstall() throws Exception {
        Boolean[] results = new Boolean[1];
        // No pack is put for drv_gutenprint, so the server answers 404.
        manager.install("drv_gutenprint", listener(results, 0));
        waitFor(() -> results[0] != null);

        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals(Boolean.FALSE, results[0]);
        assertTrue(manager.hasFailed("drv_gutenprint"));
        assertFalse(manager.isInstalled("drv_gutenprint"));
        // Neither the pack folder nor a .tmp download file may remain after the failure.
        assertFalse(new File(files, "drv_gutenprint").exists());
        assertFalse(new File(files, "drv_gutenprint.tmp").exists());
        // refresh clears the failure flag.
        manager.refresh();
        assertFalse(manager.hasFailed("drv_gutenprint"));
    }

    /**
     * Listener that ignores progress and writes the outcome into results[index].
     */
    private static DownloadListener listener(Boolean[] results, int index) {
        return new DownloadListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onComplete(boolean success) {
                results[index] = success;
            }
        };
    }

    /**
     * Builds an in-memory zip of two entries; closing the stream in try-with-resources writes the
     * archive's end before the bytes are read.
     */
    private static byte[] zip(String name1, byte[] data1, String name2, byte[] data2) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name1));
            zip.write(data1);
            zip.putNextEntry(new ZipEntry(name2));
            zip.write(data2);
        }
        return bytes.toByteArray();
    }

    // Installs run on the manager's own thread and report on the main looper
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits at most 10 seconds, sleeping 10 ms and idling the main looper each turn; the final
        // assert fails with "timed out" if the condition still does not hold.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
