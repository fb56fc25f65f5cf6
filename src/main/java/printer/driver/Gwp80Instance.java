package printer.driver;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

/**
 * The GWP-80 takes 80 mm paper and ESC/POS raster images, 576 dots a row.
 */
public class Gwp80Instance extends EscPosRasterDriver {
    public Gwp80Instance(PrinterDriver printerDriver, String title, String deviceIdentifier,
                         PrinterSettings settings, PrintingPreferences options,
                         BluetoothTransportBase transport) {
        super(printerDriver, title, deviceIdentifier, settings, options, transport);
    }
}
