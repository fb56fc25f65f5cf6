/*
 * Prints to a WSD printer through HTTP SOAP posts. send first posts a CreatePrintJob request and
 * pulls the job id out of the reply text. It then posts a multipart SendDocument message whose
 * binary part the handler writes while the request body streams. checkStatus posts a
 * GetPrinterElements request and only requires a successful reply with a body. The HTTP client and
 * target URL are built once in the constructor, and every request goes to that URL with the same
 * fixed headers.
 */
package app.transfer;

import app.print.PrintingPreferences;

import java.io.IOException;
import java.util.UUID;

import app.network.TlsSocketUtils;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class WsdPrinterTransport extends BluetoothTransportBase {

    private final OkHttpClient httpClient;
    private final String printerUrl;

    public WsdPrinterTransport(String id, String device, PrintingPreferences settings) {
        super(id, device);
        long timeout = settings.wprtTimeout.getValue();
        this.httpClient = TlsSocketUtils.setTimeouts(TlsSocketUtils.setIpv6Address(new OkHttpClient.Builder(), device), timeout).build();
        this.printerUrl = TlsSocketUtils.getIpv6Address(this.httpClient).replaceFirst("^wprt", "http");
    }

    /**
     * Returns the reply body as text. A non-2xx status or a missing body throws with the status
     * code and message, and the response is closed in either case.
     */
    private String post(String body) throws IOException {
        Response response = null;
        try {
            Request request = newRequestBuilder().post(RequestBody.create(MediaType.parse("application/soap+xml"), body)).build();
            response = this.httpClient.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP error: " + response.code() + " " + response.message());
            }
            // The body is read before the finally block closes the response.
            return response.body().string();
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public void send(final StreamHandler handler) throws IOException {
        Response response = null;
        try {
            String reply = post("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\"><soap:Header><wsa:To>" + this.printerUrl + "</wsa:To><wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/CreatePrintJob</wsa:Action><wsa:MessageID>uuid:" + UUID.randomUUID() + "</wsa:MessageID></soap:Header><soap:Body><wprt:CreatePrintJobRequest><wprt:PrintTicket><wprt:JobDescription><wprt:JobName>Android Job</wprt:JobName><wprt:JobOriginatingUserName>android</wprt:JobOriginatingUserName></wprt:JobDescription></wprt:PrintTicket></wprt:CreatePrintJobRequest></soap:Body></soap:Envelope>");
            // The job id is the text of the first element whose name ends in ":JobId"
            int pos = reply.indexOf(":JobId");
            // Example: for "<wprt:JobId>42</wprt:JobId>", the text between the first ">" after
            // ":JobId" and the next "</" is "42". If ":JobId" is absent, pos is -1 and the check
            // leaves jobId null.
            int end = reply.indexOf("</", pos + 1);
            String jobId = end > pos && pos >= 0 ? reply.substring(reply.indexOf(">", pos) + 1, end).trim() : null;
            if (jobId == null) {
                throw new IOException("Failed get jobId");
            } else {
                String id = UUID.randomUUID().toString();
                // The fixed boundary separates two parts. The first part's Content-ID must match
                // the start parameter of the type, and the second part's random Content-ID must
                // match the cid in xop:Include, so the three values have to change together.
                MultipartBody mb = new MultipartBody.Builder("__PRINTSERVICE__")
                        .setType(MediaType.parse("Multipart/Related; type=\"application/xop+xml\"; start=\"<xml@example.org>\"; start-info=\"application/soap+xml\""))
                        .addPart(
                                Headers.of(
                                        "Content-Transfer-Encoding", "binary",
                                        "Content-ID", "<xml@example.org>"
                                ),
                                RequestBody.create(
                                        MediaType.parse("application/xop+xml; type=application/soap+xml"),
                                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\" xmlns:xop=\"http://www.w3.org/2004/08/xop/include\"><soap:Header><wsa:To>" + this.printerUrl + "</wsa:To><wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/SendDocument</wsa:Action><wsa:MessageID>uuid:" + UUID.randomUUID() + "</wsa:MessageID></soap:Header><soap:Body><wprt:SendDocumentRequest><wprt:JobId>" + jobId + "</wprt:JobId><wprt:DocumentDescription><wprt:DocumentId>1</wprt:DocumentId><wprt:Compression>None</wprt:Compression><wprt:Format>unknown</wprt:Format><wprt:DocumentName>example.xml</wprt:DocumentName></wprt:DocumentDescription><wprt:LastDocument>true</wprt:LastDocument><wprt:DocumentData><xop:Include href=\"cid:" + id + "\"/></wprt:DocumentData></wprt:SendDocumentRequest></soap:Body></soap:Envelope>"
                                )
                        )
                        .addPart(
                                Headers.of(
                                        "Content-Transfer-Encoding", "binary",
                                        "Content-ID", "<" + id + ">"
                                ),
                                new RequestBody() {
                                    @Override
                                    public void writeTo(BufferedSink sink) throws IOException {
                                        handler.handle(sink.outputStream(), null);
                                        sink.flush();
                                    }

                                    @Override
                                    public MediaType contentType() {
                                        return MediaType.parse("application/octet-stream");
                                    }
                                }
                        ).build();
                Request request = newRequestBuilder()
                        .header("MIME-version", "1.0")
                        .header("Content-Description", "WSDAPI MIME multipart")
                        .post(mb)
                        .build();
                response = this.httpClient.newCall(request).execute();
                // Only the HTTP status is checked here; the reply body to SendDocument is never
                // parsed.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP error: " + response.code() + " " + response.message());
                }
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public void checkStatus() throws IOException {
        // The reply text is discarded; only a successful status with a body counts as the printer
        // being reachable.
        post("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\"><soap:Header><wsa:To>" + this.printerUrl + "</wsa:To><wsa:Action>http://schemas.microsoft.com/windows/2006/08/wdp/print/GetPrinterElements</wsa:Action><wsa:MessageID>uuid:" + UUID.randomUUID() + "</wsa:MessageID></soap:Header><soap:Body><wprt:GetPrinterElementsRequest><wprt:RequestedElements><wprt:Name>wprt:PrinterDescription</wprt:Name></wprt:RequestedElements></wprt:GetPrinterElementsRequest></soap:Body></soap:Envelope>");
    }

    /**
     * Every request carries the same User-Agent and a Connection: close header, so each exchange
     * asks for its connection to be closed afterwards.
     */
    private Request.Builder newRequestBuilder() {
        return new Request.Builder()
                .header("User-Agent", "WSDAPI")
                .header("Connection", "close")
                .url(this.printerUrl);
    }

}
