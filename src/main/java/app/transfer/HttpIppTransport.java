package app.transfer;

import android.annotation.SuppressLint;

import app.log.AnalyticsTracker;
import app.network.TlsSocketUtils;
import app.print.PrintingPreferences;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import lc.a0_2;
import lc.b0_2;
import lc.c0_2;
import lc.v_2;
import lc.x_2;
import okio.d_2;

public class HttpIppTransport extends IppTransport {

    private final x_2 httpClient;
    private final String printerUri;
    private final String host;
    private boolean tlsUpgraded = false;

    @SuppressLint({"CustomX509TrustManager", "TrustAllX509TrustManager"})
    public HttpIppTransport(String name, String address, PrintingPreferences printingPreferences) {
        super(name, address);

        long timeout = printingPreferences.ippTimeout.getValue();
        httpClient = TlsSocketUtils.configureTls(TlsSocketUtils.setIpv6Address(
                TlsSocketUtils.setTimeouts(new x_2.b_2(), timeout), address))
                .a();
        printerUri = TlsSocketUtils.getIpv6Address(httpClient);
        host = parseHost(printerUri);
    }

    private String parseHost(String uri) {
        try {
            return (new URI(uri)).getHost();
        } catch (URISyntaxException e) {
            AnalyticsTracker.logError(e);
            return "";
        }
    }

    @Override
    protected void sendRequest(final IppExchange exchange) throws IOException {
        c0_2 response = null;
        try {
            a0_2 request = new a0_2.a_2()
                    .d("Connection", "close")
                    .d("Host", host)
                    .i(printerUri.replace("ipp", tlsUpgraded ? "https" : "http"))
                    .g(new b0_2() {
                        @Override
                        public v_2 b() {
                            return v_2.d("application/ipp");
                        }

                        @Override
                        public void f(d_2 bufferedSink) throws IOException {
                            exchange.writeRequest(bufferedSink.Z());
                        }
                    }).a();

            response = httpClient.a(request).d();
            if (!response.q() || response.b() == null) {
                int code = response.e();
                if (code == 426 && !printerUri.contains("ipps") && !tlsUpgraded) {
                    // 426 Upgrade Required: retry over https
                    tlsUpgraded = true;
                    sendRequest(exchange);
                } else {
                    throw new IOException("HTTP error " + code + ": " + response.s());
                }
            } else {
                exchange.readResponse(response.b().b());
            }
        } finally {
            if (response != null)
                response.close();
        }
    }

    @Override
    String getPrinterUri() {
        return printerUri;
    }
}
