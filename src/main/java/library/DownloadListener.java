package library;

/**
 * Reports the install of one library pack: progress in percent, then the result.
 */
public interface DownloadListener {
    void onProgress(int progress);

    void onComplete(boolean success);
}
