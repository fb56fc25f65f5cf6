/*
 * Probes a Star printer over Bluetooth or TCP by opening a StarIO port with each candidate model
 * string in turn. It then reads the port name, MAC address and firmware model name. The first
 * probe without an exception wins. When all probes fail, the caller gets the last probe's info,
 * whose exception is set and whose other fields are null.
 */
package app.printer.details;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import app.log.AnalyticsTracker;

public class StarPrinterFinder {
    public static class StarPrinterInfo {
        public final String portName;
        public final String macAddress;
        public final String modelName;
        public final Exception exception;

        private StarPrinterInfo(String portName, String macAddress, String modelName,
                                Exception exception) {
            this.portName = portName;
            this.macAddress = macAddress;
            this.modelName = modelName;
            this.exception = exception;
        }
    }


    public static StarPrinterInfo findBluetoothPrinter(Context context, String macAddress) {
        return probeAllModels(context, "BT:" + macAddress);
    }

    public static StarPrinterInfo findTcpPrinter(Context context, String host) {
        return probeAllModels(context, "TCP:" + host);
    }

    private static StarPrinterInfo probeAllModels(Context context, String addrString) {
        StarPrinterInfo info = null;
        // Tried in this order; the loop stops at the first success.
        String[] starModels = new String[]{
                "",
                "Portable",
                "mini",
                "escpos"
        };
        for (int i = 0; i < starModels.length; i++) {
            String starModel = starModels[i];
            info = probePrinter(context, addrString, starModel);
            if (info.exception == null) {
                break;
            }
        }
        return info;
    }

    private static StarPrinterInfo probePrinter(Context context, String addrString, String modelName) {
        StarIOPort port = null;
        try {
            // Opens with a 10000 ms timeout. Only StarIOPortException becomes a failed info; other
            // exceptions propagate after the port is released.
            port = StarIOPort.getPort(addrString, modelName, 10000, context);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                AnalyticsTracker.logError(e);
            }
            StarPrinterInfo info = new StarPrinterInfo(
                    port.getPortName(), port.getMacAddress(), (String) port.getFirmwareInformation().get("ModelName"), null
            );
            return info;
        } catch (StarIOPortException e) {
            return new StarPrinterInfo(null, null, null, e);
        } finally {
            // Releases the port on success and failure alike, so no probe leaves it open for the
            // next model.
            try {
                if (port != null) {
                    StarIOPort.releasePort(port);
                }
            } catch (StarIOPortException e) {
                AnalyticsTracker.logError(e);
            }
        }
    }
}
