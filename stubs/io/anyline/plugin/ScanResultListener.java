package io.anyline.plugin;

/**
 * Stand-in for the Anyline OCR SDK's listener of scan results.
 */
public interface ScanResultListener<T extends ScanResult> {
    void onResult(T result);
}
