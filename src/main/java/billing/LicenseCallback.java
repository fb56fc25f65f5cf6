package billing;

/**
 * Receives the outcome of a license check.
 */
public interface LicenseCallback {
    void onLicenseChecked(boolean premium);
}
