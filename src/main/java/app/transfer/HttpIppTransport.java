/*
 * Carries IPP messages as HTTP POST requests with OkHttp. The constructor builds one client from
 * the IPP timeout preference and the address, and derives the printer URI and Host header from it.
 * sendRequest streams the IPP request into the body and parses the reply, switching to https once
 * on a 426 answer.
 */
package app.transfer;

import android.annotation.SuppressLint;

import app.log.AnalyticsTracker;
import app.network.TlsSocketUtils;
import app.print.PrintingPreferences;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class HttpIppTransport extends IppTransport {

    private final OkHttpClient httpClient;
    private final String printerUri;
    private final String host;
    /**
     * Set on the first 426 reply and never cleared, so every later request on this object goes to
     * https.
     */
    private boolean tlsUpgraded = false;

    @SuppressLint({"CustomX509TrustManager", "TrustAllX509TrustManager"})
    public HttpIppTransport(String name, String address, PrintingPreferences printingPreferences) {
        super(name, address);

        long timeout = printingPreferences.ippTimeout.getValue();
        httpClient = TlsSocketUtils.trustAllCertificatesPlain(TlsSocketUtils.setIpv6Address(
                TlsSocketUtils.setTimeouts(new OkHttpClient.Builder(), timeout), address))
                .build();
        printerUri = TlsSocketUtils.getIpv6Address(httpClient);
        host = parseHost(printerUri);
    }

    private String parseHost(String uri) {
        try {
            return (new URI(uri)).getHost();
        } catch (URISyntaxException e) {
            AnalyticsTracker.logError(e);
            // An unparsable URI is logged and yields an empty host rather than failing
            // construction.
            return "";
        }
    }

    @Override
    protected void sendRequest(final IppExchange exchange) throws IOException {
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .header("Connection", "close")
                    .header("Host", host)
                    .url(printerUri.replaceFirst("ipp", tlsUpgraded ? "https" : "http"))
                    .post(new RequestBody() {
                        @Override
                        public MediaType contentType() {
                            return MediaType.parse("application/ipp");
                        }

                        @Override
                        public void writeTo(BufferedSink bufferedSink) throws IOException {
                            exchange.writeRequest(bufferedSink.outputStream());
                        }
                    }).build();

            response = httpClient.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                int code = response.code();
                // The retry runs writeRequest again, so the IPP message is rewritten and the
                // caller's handler runs a second time; the flag stops any further retry.
                if (code == 426 && !printerUri.contains("ipps") && !tlsUpgraded) {
                    // 426 Upgrade Required: retry over https
                    tlsUpgraded = true;
                    sendRequest(exchange);
                } else {
                    throw new IOException("HTTP error " + code + ": " + response.message());
                }
            } else {
                exchange.readResponse(response.body().byteStream());
            }
        } finally {
            // On the retry path the outer response is closed here only after the inner call has
            // finished.
            if (response != null)
                response.close();
        }
    }

    @Override
    String getPrinterUri() {
        return printerUri;
    }
}
