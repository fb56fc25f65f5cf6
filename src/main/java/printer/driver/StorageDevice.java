/*
 * Renders each print band to a JPEG in the app's external cache directory and streams it to the
 * device, checking a reply from the input stream at every step. createRenderer does one opening
 * exchange and throws IOException unless the reply is at least three bytes long and starts with
 * 0xa0. The returned renderer does all its work in drawBand; its other callbacks are empty. One
 * reply buffer and one temp file name serve every band, so bands must be drawn one at a time.
 */
package printer.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.driver.PrinterDriver;
import app.log.AnalyticsTracker;
import app.transfer.BluetoothTransportBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends each band as a JPEG file, split into chunks, after a status handshake with the device.
 */
public class StorageDevice extends PrintJob2 {

    private final File cacheDir;

    public StorageDevice(final PrinterDriver printerDriver, final String name, final String address,
                         final PrinterSettings printerSettings, final PrintingPreferences defaultPrintingPreferences, final BluetoothTransportBase bluetoothTransport, final Context context) {
        super(printerDriver, name, address, printerSettings, defaultPrintingPreferences, bluetoothTransport);

        retryOnLowMemory = false;
        cacheDir = context.getExternalCacheDir();

        // Each option group gets a single value, passed as the default, so the device offers one
        // paper size and one 400 by 400 "normal" mode.
        OptionGroup group = new OptionGroup("paper", true);
        group.addValue(new PaperSize("", 144, 216,
                new Rect(0, 0, 144, 216), ""), true);
        addOptionGroup(group);

        OptionGroup group2 = new OptionGroup("printoutmode", false);
        group2.addValue(new Resolution("normal", 400, 400), true);
        addOptionGroup(group2);
    }

    @Override
    protected PageRenderer createRenderer(final PageGeometry g, final OutputStream out,
                                          final InputStream in) throws IOException {

        // This buffer is shared by the opening check and by every drawBand call. Only the read
        // count and the first byte are ever inspected.
        byte[] buffer = new byte[128];

        out.write(new byte[]{});
        out.flush();
        // Masking with 0xff turns the signed byte into the range 0 to 255, so it can be compared
        // with 0xa0.
        if (in.read(buffer) < 3 || (buffer[0] & 0xff) != 0xa0) {
            throw new IOException("Connection error");
        }

        return new PageRenderer() {
            @Override
            public void beginSheet(int numCopies) {
            }

            @Override
            public void startPage(int pageNumber, boolean silent) {
            }

            @Override
            public void drawBand(int bandHeight, int y, Bitmap bmp) throws IOException {
                // Every band reuses the same file name and overwrites the previous band's JPEG,
                // which is written at quality 95.
                File f = new File(cacheDir, "printservice_.tmp");
                FileOutputStream os = new FileOutputStream(f);
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, os);
                os.close();
                long size = f.length();

                // Poll until the device is ready (0x90); 0xc7 means busy
                while (true) {
                    out.write(new byte[]{});
                    out.flush();
                    int n = in.read(buffer);
                    if (n >= 3 && (buffer[0] & 0xff) == 0x90) {
                        break;
                    } else if (n < 0 || (buffer[0] & 0xff) != 0xc7) {
                        throw new IOException("Connection error");
                    }
                    try {
                        // If the sleep is interrupted, the interruption is logged and polling goes
                        // on.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        AnalyticsTracker.logError(e);
                    }
                }

                byte[] tmpArray = new byte[32768];
                FileInputStream is = new FileInputStream(f);
                int read;
                while ((read = is.read(tmpArray)) != -1) {
                    // Each chunk gets a six-byte header: 0x02, a big-endian read+6, the byte 'H',
                    // then a big-endian read+3. For a full 32768-byte chunk these are 32774 (0x80
                    // 0x06) and 32771 (0x80 0x03).
                    out.write(new byte[]{0x02,
                            (byte) ((read + 6 >> 8) & 0xff),
                            (byte) (read + 6 & 0xff),
                            (byte) 'H',
                            (byte) ((read + 3 >> 8) & 0xff),
                            (byte) (read + 3 & 0xff)});
                    out.write(tmpArray, 0, read);
                    out.flush();

                    // Each chunk must be answered with 0x90 before the next one is read from the
                    // file.
                    if (in.read(buffer) < 3 || (buffer[0] & 0xff) != 0x90) {
                        throw new IOException("Connection error");
                    }
                }
                // The temp file is closed and deleted only after every chunk has been
                // acknowledged.
                is.close();
                f.delete();

                // After the data, two more exchanges must each answer 0xa0 before drawBand
                // returns.
                out.write(new byte[]{});
                out.flush();
                if (in.read(buffer) < 3 || (buffer[0] & 0xff) != 0xa0) {
                    throw new IOException("Connection error");
                }

                out.write(new byte[]{});
                out.flush();
                if (in.read(buffer) < 3 || (buffer[0] & 0xff) != 0xa0) {
                    throw new IOException("Connection error");
                }
            }

            @Override
            public void finish() {
            }
        };
    }
}
