/*
 * Lists USB printers attached to the phone. run walks UsbManager's devices and takes the first
 * printer-class interface with a bulk OUT endpoint on each device. It wraps that interface as a
 * type-4 Printer2 whose transport is a UsbConnection, then hands the whole list to
 * listener.printerFound, followed by onResult(OK), even when the list is empty. The connection
 * string packs device name, interface index and endpoint indices; UsbConnection passes it, with
 * context, settings and preferences, to UsbPrinterTransport. A non-null ids set limits the result
 * to the listed ids.
 */
package discovery;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import app.print.DiscoveryListener;
import app.print.OperationStatus;
import app.print.PrinterDriver;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.details.UserInfo;
import app.printer.discovery.BaseDiscovery;
import app.printer.job.Printer2;
import app.printer.transport.ConnectionHolder;
import app.transfer.BluetoothTransportBase;
import app.transfer.UsbPrinterTransport;

/**
 * The USB search: lists the attached devices with a printer-class interface as type-4 printers.
 * Their address is "usb://" + device name|interface|bulk out endpoint|bulk in endpoint (-1 for
 * none), the form UsbPrinterTransport reads, and their id holds vendorId_productId.
 */
public class WsdDiscovery extends BaseDiscovery {

    /**
     * Given to UsbPrinterTransport when a found printer's transport is created.
     */
    private final PrinterSettings settings;
    private final PrintingPreferences preferences;
    /**
     * Receives the found list and the final status once per run.
     */
    private final DiscoveryListener listener;

    public WsdDiscovery(Context context, PrinterSettings settings, PrintingPreferences preferences, int timeout,
                        DiscoveryListener listener, Set<String> ids) {
        super(context, timeout, ids);
        this.settings = settings;
        this.preferences = preferences;
        this.listener = listener;
    }

    @Override
    public void run() {
        List<PrinterDriver> printers = new ArrayList<>();
        // Without a USB service the list stays empty but is still reported.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = device.getInterface(i);
                    // Only interfaces of the USB printer class can carry print data here; others
                    // are skipped.
                    if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                        continue;
                    }
                    // -1 marks a direction with no bulk endpoint found; the values are endpoint
                    // indices within the interface.
                    int out = -1;
                    int in = -1;
                    for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            continue;
                        }
                        // Only the first bulk endpoint in each direction is kept.
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && out < 0) {
                            out = j;
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && in < 0) {
                            in = j;
                        }
                    }
                    // An interface without bulk OUT cannot take print data, so the next interface
                    // is tried.
                    if (out < 0) {
                        continue;
                    }
                    // Vendor 1208 and product 514 give "usb_1208_514"; two devices of the same
                    // model share one id.
                    String id = "usb_" + device.getVendorId() + "_" + device.getProductId();
                    // The id is the same for every interface of a device, so an unlisted id skips
                    // the whole device.
                    if (ids != null && !ids.contains(id)) {
                        break;
                    }
                    // Devices without a product name show their id as model and title.
                    String model = device.getProductName() != null ? device.getProductName() : id;
                    Printer2 printer = new Printer2(4);
                    // Interface 0 with bulk OUT at index 1 and no bulk IN gives an address ending
                    // in "|0|1|-1".
                    printer.addTransport(new UsbConnection(id, "usb://" + device.getDeviceName() + "|" + i + "|" + out + "|" + in));
                    printer.ids.add(id);
                    printer.online = true;
                    printer.owner = new UserInfo();
                    // The manufacturer string may be null when the device reports none.
                    printer.owner.name = device.getManufacturerName();
                    printer.model = model;
                    printer.title = model;
                    printer.description = device.getDeviceName();
                    // Empty capabilities.
                    printer.capabilities = new Hashtable<>();
                    printers.add(printer);
                    // One printer per device: its remaining interfaces are not examined.
                    break;
                }
            }
        }
        listener.printerFound(printers);
        // The result is always OK; the printers found, if any, went out just before.
        listener.onResult(OperationStatus.OK);
    }

    /** The holder of a USB printer's address; its transport is UsbPrinterTransport. */
    private class UsbConnection extends ConnectionHolder {
        /**
         * The "USB" label names the connection kind for ConnectionHolder.
         */
        UsbConnection(String id, String address) {
            super(id, "USB", address);
        }

        @Override
        protected BluetoothTransportBase createTransport() {
            return new UsbPrinterTransport(id, connectionString, context, settings, preferences);
        }
    }
}
