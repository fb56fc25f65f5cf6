package discovery;

import android.content.Context;

import java.util.Set;

import app.print.PrintingPreferences;
import app.print.StatusCallback;
import app.printer.discovery.BaseDiscovery;

/**
 * Stand-in for the NetBIOS search of the Wi-Fi discovery: NetBIOS name queries are broadcasts,
 * and broadcasts stay off in this build, so it finds nothing. It reports its start and its end
 * like the other searches, so the Wi-Fi discovery can complete.
 */
public class NetbiosDiscovery extends BaseDiscovery {

    private final StatusCallback callback;

    public NetbiosDiscovery(Context context, PrintingPreferences preferences, int timeout, StatusCallback callback, Set<String> ids) {
        super(context, timeout, ids);
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onStatus(getClass().getName());
        callback.onWarning(getClass().getName());
    }
}
