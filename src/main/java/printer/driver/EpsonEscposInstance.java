package printer.driver;

import android.graphics.Rect;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

/**
 * Epson mobile ESC/POS printers. The plain id prints 3-inch rolls (576 dots); "_2in" prints
 * 2-inch rolls (384 dots, 48 bytes a row) and "_a4" A4 sheets (1680 dots, 210 bytes a row). The
 * paper's custom field holds the bytes per row.
 */
public class EpsonEscposInstance extends EscPosRasterDriver {
    public EpsonEscposInstance(PrinterDriver printerDriver, String title, String deviceIdentifier,
                               PrinterSettings settings, PrintingPreferences options,
                               BluetoothTransportBase transport) {
        super(printerDriver, title, deviceIdentifier, settings, options, transport);

        if (title.endsWith("_2in")) {
            OptionGroup paper = new OptionGroup("paper", true);
            paper.addValue(new PaperSize("2x3in", 164, 216, new Rect(14, 0, 150, 216), "48"), true);
            paper.appendValue(new PaperSize("2x4in", 164, 288, new Rect(14, 0, 150, 288), "48"));
            paper.appendValue(new PaperSize("2x6in", 164, 432, new Rect(14, 0, 150, 432), "48"));
            addOptionGroup(paper);
        } else if (title.endsWith("_a4")) {
            OptionGroup paper = new OptionGroup("paper", true);
            paper.addValue(new PaperSize("a4", 595, 842, new Rect(0, 0, 595, 842), "210"), true);
            addOptionGroup(paper);
        }
    }
}
