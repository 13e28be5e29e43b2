package io.anyline.plugin.ocr;

import android.content.Context;

import io.anyline.plugin.ScanResultListener;
import io.anyline.view.ScanViewPluginConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Anyline OCR SDK's OCR plugin: it takes the text of a camera frame as its
 * result and tells its listeners. No licence logic is rebuilt.
 */
public class OcrScanViewPlugin {
    private final String id;
    private final List<ScanResultListener<OcrScanResult>> listeners = new ArrayList<>();

    public OcrScanViewPlugin(Context context, String license, AnylineOcrConfig ocrConfig,
                             ScanViewPluginConfig viewConfig, String id) {
        this.id = id;
    }

    public void addScanResultListener(ScanResultListener<OcrScanResult> listener) {
        listeners.add(listener);
    }

    public OcrScanResult read(String text) {
        OcrScanResult result = new OcrScanResult(id, text);
        for (ScanResultListener<OcrScanResult> listener : listeners) {
            listener.onResult(result);
        }
        return result;
    }
}
