package billing;

/**
 * Receives the outcome of a purchase flow.
 */
public interface PurchaseResultCallback {
    void onResult(boolean success);
}
