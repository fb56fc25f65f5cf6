/*
 * Outcomes passed to CloudCallback.onFinished, including cancellation.
 */
package cloud.melsatia;

public enum OperationResult {
    OK,
    ERROR,
    CANCEL
}
