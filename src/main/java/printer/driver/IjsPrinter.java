/*
 * Turns a printer entry from a bundled asset file into paper, tray, mode and duplex option groups,
 * then prints by running a native driver as a child process and talking to it over a binary
 * request/reply protocol on its stdin and stdout. The constructor parses the asset once and leaves
 * driverInfo, extraOptions and driverEnv set. createRenderer reads those fields with the chosen
 * settings, starts the driver, and sends every parameter before any page data. The returned
 * PageRenderer must be called in order: startPage, then drawBand for each band, then beginSheet
 * between pages, and finish once at the end. After each call it waits for the driver and turns any
 * reported error into an IOException.
 */
package printer.driver;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.drv.DrvProcess;
import com.torrofen.drv.DrvRuntime;

import app.log.AnalyticsTracker;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.FlagOption;
import app.print.model.Option;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.model.TrayOption;
import app.printer.driver.PrinterDriver;
import app.transfer.ActiveState;
import app.transfer.BluetoothTransportBase;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

public class IjsPrinter extends PrintJob2 {

    /**
     * Locale.US keeps '.' as the decimal separator in generated PaperSize notes, whatever the
     * device locale.
     */
    private final static DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

    private final File filesDir;
    /**
     * Set to the asset header line plus "|" and the printer name from the description;
     * createRenderer takes its first field to build the driver library path.
     */
    protected String driverInfo;
    /**
     * Comma-separated key=value pairs sent to the driver after the fixed image options, or null
     * when there are none.
     */
    protected String extraOptions;
    /**
     * Passed as the last argument to pipeOutput; true only when the transport is an ActiveState.
     */
    private boolean colorCapable;

    /**
     * Environment for the driver process; null unless the header names gutenprint.
     */
    String[] driverEnv;

    public IjsPrinter(PrinterDriver printer, String id, String name, PrinterSettings settings, PrintingPreferences prefs, BluetoothTransportBase transport, Context ctx) {
        super(printer, id, name, settings, prefs, transport);

        this.filesDir = ctx.getFilesDir();
        this.colorCapable = transport instanceof ActiveState;

        // The id has the form "package|...|index": the text before the first "|" picks the asset
        // file and the number after the last "|" picks the description line.
        int index = Integer.parseInt(id.substring(id.lastIndexOf("|") + 1));

        InputStream is = null;
        try {
            AssetManager assetManager = ctx.getAssets();
            String pk = id.substring(0, id.indexOf("|"));
            is = assetManager.open(pk + ".dat");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr, 8 * 1024);

            String header = br.readLine();
            String buf[] = header.split("\\|");
            // The second line of the asset is skipped without being read.
            br.readLine();

            String desc = null;
            // Reads index - 2 lines and keeps the last one as this printer's description; with
            // index 5 it reads three lines and desc is the third. An index of 2 or less leaves
            // desc null, and the split below then fails into the catch block.
            for (int i = 0; i < index - 2; i++) {
                desc = br.readLine();
                if (desc == null || desc.length() <= 0) {
                    break;
                }
            }

            String line;
            // Skips the rest of the description block up to its blank line, so the four
            // blank-line-separated tables after it are read in order: paper sizes, trays, modes
            // and duplex modes.
            while ((line = br.readLine()) != null) {
                if (line.length() <= 0) {
                    break;
                }
            }

            Vector<String> supportedPaperSizes = new Vector<String>();
            while ((line = br.readLine()) != null) {
                if (line.length() <= 0) {
                    break;
                }
                supportedPaperSizes.add(line);
            }

            Vector<String> supportedTrays = new Vector<String>();
            while ((line = br.readLine()) != null) {
                if (line.length() <= 0) {
                    break;
                }
                supportedTrays.add(line);
            }

            Vector<String> modes = new Vector<String>();
            while ((line = br.readLine()) != null) {
                if (line.length() <= 0) {
                    break;
                }
                modes.add(line);
            }

            Vector<String> duplexModes = new Vector<String>();
            while ((line = br.readLine()) != null) {
                if (line.length() <= 0) {
                    break;
                }
                duplexModes.add(line);
            }

            String[] ar;
            driverInfo = header;
            // Description fields: [0] name (anything from ';' on is dropped), [1]–[4] selection
            // specs for the four tables, and an optional [5] with extra driver options.
            ar = desc.split("\\|");

            int colon = ar[0].indexOf(";");
            driverInfo += "|" + (colon < 0 ? ar[0] : ar[0].substring(0, colon));

            if (header.indexOf("gutenprint") >= 0) {
                // Trims trailing characters that sort above '9', such as letters, from the second
                // header field. The loop stops at the first digit or punctuation from the end, and
                // that prefix becomes STP_VERSION.
                int c = buf[1].length() - 1;
                while(buf[1].charAt(c) > '9') c--; // get rid of appended non numerals
                extraOptions = "STP_VERSION=" + buf[1].substring(0, c + 1);
                driverEnv = new String[] { "STP_DATA_PATH=" + (new File(ctx.getExternalFilesDir(null), buf[0])).getAbsolutePath() };
            } else {
                extraOptions = null;
                driverEnv = null;
            }

            // Extra options from the description are appended after any STP_VERSION entry, so both
            // go to the driver as one comma list.
            if (ar.length > 5) {
                if (extraOptions != null) {
                    extraOptions += "," + ar[5];
                } else {
                    extraOptions = ar[5];
                }
            }

            // On success the reader closes the asset stream; the catch block closes it only when
            // parsing fails.
            br.close();

            //
            //  Read media sizes
            //

            OptionGroup ps = new OptionGroup("paper", true);

            // A spec reads "ranges;default": with "0-2,5;1", table rows 0, 1, 2 and 5 are added,
            // and the default is the second option added (psi == 1), not table row 1. An empty
            // range part gives no options.
            int c = ar[1].indexOf(";");
            int dps = Integer.parseInt(ar[1].substring(c + 1));
            String buff = ar[1].substring(0, c);
            String[] rs = buff.length() == 0 ? new String[0] : buff.split(",");
            int psi = 0;
            for (int i = 0; i < rs.length; i++) {
                String sa = rs[i];
                int d = sa.indexOf("-");
                int start = Integer.parseInt(d < 0 ? sa : sa.substring(0, d));
                int end = Integer.parseInt(d < 0 ? sa : sa.substring(d + 1));
                for (int j = start; j <= end; j++) {
                    // Paper row fields: id, display name, "width height" and "left bottom right
                    // top" printable area, all in points, plus an optional note.
                    String[] s = supportedPaperSizes.get(j).split("\\|");
                    String[] dims = s[2].split(" ");
                    float width = Float.parseFloat(dims[0]);
                    float height = Float.parseFloat(dims[1]);
                    String[] area = s[3].split(" ");
                    RectF printable = new RectF(Float.parseFloat(area[0]), Float.parseFloat(area[1]),
                            Float.parseFloat(area[2]), Float.parseFloat(area[3]));
                    // printable area is given bottom-up; convert it to top-down coordinates
                    Rect printableRect = new Rect(Math.round(printable.left), Math.round(height - printable.bottom),
                            Math.round(printable.right), Math.round(height - printable.top));
                    String note;
                    if (s.length > 4 && s[4] != null) {
                        note = s[4];
                    } else {
                        // Without a note, the size in inches at 72 points per inch is used: 612 x
                        // 792 gives "PaperSize=8.50x11.00".
                        note = "PaperSize=" + decimalFormat.format(width / 72d) + "x" + decimalFormat.format(height / 72d);
                    }
                    Option size = new PaperSize(s[0], Math.round(width), Math.round(height), printableRect, note).setName(s[1]);
                    // The default flag is true for any size whose id is "a4", ignoring case, and
                    // for the dps-th added size while the group still has no default.
                    ps.addValue(size, size.getId().equalsIgnoreCase("a4")
                            || psi == dps && ps.getDefaultValue() == null);
                    psi++;
                }
            }
            // A group with no values is not registered, so later lookups by its name return
            // whatever getOptionGroup gives for a missing group.
            if (ps.getValuesList().size() > 0) {
                addOptionGroup(ps);
            }

            //
            //  Read trays
            //

            OptionGroup t = new OptionGroup("tray", false);

            // Same "ranges;default" spec as for paper; tray rows give id, tray name and the bin
            // string that createRenderer later sends as driver parameters.
            int coli = ar[2].indexOf(";");
            int dti;
            dti = Integer.parseInt(ar[2].substring(coli + 1));

            String bufflo = ar[2].substring(0, coli);
            String[] rslo = bufflo.length() == 0 ? new String[0] : bufflo.split(",");
            int ti = 0;
            for (int i = 0; i < rslo.length; i++) {
                String sa = rslo[i];
                int d = sa.indexOf("-");
                int start = Integer.parseInt(d < 0 ? sa : sa.substring(0, d));
                int end = Integer.parseInt(d < 0 ? sa : sa.substring(d + 1));
                for (int j = start; j <= end; j++) {
                    String[] s = supportedTrays.get(j).split("\\|");
                    TrayOption traysize = new TrayOption(s[0], s[2]).setTrayName(s[1]);
                    t.addValue(traysize, dti == ti);
                    ti++;
                }
            }
            if (t.getValuesList().size() > 0) {
                addOptionGroup(t);
            }

            //
            //  Read modes
            //

            OptionGroup mm = new OptionGroup("printoutmode", false);

            int colm = ar[3].indexOf(";");
            int dmi = Integer.parseInt(ar[3].substring(colm + 1));
            String buffm = ar[3].substring(0, colm);
            String[] rsm = buffm.length() == 0 ? new String[0] : buffm.split(",");
            int mi = 0;
            for (int i = 0; i < rsm.length; i++) {
                String sa = rsm[i];
                int d = sa.indexOf("-");
                int start = Integer.parseInt(d < 0 ? sa : sa.substring(0, d));
                int end = Integer.parseInt(d < 0 ? sa : sa.substring(d + 1));
                for (int j = start; j <= end; j++) {
                    String[] s = modes.get(j).split("\\|");
                    // An empty resolution field counts as 300x300. "600" alone splits into one
                    // part, so both x and y become 600.
                    if (s[2].length() == 0)
                        s[2] = "300x300";
                    String[] ar2 = s[2].split("x");
                    Resolution mode = new Resolution(s[0], Integer.parseInt(ar2[0]), Integer.parseInt(ar2[ar2.length - 1])).setMode(s[1]);
                    mm.addValue(mode, dmi == mi);
                    mi++;
                }
            }
            if (mm.getValuesList().size() > 0) {
                addOptionGroup(mm);
            }

            //
            //  Read duplex modes
            //

            OptionGroup duplex = new OptionGroup("duplexmode", false);

            int coldup = ar[4].indexOf(";");
            int ddupi = Integer.parseInt(ar[4].substring(coldup + 1));
            String buffdup = ar[4].substring(0, coldup);
            String[] rsdup = buffdup.length() == 0 ? new String[0] : buffdup.split(",");
            int dupi = 0;
            for (int i = 0; i < rsdup.length; i++) {
                String sa = rsdup[i];
                int d = sa.indexOf("-");
                int start = Integer.parseInt(d < 0 ? sa : sa.substring(0, d));
                int end = Integer.parseInt(d < 0 ? sa : sa.substring(d + 1));
                for (int j = start; j <= end; j++) {
                    String[] s = duplexModes.get(j).split("\\|");
                    // Duplex row fields: id, note and a tag of comma-separated key=value pairs
                    // that createRenderer sends to the driver.
                    FlagOption duplexc = new FlagOption(s[0], false, s[2]).setNote(s[1]);
                    duplex.addValue(duplexc, ddupi == dupi);
                    dupi++;
                }
            }
            if (duplex.getValuesList().size() > 0) {
                addOptionGroup(duplex);
            }

        } catch (Exception ex) {
            // Any parse failure is only logged; groups added before the failure stay, and later
            // fields such as driverInfo may stay null.
            AnalyticsTracker.logError(ex);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected PageRenderer createRenderer(final PrintJob2.PageGeometry geometry, OutputStream out, InputStream in) throws IOException {

        // Fixed image description: packed 8-bit RGB, three channels, with size and resolution from
        // the page geometry. drawBand must send rows in exactly this layout.
        String[] opts = new String[]{"OutputFD=2", "NumChan=3", "BitsPerSample=8", "ColorSpace=DeviceRGB",
                "Width=" + geometry.imageWidth, "Height=" + geometry.imageHeight,
                "Dpi=" + geometry.horizontalResolution + "x" + geometry.verticalResolution};

        String[] extraOpts = extraOptions == null ? new String[0] : extraOptions.split(",");
        // Parameters are sent in this order: fixed image options, extra options, print-mode
        // profile, duplex tag, tray bin, then the paper's custom list. Each entry is split at "=",
        // and empty entries from blank strings are skipped.
        String[] options = getSettings().getPaper().custom.split(",");

        String ref;

        OptionGroup modeOg = getSettings().getOptionGroup("printoutmode");
        if (modeOg != null && ((Resolution) modeOg.getValue()).profile != null) {
            ref = ((Resolution) modeOg.getValue()).profile;
        } else {
            ref = "";
        }
        String[] modes = ref.split(",");

        OptionGroup duplexOg = getSettings().getOptionGroup("duplexmode");
        if (duplexOg != null && ((FlagOption) duplexOg.getValue()).tag != null) {
            ref = ((FlagOption) duplexOg.getValue()).tag;
        } else {
            ref = "";
        }
        String[] duplexModes = ref.split(",");

        OptionGroup og = getSettings().getOptionGroup("tray");
        if (og != null && ((TrayOption) og.getValue()).bin != null) {
            ref = ((TrayOption) og.getValue()).bin;
        } else {
            ref = "";
        }
        String[] trayName = ref.split(",");

        // The driver binary sits under filesDir in a folder named by the first header field, as
        // lib plus the text after that field's first '_' plus ".so"; a field "drv_abc" gives
        // drv_abc/libabc.so.
        String[] arr = driverInfo.split("\\|");
        final DrvProcess process = DrvRuntime.exec(new String[]{
                        new File(filesDir,
                                arr[0] + File.separator + "lib" + arr[0].split("_")[1] + ".so").getAbsolutePath()},
                driverEnv);
        final IjsChannel channel = new IjsChannel(process);
        try {
        // Handshake, open and beginJob on channel 0 must come before any setParam; each waits for
        // the driver's acknowledgement.
        channel.handshake();
        channel.open();
        channel.beginJob(0);

        for (int i = 0; i < opts.length; i++) {
            String[] arr2 = opts[i].split("=");
            channel.setParam(0, arr2[0], arr2[1]);
        }

        for (int i = 0; i < extraOpts.length; i++) {
            String[] arr2 = extraOpts[i].split("=");
            channel.setParam(0, arr2[0], arr2[1]);
        }

        for (String mode : modes) {
            if (!mode.equals("")) {
                String[] arr2 = mode.split("=");
                channel.setParam(0, arr2[0], arr2[1]);
            }
        }

        for (String aDuplexMode : duplexModes) {
            if (!aDuplexMode.equals("")) {
                String[] arr2 = aDuplexMode.split("=");
                channel.setParam(0, arr2[0], arr2[1]);
            }
        }

        for (String aTrayName : trayName) {
            if (!aTrayName.equals("")) {
                String[] arr2 = aTrayName.split("=");
                channel.setParam(0, arr2[0], arr2[1]);
            }
        }

        for (String option : options) {
            if (!option.equals("")) {
                String[] arr2 = option.split("=");
                channel.setParam(0, arr2[0], arr2[1]);
            }
        }
        // Driver output is forwarded to out only after every parameter has been acknowledged.
        process.pipeOutput(out, true, colorCapable);
        } catch (IOException | RuntimeException e) {
            // A failure during setup kills the driver so no child process is left running, and the
            // error is rethrown.
            process.destroy();
            throw e;
        }

        return new PageRenderer() {

            @Override
            public void beginSheet(int sheet) throws IOException {
                // Starting a new sheet ends the page that is open in the driver; startPage then
                // begins the next one.
                channel.endPage();
                process.waitForIdle();
                if (process.getError() != null) {
                    throw new IOException(process.getError());
                }
            }

            @Override
            public void startPage(int page, boolean ppoint) throws IOException {
                channel.beginPage();
                process.waitForIdle();
                if (process.getError() != null) {
                    throw new IOException(process.getError());
                }
            }

            @Override
            public void drawBand(int page, int top, Bitmap band) throws IOException {
                // Copies the band to a byte array, treats each pixel as 4 bytes, and keeps the
                // first three of each to get packed RGB.
                byte[] pixels = new byte[band.getByteCount()];
                band.copyPixelsToBuffer(ByteBuffer.wrap(pixels));

                int bs = 0;
                int bc = band.getWidth() * 3;
                // bti is the padding after each source row: the row stride minus 4 bytes per
                // pixel.
                int bti = band.getRowBytes() - band.getWidth() * 4;

                // Each row is packed into the start of the same array and sent at once. The write
                // index i never passes the read index bs, so packing in place does not overwrite
                // bytes still to be read. With width 100 and no padding, bs moves 400 bytes per
                // row and 300 bytes are sent.
                for (int row = 0; row < band.getHeight(); row++) {
                    int i = 0;
                    do {
                        pixels[i] = pixels[bs];
                        pixels[i + 1] = pixels[bs + 1];
                        pixels[i + 2] = pixels[bs + 2];
                        i += 3;
                        bs += 4;
                    } while (i < bc);
                    bs += bti;
                    channel.sendData(0, pixels, 0, i);
                    process.waitForIdle();
                    if (process.getError() != null) {
                        throw new IOException(process.getError());
                    }
                }
            }

            @Override
            public void finish() throws IOException {
                // Shutdown order: end the job, close, ask the driver to exit and wait for its exit
                // code, then close stdin, destroy the process and drain its output, checking for
                // an error after each step.
                channel.endJob(0);
                process.waitForIdle();
                if (process.getError() != null) {
                    throw new IOException(process.getError());
                }
                channel.close();
                process.waitForIdle();
                if (process.getError() != null) {
                    throw new IOException(process.getError());
                }
                channel.exit();
                process.waitForOutput();
                if (process.getError() != null) {
                    throw new IOException(process.getError());
                }

                process.getStdin().close();
                process.destroy();
                process.waitForOutput();

                if (process.getError() != null) {
                    throw new IOException(process.getError());
                }
            }
        };
    }

    /**
     * Frames each request as a big-endian int code and int total length, including the 8-byte
     * header, plus optional fields. Replies use the same header, and any bytes past the fields
     * read are discarded.
     */
    private static class IjsChannel {

        private final DrvProcess driver;
        private final DataOutputStream output;
        private final DataInputStream input;

        IjsChannel(DrvProcess driver) {
            this.driver = driver;
            this.output = new DataOutputStream(driver.getStdin());
            this.input = new DataInputStream(driver.getStdout());
        }

        /**
         * Any reply code other than 0 becomes an IOException that carries the driver's output
         * text.
         */
        private void checkAck() throws IOException {
            int code = readReply();
            if (code != 0) {
                throw error();
            }
        }

        private int readReply() throws IOException {
            int code = input.readInt();
            // The length includes the 8-byte header, so only what follows it is read and thrown
            // away.
            int length = input.readInt() - 8;
            if (length > 0) {
                input.readFully(new byte[length]);
            }
            return code;
        }

        private int[] readReplyWithInt() throws IOException {
            int code = input.readInt();
            // The reply carries one int after the header, so 12 bytes are already accounted for
            // before any remainder is skipped.
            int length = input.readInt() - 12;
            int value = input.readInt();
            if (length > 0) {
                input.readFully(new byte[length]);
            }
            return new int[]{code, value};
        }

        private void sendCommand(int code) throws IOException {
            output.writeInt(code);
            output.writeInt(8);
            output.flush();
        }

        private void sendCommandWithInt(int code, int value) throws IOException {
            output.writeInt(code);
            output.writeInt(12);
            output.writeInt(value);
            output.flush();
        }

        /**
         * The header counts only its own 16 bytes; sendData writes bufsize raw bytes straight
         * after it.
         */
        private void sendDataHeader(int code, int channel, int bufsize) throws IOException {
            output.writeInt(code);
            output.writeInt(16);
            output.writeInt(channel);
            output.writeInt(bufsize);
            output.flush();
        }

        private void sendParam(int code, int channel, String key, String value) throws IOException {
            output.writeInt(code);
            // Total length is the 16-byte header plus key, a NUL separator and the value: "Dpi"
            // and "300x300" give a payload of 11 and a total of 27. writeBytes writes one byte per
            // char, so these counts match the bytes sent only for single-byte characters.
            output.writeInt(key.length() + 16 + value.length() + 1);
            output.writeInt(channel);
            output.writeInt(key.length() + value.length() + 1);
            output.writeBytes(key);
            output.write(0);
            output.writeBytes(value);
            output.flush();
        }

        void beginJob(int channel) throws IOException {
            int msg = 6;
            sendCommandWithInt(msg, channel);
            checkAck();
        }

        void beginPage() throws IOException {
            int msg = 14;
            sendCommand(msg);
            checkAck();
        }

        void close() throws IOException {
            int msg = 5;
            sendCommand(msg);
            checkAck();
        }

        void handshake() throws IOException {
            // The greeting must get back the line "IJS", the byte 0xAB and the line "v1", in that
            // order. Any mismatch kills the driver before the error is thrown.
            output.writeBytes("IJS\n\u00AAv1\n");
            output.flush();
            if (!"IJS".equals(input.readLine()) || input.read() != 0xAB || !"v1".equals(input.readLine())) {
                driver.destroy();
                throw error();
            }
            int msg = 2;
            // Sends command 2 with the value 30 and needs reply code 3 with a returned value of at
            // least 30 before any other request.
            sendCommandWithInt(msg, 30);
            int[] result = readReplyWithInt();
            if (result[0] != 3 || result[1] < 30) {
                driver.destroy();
                throw error();
            }
        }

        void exit() throws IOException {
            int msg = 17;
            // No acknowledgement is read; success depends only on the process ending with exit
            // status 0.
            sendCommand(msg);
            int exit = driver.waitForExit();
            if (exit != 0) {
                throw error();
            }
        }

        void endJob(int channel) throws IOException {
            int msg = 7;
            sendCommandWithInt(msg, channel);
            checkAck();
        }

        void endPage() throws IOException {
            int msg = 16;
            sendCommand(msg);
            checkAck();
        }

        void open() throws IOException {
            int msg = 4;
            sendCommand(msg);
            checkAck();
        }

        void sendData(int channel, byte[] data, int offset, int length) throws IOException {
            int msg = 15;
            sendDataHeader(msg, channel, length);
            // Pixel bytes follow the header directly, and one acknowledgement covers header and
            // data together.
            output.write(data, offset, length);
            output.flush();
            checkAck();
        }

        void setParam(int channel, String key, String value) throws IOException {
            sendParam(12, channel, key, value);
            checkAck();
        }

        private IOException error() {
            // The driver's collected output text is attached so that driver-side messages appear
            // in the exception.
            return new IOException("IJS Error: " + driver.getOutputText());
        }
    }
}
