package io.anyline.plugin.ocr;

import io.anyline.plugin.ScanResult;

/**
 * Stand-in for the Anyline OCR SDK's OCR result: the text read.
 */
public class OcrScanResult extends ScanResult<String> {

    OcrScanResult(String pluginId, String text) {
        super(pluginId, text);
    }
}
