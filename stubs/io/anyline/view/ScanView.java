package io.anyline.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Anyline OCR SDK's scan view and its camera, a device that isn't here. The
 * camera is cameraFrame: it takes the text that a frame shows and, while the view is started,
 * hands it to the plugin set on the view.
 */
public class ScanView extends View {
    private SerialScanViewComposite scanViewPlugin;
    private boolean started;

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The cutout of the camera picture; the stand-in shows no camera picture.
     */
    public void setScanViewConfig(BaseScanViewConfig config) {
    }

    public void setScanViewPlugin(SerialScanViewComposite scanViewPlugin) {
        this.scanViewPlugin = scanViewPlugin;
    }

    public void start() {
        started = true;
        scanViewPlugin.start();
    }

    public void stop() {
        started = false;
    }

    public void cameraFrame(String text) {
        if (started) {
            scanViewPlugin.read(text);
        }
    }
}
