/*
 * IPP transport carried over a USB printer transport; the address passed down has each "ipp-usb"
 * replaced by "usb".
 */
package app.transfer;

import android.content.Context;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;

public class IppUsbTransport extends IppTransport2 {

    public IppUsbTransport(String name, String address, Context context, PrinterSettings printerSettings, PrintingPreferences settings) {
        super(name, address, new UsbPrinterTransport(name, address.replace("ipp-usb", "usb"), context, printerSettings, settings));
    }
}
