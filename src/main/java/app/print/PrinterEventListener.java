/*
 * Extends DiscoveryListener with an error-message callback and a callback that carries a raw Map
 * of settings.
 */
package app.print;

import java.util.Map;

public interface PrinterEventListener extends DiscoveryListener {
    void onError(String errorMessage);

    void onSettingsLoaded(Map settings);
}
