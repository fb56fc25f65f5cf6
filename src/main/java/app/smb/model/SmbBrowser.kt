/*
 * Browses an SMB network and prints to SMB printer shares. Root and workgroup items are listed by
 * jcifs network browsing. Server items are listed by opening an smbj session and enumerating
 * shares over the SRVSVC pipe. authenticate resolves the host, tries each address until one
 * connects, then logs on; whoever receives the session closes its client. Printing collects the
 * job in memory and sends it through the printer share only when the returned stream is closed.
 */
package app.smb.model

import app.log.logError
import com.torrofen.printservice.smbv2.SmbAuthException
import com.torrofen.printservice.smbv2.SmbException
import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.security.bc.BCSecurityProvider
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.auth.NtlmAuthenticator
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.PrinterShare
import com.rapid7.client.dcerpc.mssrvs.ServerService
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1
import com.rapid7.client.dcerpc.transport.SMBTransportFactories
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.net.UnknownHostException
import jcifs.UniAddress
import jcifs.netbios.NbtAddress
import jcifs.smb.SmbFile

class SmbBrowser {

    companion object {
        init {
            // Names are resolved without NetBIOS broadcasts on the local network.
            jcifs.Config.setProperty("jcifs.resolveOrder", "LMHOSTS,DNS")
        }
    }

    /**
     * The root carries Credentials.EMPTY, which listFiles maps to jcifs anonymous authentication.
     */
    fun createRoot(): SmbItem = SmbItem(SmbItem.TYPE_ROOT, null, "smb://", Credentials.EMPTY)

    fun createServer(host: String, auth: Credentials): SmbItem =
        SmbItem(SmbItem.TYPE_SERVER, null, "smb://$host/", auth)

    @Throws(UnsupportedEncodingException::class)
    fun createPrinter(host: String, share: String, auth: Credentials): SmbItem {
        val server = createServer(host, auth)
        return SmbItem(SmbItem.TYPE_PRINTER, server, "${server.uri}${URLEncoder.encode(share, "UTF-8")}/", auth)
    }

    @Throws(SmbException::class)
    fun listChildren(parent: SmbItem): List<SmbItem> {
        // Root and workgroup children come from jcifs browsing, while every other type is treated
        // as a server whose shares are enumerated.
        return if (parent.type == SmbItem.TYPE_ROOT || parent.type == SmbItem.TYPE_WORKGROUP) {
            listFiles(parent)
        } else {
            listShares(parent)
        }
    }

    @Throws(SmbException::class)
    private fun listFiles(parent: SmbItem): List<SmbItem> {
        // accountName is passed in the domain position and login as the user name.
        val smbFile = jcifs.smb.SmbFile(
            parent.uri,
            if (parent.auth == Credentials.EMPTY) jcifs.smb.NtlmPasswordAuthentication.ANONYMOUS
            else jcifs.smb.NtlmPasswordAuthentication(parent.auth.accountName, parent.auth.login, parent.auth.password)
        )
        try {
            return smbFile.listFiles()
                .mapNotNull { child ->
                    val type = describeType(child.type)
                    // Entries whose jcifs type is not printer, server or workgroup are dropped.
                    if (type == SmbItem.TYPE_UNKNOWN) null else {
                        try {
                            // SmbItem parses its uri when it is built, so a path that URI rejects
                            // is logged and skipped here rather than failing the whole listing.
                            val path = child.canonicalPath
                            // skip entries whose path is not a valid URI
                            URI(path)
                            SmbItem(type, parent, path, parent.auth)
                        } catch (e: URISyntaxException) {
                            e.logError()
                            null
                        }
                    }
                }
        } catch (e: jcifs.smb.SmbException) {
            // jcifs errors are rethrown as the app's SmbException so callers handle one exception
            // type.
            throw SmbException(e.message, e)
        }
    }

    @Throws(SmbException::class)
    private fun listShares(parent: SmbItem): List<SmbItem> {
        // The finally block closes the whole client, which also ends this session and its
        // connection.
        val smbConnection = authenticate(parent)
        try {
            val transport = SMBTransportFactories.SRVSVC.getTransport(smbConnection)
            return ServerService(transport).getShares1()
                .map { it as NetShareInfo1 }
                .filter { it.type == 1 }
                .map {
                    SmbItem(
                        type = SmbItem.TYPE_PRINTER,
                        parent = parent,
                        uri = "${parent.uri}${URLEncoder.encode(it.netName, "UTF-8")}/",
                        auth = parent.auth,
                        comment = it.remark
                    )
                }
        } catch (e: Exception) {
            // Any failure, including a share entry that is not a NetShareInfo1, is wrapped in
            // SmbException.
            throw SmbException(e.message, e)
        } finally {
            smbConnection.connection.client.close()
        }
    }

    private fun describeType(type: Int) = when (type) {
        SmbFile.TYPE_PRINTER -> SmbItem.TYPE_PRINTER
        SmbFile.TYPE_SERVER -> SmbItem.TYPE_SERVER
        SmbFile.TYPE_WORKGROUP -> SmbItem.TYPE_WORKGROUP
        else -> SmbItem.TYPE_UNKNOWN
    }

    private fun authenticate(item: SmbItem): Session {
        val config = SmbConfig.builder().withSecurityProvider(BCSecurityProvider())
            .withAuthenticators(NtlmAuthenticator.Factory()).build()
        val smbClient = SMBClient(config)
        val hosts = mutableListOf<String>()
        try {
            // The first address is required, and failing to resolve it aborts with SmbException.
            hosts.add(UniAddress.getByName(item.name).hostAddress)
        } catch (e: UnknownHostException) {
            throw SmbException(e.message, e)
        }
        // further addresses of the host, except the one already found
        try {
            // Further NetBIOS addresses are optional; a lookup failure is only logged.
            val dnsHosts = NbtAddress.getAllByAddress(item.name).map { it.hostAddress }.filter { it != hosts[0] }
            hosts.addAll(dnsHosts)
        } catch (e: UnknownHostException) {
            e.logError()
        }
        var connection: Connection? = null
        // Addresses are tried in order and the first one that connects is used; connect errors are
        // logged and the next address is tried.
        for (host in hosts) {
            try {
                connection = smbClient.connect(host)
                break
            } catch (e: IOException) {
                e.logError()
                continue
            }
        }
        if (connection == null) {
            throw SmbException("Connection failed (${hosts.joinToString()})")
        }
        // smbj takes user name, password and domain, so login is the user and accountName the
        // domain.
        val authContext = AuthenticationContext(item.auth.login, item.auth.password.toCharArray(), item.auth.accountName)
        try {
            return connection.authenticate(authContext)
        } catch (e: SMBApiException) {
            // A logon failure becomes SmbAuthException, so callers can tell wrong credentials from
            // other errors.
            val ex = if (e.status == NtStatus.STATUS_LOGON_FAILURE) {
                SmbAuthException(e.message, e)
            } else {
                SmbException(e.message, e)
            }
            smbClient.close()
            throw ex
        }
    }

    @Throws(SmbException::class)
    fun getPrinterName(printer: SmbItem): String {
        // The printer must hang under a server item, because that parent supplies the host to
        // connect to.
        require(printer.parent != null) { "printer's parent must be not null" }
        // The served dcerpc library has no SPOOLSS (MS-RPRN) client to open the printer and read
        // its name, so this fails and callers keep the name they have.
        throw SmbException("SPOOLSS is not available for ${printer.name}")
    }

    @Throws(SmbException::class)
    fun openPrinterStream(printer: SmbItem): OutputStream {
        require(printer.parent != null) { "printer's parent must be not null" }
        // The session is opened against the server, then the share is opened by its decoded name.
        val session = authenticate(printer.parent)
        val printerShare = session.connectShare(printer.name) as PrinterShare
        // The bytes written are sent to the printer as one job when the stream is closed.
        return object : ByteArrayOutputStream() {
            override fun close() {
                try {
                    // use closes the share after the job is sent, and the finally block closes the
                    // client even if printing throws.
                    printerShare.use { it.print(ByteArrayInputStream(toByteArray())) }
                } finally {
                    session.connection.client.close()
                }
            }
        }
    }

}
