package io.anyline.view;

import android.content.Context;

/**
 * Stand-in for the Anyline OCR SDK's plugin view configuration, read from an asset; the stand-in
 * camera shows no picture to configure.
 */
public class ScanViewPluginConfig {

    public ScanViewPluginConfig(Context context, String assetFileName) {
    }
}
