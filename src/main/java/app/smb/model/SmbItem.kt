/*
 * Describes one node of the SMB browse tree, identified by its smb URI and carrying the
 * credentials used to reach it. A display name is derived from the URI at construction.
 */
package app.smb.model

import java.io.Serializable
import java.net.URI
import java.net.URLDecoder

class SmbItem(
    val type: String,
    val parent: SmbItem?,
    val uri: String,
    var auth: Credentials,
    val comment: String = ""
) : Serializable {

    val name = when (type) {
        "root" -> ""
        "server", "workgroup" -> URI(uri).host ?: ""
        "printer" -> URLDecoder.decode(URI(uri).rawPath.trim('/'), "UTF-8")
        else -> ""
    }

    /**
     * Only the URI counts, so items with different credentials or comments are equal.
     */
    override fun equals(other: Any?): Boolean {
        return javaClass == other?.javaClass && uri == (other as SmbItem).uri
    }

    override fun hashCode(): Int {
        return uri.hashCode()
    }

    companion object {
        const val TYPE_ROOT = "root"
        const val TYPE_WORKGROUP = "workgroup"
        const val TYPE_SERVER = "server"
        const val TYPE_PRINTER = "printer"
        const val TYPE_UNKNOWN = "unknown"
    }

}
