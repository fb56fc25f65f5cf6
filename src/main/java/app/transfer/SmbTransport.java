/*
 * Prints to an SMB printer share. The smb address is parsed into server, printer name and
 * credentials. The SMB browser opens a stream to that printer, and the handler writes the job into
 * it. SMB and URI syntax errors are rethrown as IOException, and an opened stream is closed even
 * when the handler throws.
 */
package app.transfer;

import android.text.TextUtils;

import com.torrofen.printservice.smbv2.SmbException;

import app.smb.model.Credentials;
import app.smb.model.SmbBrowser;
import app.smb.model.SmbItem;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

public class SmbTransport extends BluetoothTransportBase {

    private final SmbBrowser smbClient = new SmbBrowser();

    public SmbTransport(String name, String address) {
        super(name, address);
    }

    @Override
    public void send(StreamHandler callback) throws IOException {
        OutputStream os = null;

        try {
            os = smbClient.openPrinterStream(parseSmbLocation());
            callback.handle(os, null);
            os.flush();
        } catch (SmbException e) {
            throw new IOException(e);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    public SmbItem parseSmbLocation() throws UnsupportedEncodingException, URISyntaxException {

        URI uri = new URI(getAddress());

        final String server = uri.getHost();
        String path = uri.getRawPath();
        final String auth = uri.getUserInfo();

        String printer;
        // Without user info the domain stays null and the user and password stay empty.
        String domain = null;
        String username = "";
        String password = "";

        // Slashes at both ends are trimmed before decoding, so /Office%20Printer/ becomes Office
        // Printer.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        printer = URLDecoder.decode(path, "UTF-8");

        // User info has the form [domain;]user:password
        if (!TextUtils.isEmpty(auth)) {
            // The split is at the first colon only, so a password may contain colons; a domain
            // prefix ends at the first semicolon. Example: dom;user:pa:ss gives domain dom, user
            // user and password pa:ss.
            int colonIndex = auth.indexOf(":");
            username = colonIndex == -1 ? auth : auth.substring(0, colonIndex);
            password = colonIndex == -1 ? "" : auth.substring(colonIndex + 1);

            int semicolonIndex = username.indexOf(";");
            if (semicolonIndex != -1) {
                domain = username.substring(0, semicolonIndex);
                username = username.substring(semicolonIndex + 1);
            }
        }

        return smbClient.createPrinter(server, printer, new Credentials(domain, username, password));
    }

    @Override
    public void checkStatus() throws IOException {
        send(NO_OP);
    }
}
