package io.anyline.plugin;

/**
 * Stand-in for the Anyline OCR SDK's scan result: what a plugin read, and the plugin's id.
 */
public class ScanResult<T> {
    private final String pluginId;
    private final T result;

    public ScanResult(String pluginId, T result) {
        this.pluginId = pluginId;
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public String getPluginId() {
        return pluginId;
    }
}
