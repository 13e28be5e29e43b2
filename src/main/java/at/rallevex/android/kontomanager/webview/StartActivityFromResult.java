/*
 * Lets a web client open a file chooser that returns either several Uris or one.
 */
package at.rallevex.android.kontomanager.webview;

import android.net.Uri;
import android.webkit.ValueCallback;

public interface StartActivityFromResult {
    void startFileChooserMarshmellowAndUp(ValueCallback<Uri[]> filePathCallback);

    void startFileChooserLowAPI(ValueCallback<Uri> filePathCallback);
}
