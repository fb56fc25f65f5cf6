/*
 * Declares a discovery call keyed by driver name, which reports int progress and a boolean
 * completion through a nested listener, plus two boolean checks keyed by the same name.
 */
package app.print;

public interface DiscoverCallback {

    public interface DiscoverListener {
        void onComplete(boolean result);

        void onProgress(int progress);
    }

    void discover(String driverName, DiscoverListener listener);

    boolean isAvailable(String driverName);

    boolean isSupported(String driverName);
}
