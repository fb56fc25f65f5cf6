package app.scan;

/**
 * Progress of a scan or preview in percent, then the file written (or null) and an error code
 * (0 for success).
 */
public interface ScanCallback {
    void onProgress(int progress);

    void onDone(String fileName, int error);
}
