/*
 * IPP transport that carries its HTTP requests over a socket task whose address has "ipp-tpl"
 * replaced by "tpl".
 */
package app.transfer;

import android.content.Context;

import app.print.PrintingPreferences;

public class IppTemplateTransport extends IppTransport2 {

    public IppTemplateTransport(String name, String address, Context context, PrintingPreferences settings) {
        super(name, address, new SocketTransferTask(name, address.replace("ipp-tpl", "tpl"), context, settings));
    }
}
