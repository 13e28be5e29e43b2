package io.anyline.plugin.ocr;

/**
 * Stand-in for the Anyline OCR SDK's OCR engine configuration. No OCR engine runs here: the
 * stand-in camera hands over text already read.
 */
public class AnylineOcrConfig {

    public void setCustomCmdFile(String assetFileName) {
    }

    public void setLanguages(String... traineddataAssetFileNames) {
    }
}
