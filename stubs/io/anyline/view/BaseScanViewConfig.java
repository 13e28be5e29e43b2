package io.anyline.view;

import android.content.Context;

/**
 * Stand-in for the Anyline OCR SDK's scan view configuration, read from an asset; the stand-in
 * camera shows no picture to configure.
 */
public class BaseScanViewConfig {

    public BaseScanViewConfig(Context context, String assetFileName) {
    }
}
