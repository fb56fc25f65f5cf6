/*
 * Extends DiscoveryListener with an authRequired hook that returns a string and a callback for
 * found SmbItem lists.
 */
package app.print;

import app.smb.model.SmbItem;

import java.util.List;

public interface SmbDiscoveryListener extends DiscoveryListener {
    String authRequired();

    void smbItemsFound(List<SmbItem> items);
}
