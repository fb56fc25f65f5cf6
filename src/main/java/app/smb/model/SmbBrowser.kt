package app.smb.model

import app.log.logError
import com.torrofen.printservice.smbv2.SmbAuthException
import com.torrofen.printservice.smbv2.SmbException
import com.hierynomus.mssmb2.SMBApiException
import f9.f_2
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.net.UnknownHostException
import jcifs.smb.SmbFile
import va.g_2
import z8.d_2

/**
 * Root and workgroup items are listed through jcifs; server items are listed by share enumeration
 * over SRVSVC in listShares.
 */
class SmbBrowser {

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
        return if (parent.type == SmbItem.TYPE_ROOT || parent.type == SmbItem.TYPE_WORKGROUP) {
            listFiles(parent)
        } else {
            listShares(parent)
        }
    }

    @Throws(SmbException::class)
    private fun listFiles(parent: SmbItem): List<SmbItem> {
        val smbFile = jcifs.smb.SmbFile(
            parent.uri,
            if (parent.auth == Credentials.EMPTY) jcifs.smb.NtlmPasswordAuthentication.p
            else jcifs.smb.NtlmPasswordAuthentication(parent.auth.accountName, parent.auth.login, parent.auth.password)
        )
        try {
            return smbFile.listFiles()
                .mapNotNull { child ->
                    val type = describeType(child.type)
                    // Entries whose type describeType cannot map are dropped.
                    if (type == SmbItem.TYPE_UNKNOWN) null else {
                        try {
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
            // Wrapped so that callers only need to catch the app's SmbException.
            throw SmbException(e.message, e)
        }
    }

    @Throws(SmbException::class)
    private fun listShares(parent: SmbItem): List<SmbItem> {
        val smbConnection = authenticate(parent)
        try {
            val transport = ka.c_2.SRVSVC.d(smbConnection)
            return ga.b_2(transport).a()
                .map { it as ha.b_2 }
                .filter { it.c() == 1 }
                .map {
                    SmbItem(
                        type = SmbItem.TYPE_PRINTER,
                        parent = parent,
                        uri = "${parent.uri}${URLEncoder.encode(it.a(), "UTF-8")}/",
                        auth = parent.auth,
                        comment = it.b()
                    )
                }
        } catch (e: Exception) {
            throw SmbException(e.message, e)
        }
    }

    private fun describeType(type: Int) = when (type) {
        SmbFile.TYPE_PRINTER -> SmbItem.TYPE_PRINTER
        SmbFile.TYPE_SERVER -> SmbItem.TYPE_SERVER
        SmbFile.TYPE_WORKGROUP -> SmbItem.TYPE_WORKGROUP
        else -> SmbItem.TYPE_UNKNOWN
    }

    /**
     * item.name serves as the host here, which for server items is the URI host.
     */
    private fun authenticate(item: SmbItem): e9.b_2 {
        val config = y8.c_2.r().m(v8.d_2()).c(d_2.a_2()).a()
        val smbClient = y8.b_2(config)
        val hosts = mutableListOf<String>()
        try {
            // If the first address cannot be resolved, the call fails; the extra addresses below
            // are optional and only logged on failure.
            hosts.add(ra.b_2.d(item.name).f())
        } catch (e: UnknownHostException) {
            throw SmbException(e.message, e)
        }
        // further addresses of the host, except the one already found
        try {
            val dnsHosts = g_2.k(item.name).map { it.n() }.filter { it != hosts[0] }
            hosts.addAll(dnsHosts)
        } catch (e: UnknownHostException) {
            e.logError()
        }
        var connection: b9.a_2? = null
        // The addresses are tried in order, and the first connection that opens is used.
        for (host in hosts) {
            try {
                connection = smbClient.a(host)
                break
            } catch (e: IOException) {
                e.logError()
                continue
            }
        }
        if (connection == null) {
            // Lists every address that was tried.
            throw SmbException("Connection failed (${hosts.joinToString()})")
        }
        val authContext = z8.b_2(item.auth.login, item.auth.password.toCharArray(), item.auth.accountName)
        try {
            return connection.i(authContext)
        } catch (e: SMBApiException) {
            // A logon failure gets its own exception type, so callers can tell bad credentials
            // apart from other errors.
            val ex = if (e.status == h8.a_2.STATUS_LOGON_FAILURE) {
                SmbAuthException(e.message, e)
            } else {
                SmbException(e.message, e)
            }
            throw ex
        }
    }

    @Throws(SmbException::class)
    fun getPrinterName(printer: SmbItem): String {
        require(printer.parent != null) { "printer's parent must be not null" }
        // The session is opened against the server, and the printer is addressed by its share
        // name.
        val smbConnection = authenticate(printer.parent)
        try {
            val spoolConnector = ka.c_2.SPOOLSS.d(smbConnection)
            val spooler = ea.a_2(spoolConnector)
            // open a printer handle, read the value, then close the handle
            val handle = spooler.d(printer.name)
            val name = spooler.b(handle).c()
            spooler.a(handle)
            return name
        } catch (e: Exception) {
            throw SmbException(e.message, e)
        }
    }

    fun openPrinterStream(printer: SmbItem): OutputStream {
        require(printer.parent != null) { "printer's parent must be not null" }
        val printerShare = authenticate(printer.parent).b(printer.name) as f_2
        return printerShare.E()
    }

}
