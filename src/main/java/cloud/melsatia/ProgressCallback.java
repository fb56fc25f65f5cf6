/*
 * Cloud callback that also receives progress as a percentage.
 */
package cloud.melsatia;

public interface ProgressCallback extends CloudCallback {

    void onProgress(int percentage);
}
