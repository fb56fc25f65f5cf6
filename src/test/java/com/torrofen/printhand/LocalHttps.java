/*
 * Serves chosen HTTPS host names from the loopback interface for tests. start uses the JDK's
 * keytool to issue a short-lived certificate for the given hosts, signed by the CA key store named
 * by javax.net.ssl.trustStore. An HttpsServer on a free port serves TLS with that certificate, and
 * a CONNECT proxy sends every tunnel to it. serve registers handlers and reply writes responses.
 * close clears the proxy properties and stops both listeners. Because the proxy lives in JVM-wide
 * system properties, starting a second instance before close replaces the first one's proxy
 * settings.
 */
package com.torrofen.printhand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTPS hosts the code names, on this machine: one HttpsServer on 127.0.0.1 holding a
 * certificate for them, and a CONNECT proxy on 127.0.0.1 that tunnels every host to it. The proxy is
 * set through system properties, and the certificate is signed by the CA that the build makes and
 * the test JVM trusts from its start (javax.net.ssl.trustStore in pom.xml), so the code's calls stay
 * as written, whichever client made its trust first.
 */
public final class LocalHttps implements AutoCloseable {
    /**
     * Public, so contexts can also be added directly and its port read.
     */
    public final HttpsServer server;
    private final ServerSocket proxy;

    private LocalHttps(HttpsServer server, ServerSocket proxy) {
        this.server = server;
        this.proxy = proxy;
    }

    public static LocalHttps start(String... hosts) throws Exception {
        // The trust store path also serves as the CA's key store: its "ca" entry signs the
        // certificate, and the same path with .pem in place of .p12 is imported as the CA
        // certificate.
        String ca = System.getProperty("javax.net.ssl.trustStore");
        // createTempFile only reserves a unique name. The empty file is deleted so that keytool
        // creates the PKCS12 store at that path itself.
        File store = File.createTempFile("local-https", ".p12");
        store.delete();
        StringBuilder names = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : hosts) {
            names.append(",dns:").append(host);
        }
        File request = new File(store.getPath() + ".csr"), cert = new File(store.getPath() + ".pem");
        // The steps are a key pair, a signing request, and a signature by the CA valid for two
        // days. The CA certificate is imported before the signed one so keytool can build the
        // chain when the reply is imported under the same alias.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + hosts[0], "-keystore", store.getPath());
        keytool("-certreq", "-alias", "server", "-file", request.getPath(), "-keystore", store.getPath());
        keytool("-gencert", "-alias", "ca", "-rfc", "-infile", request.getPath(), "-outfile", cert.getPath(),
                "-ext", names.toString(), "-validity", "2", "-keystore", ca);
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", ca.replace(".p12", ".pem"), "-keystore", store.getPath());
        keytool("-importcert", "-alias", "server", "-file", cert.getPath(), "-keystore", store.getPath());
        // Loaded with the password that keytool() appends to every call.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given. The null trust managers and random source take the JVM
        // defaults.
        context.init(managers.getKeyManagers(), null, null);
        // Port 0 picks a free port, and backlog 0 leaves the backlog to the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.start();
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each accepted client gets its own tunnel thread to the server's current port. The loop
        // ends when accept throws, which closing the socket in close() causes.
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon thread, so the accept loop alone does not keep the JVM running.
        accept.setDaemon(true);
        accept.start();
        // Clients that read the standard https.proxyHost and https.proxyPort properties send their
        // CONNECT here. The tunnel ignores the host asked for and always reaches the local server.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        return new LocalHttps(server, proxy);
    }

    /** A handler that may throw any exception. */
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Serves the path with the handler; what it throws reaches the server as an IOException. */
    public void serve(String path, Handler handler) {
        // HttpHandler may only throw IOException, so any other exception is wrapped with the
        // original as its cause.
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    /** Answers the exchange with the body, gzipped (Content-Encoding) when asked. */
    public static void reply(HttpExchange exchange, int code, String type, byte[] body, boolean gzip) throws IOException {
        // The body is compressed before the headers are sent, because the length in them must be
        // that of the bytes actually written.
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (OutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // An empty body gives length 0, which HttpExchange treats as a chunked response rather
        // than a fixed empty one.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void keytool(String... args) throws Exception {
        // Five extra slots: the keytool path first, then the caller's arguments, then the four
        // store-type and password arguments. For example, three arguments a1 a2 a3 give [path, a1,
        // a2, a3, -storetype, PKCS12, -storepass, changeit].
        String[] command = new String[args.length + 5];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", "changeit"}, 0, command, args.length + 1, 4);
        // Output is merged with the error stream and read fully before waitFor, so a full pipe
        // cannot stall keytool. On a non-zero exit that output becomes the exception message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(output);
        }
    }

    /** Reads the CONNECT request up to its empty line, answers 200 and copies bytes both ways. */
    private static void tunnel(Socket client, int port) {
        try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = client.getInputStream();
            // Reads byte by byte until CR LF CR LF, with matched counting how much of that
            // sequence has been seen. A CR that breaks the sequence restarts the count at 1, and
            // any other mismatch restarts it at 0. For example, after "\r\n\r", an 'x' drops
            // matched from 3 to 0. Reading past the headers keeps them out of the bytes relayed to
            // the server.
            for (int matched = 0; matched < 4; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            // After this reply, everything the client sends is its TLS traffic, which is relayed
            // without being read.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Server-to-client copying runs on its own thread while this thread copies client to
            // server. join waits for both directions before the client is closed.
            Thread back = new Thread(() -> copy(upstream, client));
            back.start();
            copy(client, upstream);
            back.join();
        } catch (Exception ignored) {
        } finally {
            // The upstream socket closes with the try-with-resources block. The client is closed
            // here on every path, including an end of stream inside the headers.
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            // read gives -1 at end of stream, which ends the loop. Each chunk is flushed at once
            // so the TLS handshake is not held up in a buffer.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            // Half-closes the receiving socket, so the other end sees end of stream while the
            // opposite direction can still finish.
            to.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() throws Exception {
        // The properties are cleared first, so new connections stop using the proxy before it
        // closes. stop(0) does not wait for open exchanges.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        proxy.close();
        server.stop(0);
    }
}
