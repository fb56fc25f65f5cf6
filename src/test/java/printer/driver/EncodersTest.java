/*
 * Tests drive each printer driver the same way: a driver family built from the shared settings and
 * prefs turns a driver path such as "internal|||escpos" into a job through createFilter, and the
 * job prints a request built on blackPage into a transport that writes everything into the sent
 * buffer. The send helper clears that buffer and the page counter first, so each test reads only
 * the bytes of its own print. Most tests then check the output by parsing the header fields it
 * declares and comparing them with the output's actual length. The sprocket test feeds scripted
 * answers instead, and the file tests collect output through GenericFilePrinter.output.
 */
package printer.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.torrofen.printhand.shadows.ShadowPdfDocument;
import com.torrofen.printhand.shadows.ShadowPdfRenderer;
import com.torrofen.printservice.ScanRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

import app.print.DriverOptionValue;
import app.print.OperationStatus;
import app.print.PrintJobFactory;
import app.print.PrintJobListener;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.driver.AirPrintUrfDriver;
import app.printer.driver.CanonBjnpRasterDriver;
import app.printer.driver.CanonUfrDriver;
import app.printer.driver.EltronEplDriver;
import app.printer.driver.EscposDriver;
import app.printer.driver.KodakOplDriver;
import app.printer.driver.PanasonicJbigDriver;
import app.printer.driver.PrinterDriver;
import app.printer.driver.RicohJbigDriver;
import app.printer.driver.SprocketDriver;
import app.printer.driver.ZebraFamilyDriver;
import app.transfer.BluetoothTransportBase;

/**
 * Each pure-Java encoder prints one black page through its driver family's createFilter into a
 * transport that keeps the bytes; the printer language is checked where its bytes are in the code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfRenderer.class, ShadowPdfRenderer.Page.class})
public class EncodersTest {
    // Every transport built by transport() and the sprocket test writes here, so send resets it
    // before each job.
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private PrinterSettings settings;
    private PrintingPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Fixed answers: enabled, local, monochrome, with no supported values and an empty
        // default.
        settings = new PrinterSettings() {
            public String getDefaultValue() { return ""; }
            public String[] getSupportedValues() { return new String[0]; }
            public boolean isAutoSelect() { return false; }
            public boolean isColor() { return false; }
            public boolean isEnabled() { return true; }
            public boolean isRemote() { return false; }
        };
        // The constructor is not public, so it is reached by reflection and opened with
        // setAccessible before newInstance.
        Constructor<PrintingPreferences> c = PrintingPreferences.class.getDeclaredConstructor(android.content.Context.class);
        c.setAccessible(true);
        prefs = c.newInstance((android.content.Context) RuntimeEnvironment.getApplication());
    }

    private BluetoothTransportBase transport() {
        // The address is never dialled, because send is overridden to hand the handler the shared
        // buffer directly.
        return new BluetoothTransportBase("test", "raw://127.0.0.1") {
            @Override public void send(StreamHandler handler) throws IOException {
                // The reply stream is empty, so any status the driver reads from the printer ends
                // at once.
                handler.handle(sent, new ByteArrayInputStream(new byte[0]));
            }
            // Empty, so the transport reports no printer status problem before the job.
            @Override public void checkStatus() {}
        };
    }

    // Every job has exactly one page, whatever the paper and resolution.
    private static PrintJobFactory blackPage() {
        return new PrintJobFactory() {
            public PageSource createJob(PaperSize paper, Resolution resolution) {
                return new PageSource() {
                    public void close() {}
                    public int getPageCount() { return 1; }
                    public Page getPage(int n) {
                        return new Page() {
                            public void close() {}
                            public boolean isDone() { return false; }
                            // The bitmap matches the requested region's size and is filled with
                            // opaque black, so each encoded dot is set.
                            public Bitmap renderRegion(int left, int top, int right, int bottom) {
                                Bitmap b = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
                                b.eraseColor(Color.BLACK);
                                return b;
                            }
                        };
                    }
                };
            }
            public String getName() { return "test"; }
        };
    }

    // Stays -1 unless onJobResult runs, so a job that never reports its result fails the
    // page-count check in print.
    private int printed;

    // Resets both outputs first, so a result left over from an earlier print in the same test
    // cannot satisfy the checks.
    private ScanRequest.ScanResult send(PrintJob2 job) {
        sent.reset();
        printed = -1;
        return job.print(new ScanRequest("test", blackPage(), new ScanRequest.ScanSettings()),
                new PrintJobListener() {
                    public void finishingPrintJob() {}
                    // Records the page count the job reports when it finishes.
                    public void onJobResult(OperationStatus status, int pages) { printed = pages; }
                    public void preparePage(int page) {}
                    public void sendingPage(int page, int percent) {}
                    public void start() {}
                    public void startingPrintJob() {}
                    public boolean needCancel() { return false; }
                });
    }

    private byte[] print(PrintJob2 job) {
        ScanRequest.ScanResult res = send(job);
        // The failure message is the result code's message, so a failed job shows why it failed.
        assertEquals(String.valueOf(res.status.toResultCode().getMessage()), OperationStatus.OK, res.status);
        // The job must report the single page that blackPage supplies.
        assertEquals(1, printed);
        return sent.toByteArray();
    }

    private byte[] print(PrinterDriver family, String driverPath) {
        return print(family.createFilter(driverPath, "test", transport()));
    }

    // ISO-8859-1 maps each byte to exactly one char, so string indexes and lengths equal byte
    // offsets and counts.
    private static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void escPosRaster() {
        byte[] out = print(new EscposDriver(settings, prefs), "internal|||escpos");
        // ESC @, then GS v 0 with 72 bytes a row and the height, then the rows.
        assertEquals(0x1b, out[0]);
        assertEquals(0x40, out[1]);
        assertEquals(0x1d, out[2]);
        assertEquals(0x76, out[3]);
        assertEquals(0x30, out[4]);
        // Index 6 is the low byte of the row width: 72 bytes, that is 576 dots.
        assertEquals(72, out[6]);
        // The height is little-endian in bytes 8 and 9; for example, bytes 0x20 0x03 give 800
        // rows.
        int height = (out[8] & 0xff) | (out[9] & 0xff) << 8;
        // Ten header bytes precede the rows, so a height of 800 requires exactly 10 + 72 * 800 =
        // 57,610 bytes.
        assertEquals(10 + 72 * height, out.length);
        // The first data byte is all ones, because every dot of the black page prints; the cast is
        // needed because out holds signed bytes.
        assertEquals((byte) 0xff, out[10]);
    }

    @Test
    public void eplGraphic() {
        String out = text(print(new EltronEplDriver(settings, prefs), "internal|||generic_eltron_epl"));
        assertTrue(out.startsWith("I8,A\r\n"));
        int gw = out.indexOf("N\r\nGW0,0,102,");
        // The 13 characters "N\r\nGW0,0,102," end just before the height, so the height runs from
        // gw + 13 to the next comma.
        int comma = out.indexOf(',', gw + 13);
        int height = Integer.parseInt(out.substring(gw + 13, comma));
        // After that comma come exactly 102 * height image bytes and then the print command, so
        // any extra or missing byte fails.
        assertEquals(comma + 1 + 102 * height + "\r\nP1\r\n".length(), out.length());
        assertTrue(out.endsWith("\r\nP1\r\n"));
    }

    @Test
    public void zpl() {
        String out = text(print(new ZebraFamilyDriver(settings, prefs), "internal|||generic_zebra_zpl"));
        // The stored graphic declares every row sent, the blank rows up to the label length included.
        String[] graphic = out.substring(out.indexOf("~DG000.GRF,")).split("[,\r]", 4);
        // The label length is read from after "^LL" up to the next carriage return.
        int labelLength = Integer.parseInt(out.substring(out.indexOf("^LL") + 3, out.indexOf("\r", out.indexOf("^LL"))));
        assertEquals(Integer.parseInt(graphic[2]) * labelLength, Integer.parseInt(graphic[1]));
    }

    @Test
    public void urfRaster() {
        byte[] out = print(new AirPrintUrfDriver(settings, prefs), "internal|||generic_urf");
        assertEquals("UNIRAST", text(out).substring(0, 7));
        assertEquals(1, out[11]);
    }

    @Test
    public void jbigJobs() {
        String ricoh = text(print(new RicohJbigDriver(settings, prefs), "internal|||generic_ricoh_jbig"));
        int len = ricoh.indexOf("@PJL SET IMAGELEN=");
        int end = ricoh.indexOf("\r\n", len);
        int size = Integer.parseInt(ricoh.substring(len + 18, end));
        // IMAGELEN is 18 characters long, so its value ends at the next CRLF; the image must take
        // exactly that many bytes, with the DOTCOUNT line right after it.
        assertEquals("@PJL SET DOTCOUNT=", ricoh.substring(end + 2 + size, end + 2 + size + 18));
        assertTrue(ricoh.endsWith("%-12345X"));

        String panasonic = text(print(new PanasonicJbigDriver(settings, prefs), "internal|||generic_panasonic_jbig"));
        assertTrue(panasonic.startsWith("\u001b%-12345X@PJL JOB"));
        assertTrue(panasonic.contains("*b0W"));

        String kodak = text(print(new KodakOplDriver(settings, prefs), "internal|||generic_opl"));
        assertTrue(kodak.contains("COMPRESS=JBIG"));
        assertTrue(kodak.endsWith("OPL END\n"));
    }

    @Test
    public void canonRaster() {
        byte[] out = print(new CanonBjnpRasterDriver(settings, prefs), "internal|||generic_bjnp_raster");
        assertEquals(0x1b, out[0]);
        assertEquals('[', out[1]);
        assertEquals('@', out[out.length - 1]);
    }

    @Test
    public void canonUfrPlusBandsJoin() {
        PrintJob2 job = new CanonUfrDriver(settings, prefs).createFilter("internal|||generic_bjnp_ufrplus", "test", transport());
        OptionGroup secure = job.getSettings().getOptionGroup("secure_print");
        // The first secure_print value is selected before printing, so this path is the one under
        // test.
        secure.select(secure.getValuesList().get(0), true);
        byte[] out = print(job);
        // Each band's header gives its first row and the row after its last, where the next band starts.
        int end = -1;
        int bands = 0;
        // The bound keeps i + 12 inside the array for the five marker bytes checked at offsets 0,
        // 1, 2, 11 and 12.
        for (int i = 0; i + 13 <= out.length; i++) {
            if (out[i] == 0x37 && out[i + 1] == (byte) 0xcd && out[i + 2] == (byte) 0x87 && out[i + 11] == 0x24 && out[i + 12] == (byte) 0xee) {
                // Row fields are big-endian; for example, if a band ends with 0x00 0x80, the next
                // band must start at row 128.
                if (bands++ > 0) assertEquals(end, (out[i + 5] & 0xff) << 8 | out[i + 6] & 0xff);
                end = (out[i + 9] & 0xff) << 8 | out[i + 10] & 0xff;
            }
        }
        // At least two bands are needed, so the join check above runs at least once.
        assertTrue(bands > 1);
    }

    @Test
    public void sprocketClosedWhileBusyIsAnError() {
        // Ready for the job, then busy, then the connection closes.
        final byte[][] answers = {{(byte) 0xa0, 0, 0}, {(byte) 0xc7, 0, 0}};
        BluetoothTransportBase transport = new BluetoothTransportBase("test", "raw://127.0.0.1") {
            @Override public void send(StreamHandler handler) throws IOException {
                handler.handle(sent, new InputStream() {
                    int next;
                    public int read() { return -1; }
                    // Each call copies one whole three-byte answer into the caller's buffer and
                    // returns its length, regardless of len.
                    public int read(byte[] b, int off, int len) {
                        if (next == answers.length) return -1;
                        System.arraycopy(answers[next], 0, b, off, 3);
                        return answers[next++].length;
                    }
                });
            }
            @Override public void checkStatus() {}
        };
        ScanRequest.ScanResult res = send(new SprocketDriver(settings, prefs, RuntimeEnvironment.getApplication())
                .createFilter("internal|||generic_sprocket", "test", transport));
        // Only requires that the job does not report OK.
        assertNotEquals(OperationStatus.OK, res.status);
    }

    private byte[] printToFile(String saveAs) {
        GenericFilePrinter printer = new GenericFilePrinter(settings, prefs, transport());
        OptionGroup group = printer.getSettings().getOptionGroup("save_as");
        // Selects the save_as value whose id matches; if no value matches, the group keeps its
        // current selection.
        for (DriverOptionValue v : group.getValuesList()) {
            if (v.getId().equals(saveAs)) group.select(v, true);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Output is redirected into memory, so the file contents are returned rather than the
        // transport's bytes.
        printer.output = file;
        print(printer);
        return file.toByteArray();
    }

    @Test
    public void documentToPdf() throws Exception {
        // The temporary file holds a two-page PDF that only has a catalog, a page tree and two
        // empty pages.
        java.io.File pdf = java.io.File.createTempFile("document", ".pdf");
        java.nio.file.Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        app.print2.DocumentSection document = new app.print2.DocumentSection(new app.render.AndroidPdfRenderer(), pdf);
        GenericFilePrinter printer = new GenericFilePrinter(settings, prefs, transport());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        printer.output = file;
        // The paper from the printer's settings is applied to the document before it prints.
        document.applyOptions(printer.getSettings().getPaper());
        final int[] pages = {-1};
        ScanRequest.ScanResult res = printer.print(new ScanRequest("test", document, new ScanRequest.ScanSettings()),
                new PrintJobListener() {
                    public void finishingPrintJob() {}
                    public void onJobResult(OperationStatus status, int printed) { pages[0] = printed; }
                    public void preparePage(int page) {}
                    public void sendingPage(int page, int percent) {}
                    public void start() {}
                    public void startingPrintJob() {}
                    public boolean needCancel() { return false; }
                });
        assertEquals(OperationStatus.OK, res.status);
        // Both pages of the source PDF must reach the job result, and the written file must still
        // declare two pages.
        assertEquals(2, pages[0]);
        assertTrue(text(file.toByteArray()).contains("/Count 2"));
    }

    @Test
    public void printToFile() {
        assertTrue(text(printToFile("pdf")).startsWith("%PDF-"));
        byte[] zip = printToFile("archive");
        // A zip archive starts with the bytes 'P' 'K'.
        assertEquals('P', zip[0]);
        assertEquals('K', zip[1]);
    }
}
