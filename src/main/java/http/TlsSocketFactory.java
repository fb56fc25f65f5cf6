/*
 * Adapts TLS sockets to the Apache HTTP client's layered socket factory interface. Socket
 * creation, including layering TLS over an existing socket, uses a JSSE factory from a TLS
 * context. That context's only trust manager comes from CertificateTrust for the given host and
 * verifyCertificates flag. Connecting sockets and the isSecure check are passed to an Apache SSL
 * factory built in the constructor.
 */
package http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpParams;

import ssl.CertificateTrust;

public class TlsSocketFactory implements LayeredSocketFactory {
	private SSLSocketFactory sslSocketFactory;
	private org.apache.http.conn.ssl.SSLSocketFactory apacheSslSocketFactory;

	public TlsSocketFactory(String host, boolean verifyCertificates) throws KeyManagementException, NoSuchAlgorithmException {

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { CertificateTrust.createTrustManager(host, verifyCertificates) }, new SecureRandom());

		sslSocketFactory = sslContext.getSocketFactory();
		try {
			// The two key store exceptions this can throw are rewrapped as KeyManagementException,
			// so the constructor declares only two checked exception types.
			apacheSslSocketFactory = new org.apache.http.conn.ssl.SSLSocketFactory((KeyStore) null);
		} catch (KeyStoreException e) {
			throw new KeyManagementException(e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyManagementException(e);
		}
		apacheSslSocketFactory.setHostnameVerifier(verifyCertificates
				? org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
				: org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslSocketFactory.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// This layers TLS over a socket that is already connected; autoClose decides whether
		// closing the TLS socket also closes the socket underneath.
		return (SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		return apacheSslSocketFactory.connectSocket(socket, host, port, localAddress, localPort, params);
	}

	@Override
	public boolean isSecure(Socket socket) {
		return apacheSslSocketFactory.isSecure(socket);
	}

}
