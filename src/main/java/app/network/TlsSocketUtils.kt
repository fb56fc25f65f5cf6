/*
 * Configures OkHttp client builders with TLS socket factories, shared timeouts and a socket
 * factory that re-attaches an IPv6 scope id. Tls1SocketFactory wraps a platform SSLSocketFactory
 * and limits each socket it creates to supported protocols whose names start with "TLSv1.".
 * IpV6SocketFactory strips "%scope" from a bracketed URL when it is built, then re-appends the
 * scope to matching endpoints at connect time. getIpv6Address works only on a client built after
 * setIpv6Address. Checked TLS setup exceptions are logged to AnalyticsTracker and the builder is
 * returned without the TLS settings.
 */
package app.network

import android.annotation.SuppressLint
import app.log.AnalyticsTracker
import okhttp3.OkHttpClient
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object TlsSocketUtils {
    @JvmStatic
    fun useSystemTrustManager(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        try {
            val trustManagerFactory = TrustManagerFactory.getInstance("X509")
            // Initialising with a null KeyStore makes the factory use the platform's default trust
            // store.
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            // The first X509TrustManager is picked. If there is none, trustManager!! below throws
            // a NullPointerException, which none of the catch blocks handles.
            val trustManager: X509TrustManager? =
                    trustManagers?.toList()?.filterIsInstance<X509TrustManager>()?.firstOrNull()
            val context = SSLContext.getInstance("TLS")
            // No key managers are given, so this context presents no client certificate.
            context.init(null, arrayOf<TrustManager?>(trustManager), SecureRandom())
            val socketFactory: SSLSocketFactory = context.getSocketFactory()
            // The factory and the trust manager it was built from are handed to OkHttp together.
            builder.sslSocketFactory(Tls1SocketFactory(socketFactory), trustManager!!)
        } catch (e: NoSuchAlgorithmException) {
            AnalyticsTracker.logError(e)
        } catch (e: KeyManagementException) {
            AnalyticsTracker.logError(e)
        } catch (e: KeyStoreException) {
            AnalyticsTracker.logError(e)
        }
        return builder
    }

    @JvmStatic
    fun setTimeouts(builder: OkHttpClient.Builder, millis: Long): OkHttpClient.Builder {
        // One millisecond value is used for the connect, read and write timeouts alike.
        val unit = TimeUnit.MILLISECONDS
        val timeoutBuilder: OkHttpClient.Builder =
                builder.connectTimeout(millis, unit).readTimeout(millis, unit).writeTimeout(millis, unit)
        return timeoutBuilder
    }

    @JvmStatic
    fun trustAllCertificates(
        builder: OkHttpClient.Builder,
        useTls: Boolean
    ): OkHttpClient.Builder {
        try {
            val trustManager: X509TrustManager =
                    object : X509TrustManager {
                        @SuppressLint("TrustAllX509TrustManager")
                        override fun checkClientTrusted(
                            chain: Array<X509Certificate>,
                            authType: String
                        ) {
                            // everything is fine
                        }

                        @SuppressLint("TrustAllX509TrustManager")
                        override fun checkServerTrusted(
                            chain: Array<X509Certificate>,
                            authType: String
                        ) {
                            // everything is fine
                        }

                        override fun getAcceptedIssuers(): Array<X509Certificate?> {
                            return arrayOf()
                        }
                    }
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            var socketFactory: SSLSocketFactory
            // useTls decides whether created sockets are limited to the "TLSv1." protocols or keep
            // their defaults.
            if (useTls) {
                socketFactory = Tls1SocketFactory(sslContext.getSocketFactory())
            } else {
                socketFactory = sslContext.getSocketFactory()
            }
            builder
                    .sslSocketFactory(socketFactory, trustManager)
                    .hostnameVerifier { s, sslSession -> verifyAllHostnames(s, sslSession) }
        } catch (e: java.security.NoSuchAlgorithmException) {
            AnalyticsTracker.logError(e)
        } catch (e: java.security.KeyManagementException) {
            AnalyticsTracker.logError(e)
        }
        return builder
    }

    @JvmStatic
    private fun verifyAllHostnames(s: String, sslSession: SSLSession): Boolean {
        return true
    }

    @JvmStatic
    fun getIpv6Address(client: OkHttpClient): String {
        // Throws ClassCastException unless the client's socket factory was set by setIpv6Address.
        // The value returned is the URL with its scope already removed.
        return (client.socketFactory() as IpV6SocketFactory).address
    }

    @JvmStatic
    fun setIpv6Address(
        builder: OkHttpClient.Builder,
        address: String
    ): OkHttpClient.Builder {
        // Scope parsing happens in the IpV6SocketFactory constructor, so a malformed address
        // simply passes through unchanged.
        return builder.socketFactory(IpV6SocketFactory(address))
    }

    @JvmStatic
    fun trustAllCertificatesPlain(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // Same as trustAllCertificates with useTls false, so sockets keep their default enabled
        // protocols.
        return trustAllCertificates(builder, false)
    }

    /**
     * Decorator: every createSocket overload delegates to the wrapped factory and then narrows the
     * new socket's protocols.
     */
    private class Tls1SocketFactory
    internal constructor(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

        @Throws(IOException::class)
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
            val delegatedSocket = delegate.createSocket(s, host, port, autoClose)
            return delegatedSocket.enableTls1Protocols()
        }

        override fun getDefaultCipherSuites(): Array<String> {
            // Cipher suites pass straight through; only the protocols are changed.
            return delegate.defaultCipherSuites
        }

        override fun getSupportedCipherSuites(): Array<String> {
            return delegate.supportedCipherSuites
        }

        @Throws(IOException::class)
        override fun createSocket(host: String, port: Int): Socket? {
            val delegatedSocket = delegate.createSocket(host, port)
            return delegatedSocket.enableTls1Protocols()
        }

        @Throws(IOException::class)
        override fun createSocket(
            host: String,
            port: Int,
            localHost: InetAddress,
            localPort: Int
        ): Socket? {
            val delegatedSocket =
                    delegate.createSocket(host, port, localHost, localPort)
            return delegatedSocket.enableTls1Protocols()
        }

        @Throws(IOException::class)
        override fun createSocket(host: InetAddress, port: Int): Socket? {
            val delegatedSocket = delegate.createSocket(host, port)
            return delegatedSocket.enableTls1Protocols()
        }

        @Throws(IOException::class)
        override fun createSocket(
            address: InetAddress,
            port: Int,
            localAddress: InetAddress,
            localPort: Int
        ): Socket? {
            val delegatedSocket =
                    delegate.createSocket(address, port, localAddress, localPort)
            return delegatedSocket.enableTls1Protocols()
        }

        private fun Socket.enableTls1Protocols(): Socket {
            // Assumes the delegate returns an SSLSocket; any other socket type throws
            // ClassCastException.
            val sslSocket: SSLSocket = this as SSLSocket
            val supportedProtocols = sslSocket.supportedProtocols
            val tls1Protocols: MutableCollection<String?> = ArrayList<String?>()
            for (protocol in supportedProtocols) {
                // The prefix match keeps versions such as "TLSv1.2" and "TLSv1.3". Plain "TLSv1"
                // is dropped. For example, supported [SSLv3, TLSv1, TLSv1.1, TLSv1.2] becomes
                // [TLSv1.1, TLSv1.2].
                if (protocol.startsWith("TLSv1.")) {
                    tls1Protocols.add(protocol)
                }
            }
            val tls1Arr = tls1Protocols.toTypedArray()
            // If nothing matched, the socket keeps whatever protocols it had enabled.
            if (tls1Arr.size > 0) {
                sslSocket.setEnabledProtocols(tls1Arr)
            }
            return sslSocket
        }
    }

    // Strips the IPv6 scope id from the address and appends it again to matching hosts on connect
    private class IpV6SocketFactory(address: String) : SocketFactory() {
        /**
         * The URL with its scope removed, or the constructor argument unchanged if no scope was
         * found.
         */
        val address: String
        /**
         * Stays null when nothing was stripped, and connect then leaves endpoints as they are.
         */
        private var scopeId: String? = null

        init {
            var percentIdx = address.indexOf("%", startIndex = 0)
            val closeBracketIdx = address.indexOf("]", startIndex = 0)
            if (percentIdx < 0 ||
                    !address.contains("://[") ||
                    closeBracketIdx <= 0 ||
                    percentIdx >= closeBracketIdx) {
                this.address = address
            } else {
                // Url looks something like "http://[fe80::21a:4dff:feea:2022%16]"
                val addressWithoutScope =
                        address.substring(0, percentIdx) +
                                address.substring(closeBracketIdx)
                this.address = addressWithoutScope
                // The scope is the text between "%" and "]".
                scopeId = address.substring(percentIdx + 1, closeBracketIdx)
            }
        }

        /**
         * This is the only overload that returns a socket; the others return null. So this factory
         * serves callers that create an unconnected socket and then call connect.
         */
        override fun createSocket(): Socket? {
            return object : Socket() {
                override fun connect(endpoint: SocketAddress) {
                    // The endpoint is rewritten before the real connect, so each connect attempt
                    // gets the scope applied.
                    super.connect(toScopedAddress()(endpoint))
                }

                override fun connect(endpoint: SocketAddress, timeout: Int) {
                    super.connect(toScopedAddress()(endpoint), timeout)
                }

                private fun toScopedAddress(): (address: SocketAddress) -> SocketAddress {
                    return { it ->
                        val socketAddress = it as InetSocketAddress
                        val addressWithoutScope: String? =
                                socketAddress.address.hostAddress
                        // The scope is added only when the endpoint's host address text appears as
                        // a substring of the stripped URL.
                        if (scopeId != null &&
                                        addressWithoutScope != null &&
                                        this@IpV6SocketFactory.address.contains(addressWithoutScope)) {
                            // A new address is built from the "host%scope" text and the original
                            // port.
                            InetSocketAddress(
                                    addressWithoutScope + "%" + scopeId,
                                    socketAddress.port)
                        } else {
                            socketAddress
                        }
                    }
                }
            }
        }

        override fun createSocket(host: String, port: Int): Socket? {
            // Every overload that takes a host returns null instead of a socket.
            return null
        }

        override fun createSocket(
            host: String,
            port: Int,
            localHost: InetAddress,
            localPort: Int
        ): Socket? {
            return null
        }

        override fun createSocket(host: InetAddress, port: Int): Socket? {
            return null
        }

        override fun createSocket(
            address: InetAddress,
            port: Int,
            localAddress: InetAddress,
            localPort: Int
        ): Socket? {
            return null
        }
    }
}
