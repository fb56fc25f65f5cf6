/*
 * Stores a set of gates for each app id in concurrent maps, keyed by gate name. Each set call
 * replaces an app's whole set, and each get returns a new list.
 */
package gatekeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GateKeeperRegistry {
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> registry = new ConcurrentHashMap<>();

    public final List<GateKeeper> getGateKeepers(String appId) {
        ConcurrentHashMap<String, GateKeeper> gatekeepers = registry.get(appId);
        // An app id with no stored set returns null, not an empty list.
        List<GateKeeper> list = null;
        if(gatekeepers != null) {
            list = new ArrayList<>(gatekeepers.size());
            for(Map.Entry<String, GateKeeper> entry : gatekeepers.entrySet()) {
                list.add(entry.getValue());
            }
        }
        return list;
    }

    public final void setGateKeepers(String appId, List<GateKeeper> gateKeeperList) {
        // The new map is filled completely before it replaces the old one, so a reader sees either
        // the old set or the full new set. When two gates share a name, the later one in the list
        // is kept.
        ConcurrentHashMap<String, GateKeeper> gatekeepers = new ConcurrentHashMap<>();
        for(GateKeeper gk : gateKeeperList) {
            gatekeepers.put(gk.getName(), gk);
        }

        registry.put(appId, gatekeepers);
    }
}
