/*
 * Builds IPP operations on top of a subclass-supplied transport. send wraps the caller's
 * StreamHandler in a Print-Job request and checkStatus sends Get-Printer-Attributes, both with
 * charset, language and printer-uri attributes. Options from setMedia accumulate in a list that
 * persists until clearOptions empties it, and they go with every later print job. IppExchange
 * pairs a message with the handler that writes data after it, and it checks the status code in the
 * reply.
 */
package app.transfer;

import app.ipp.IppAttribute;
import app.ipp.IppMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class IppTransport extends BluetoothTransportBase {

    public IppTransport(String name, String address) {
        super(name, address);
    }

    @Override
    public void send(StreamHandler streamHandler) throws IOException {
        IppMessage IPP_PRINT_JOB = new IppMessage(IppMessage.OPERATION_PRINT_JOB);
        IPP_PRINT_JOB.operationAttributes.add(new IppAttribute((byte) 71, "attributes-charset", "utf-8"));
        IPP_PRINT_JOB.operationAttributes.add(new IppAttribute((byte) 72, "attributes-natural-language", "en-us"));

        IPP_PRINT_JOB.operationAttributes.add(new IppAttribute((byte) 69, "printer-uri", getPrinterUri()));
        IPP_PRINT_JOB.operationAttributes.add(new IppAttribute((byte) 66, "job-name", "Printed from Android Phone"));

        // With no options set, the job goes out without job attributes and without a
        // document-format attribute.
        if (attributes.size() > 0) {
            IPP_PRINT_JOB.operationAttributes.add(new IppAttribute((byte) 73, "document-format", "image/urf"));
            IPP_PRINT_JOB.jobAttributes.addAll(attributes);
        }

        IppExchange ipp = new IppExchange(IPP_PRINT_JOB, streamHandler);
        sendRequest(ipp);
    }

    @Override
    public void checkStatus() throws IOException {
        IppMessage GET_PRINTER_ATTRIBUTES = new IppMessage(IppMessage.OPERATION_GET_PRINTER_ATTRIBUTES);
        GET_PRINTER_ATTRIBUTES.operationAttributes.add(new IppAttribute((byte) 71, "attributes-charset", "utf-8"));
        GET_PRINTER_ATTRIBUTES.operationAttributes.add(new IppAttribute((byte) 72, "attributes-natural-language", "en-us"));
        GET_PRINTER_ATTRIBUTES.operationAttributes.add(new IppAttribute((byte) 69, "printer-uri", getPrinterUri()));

        IppExchange ipp = new IppExchange(GET_PRINTER_ATTRIBUTES, BluetoothTransportBase.NO_OP);
        sendRequest(ipp);
    }

    /**
     * Appends to the shared list rather than replacing it, so two calls without clearOptions send
     * two sets of options. Entries with an empty name continue the one before: media-col holds a
     * media-size member, which holds x-dimension and y-dimension, and the two end markers close
     * the inner collection first, then the outer one. Color mode and sides are added only when
     * monochrome is set or sides is non-null.
     */
    public void setMedia(String size, int width, int height, String sides, int quality, boolean isMonochrome) {
        attributes.add(new IppAttribute((byte) 68, "media", size));

        attributes.add(new IppAttribute((byte) 52, "media-col", ""));

        attributes.add(new IppAttribute((byte) 74, "", "media-size"));
        attributes.add(new IppAttribute((byte) 52, "", ""));
        attributes.add(new IppAttribute((byte) 74, "", "x-dimension"));
        attributes.add(new IppAttribute((byte) 33, "", width));
        attributes.add(new IppAttribute((byte) 74, "", "y-dimension"));
        attributes.add(new IppAttribute((byte) 33, "", height));
        // end-collection
        attributes.add(new IppAttribute((byte) 55, "", ""));
        // end-collection
        attributes.add(new IppAttribute((byte) 55, "", ""));

        if (isMonochrome)
            attributes.add(new IppAttribute((byte) 68, "print-color-mode", "monochrome"));

        if (sides != null)
            attributes.add(new IppAttribute((byte) 68, "sides", sides));

        attributes.add(new IppAttribute((byte) 35, "print-quality", quality));
    }

    private final List<IppAttribute> attributes = new ArrayList<>();

    public void clearOptions() {
        attributes.clear();
    }

    abstract void sendRequest(IppExchange exchange) throws IOException;

    abstract String getPrinterUri();

    static class IppExchange {
        private final IppMessage request;
        private final StreamHandler writer;

        IppExchange(IppMessage request, StreamHandler writer) {
            this.request = request;
            this.writer = writer;
        }

        void readResponse(InputStream stream) throws IOException {
            // receive response
            IppMessage response = new IppMessage();
            response.read(stream);

            // Codes below 1024 count as success and return silently; any code of 1024 or more
            // becomes an IOException carrying it.
            if (response.statusCode >= 1024)
                throw new IOException("IPP error "  + (int) response.statusCode);
        }

        void writeRequest(OutputStream out) throws IOException {
            request.write(out);
            // The handler gets a null input stream, since it only writes data into the request
            // body after the IPP message.
            writer.handle(out, null);
            out.flush();
        }
    }
}
