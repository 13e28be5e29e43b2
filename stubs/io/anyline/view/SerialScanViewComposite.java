package io.anyline.view;

import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ocr.OcrScanViewPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Anyline OCR SDK's serial composite: its plugins read one after another, in
 * the order added; after the last one its listeners get one result whose result is the list of
 * the plugins' results.
 */
public class SerialScanViewComposite {
    private final String id;
    private final List<OcrScanViewPlugin> plugins = new ArrayList<>();
    private final List<ScanResultListener> listeners = new ArrayList<>();
    private final List<ScanResult> results = new ArrayList<>();

    public SerialScanViewComposite(String id) {
        this.id = id;
    }

    public void add(OcrScanViewPlugin plugin) {
        plugins.add(plugin);
    }

    public void addScanResultListener(ScanResultListener listener) {
        listeners.add(listener);
    }

    void start() {
        results.clear();
    }

    @SuppressWarnings("unchecked")
    void read(String text) {
        results.add(plugins.get(results.size()).read(text));
        if (results.size() == plugins.size()) {
            ScanResult<List<ScanResult>> result = new ScanResult<>(id, new ArrayList<>(results));
            results.clear();
            for (ScanResultListener listener : listeners) {
                listener.onResult(result);
            }
        }
    }
}
