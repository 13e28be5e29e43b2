package at.rallevex.android.kontomanager.scanner;

/**
 * Receives OCR results as strings; after a composite scan, onScanCompleted follows the per-code
 * callbacks.
 */
public interface ScanResultHandler {
    /**
     * Returns the scanned voucher code
     * @param result the scanned voucher code
     */
    void onVoucherResult(String result);

    /**
     * Returns the scanned security code
     * @param result the scanned security code
     */
    void onSecurityResult(String result);

    /**
     * Is called after the results of a composite scan have been delivered.
     */
    void onScanCompleted();
}
