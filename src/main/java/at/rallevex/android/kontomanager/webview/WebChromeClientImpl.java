/*
 * Tracks whether the web view is on the error page, logs page console output, and hands file-input
 * requests to a StartActivityFromResult. The shared error flag is set while the error URL loads.
 * Once another URL loads while the flag is set, history is cleared, and the flag is reset at full
 * progress. The three openFileChooser overloads go to the single-Uri starter, and
 * onShowFileChooser goes to the array one.
 */
package at.rallevex.android.kontomanager.webview;

import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import at.rallevex.android.kontomanager.WebKontomanagerActivity;

import com.crashlytics.android.Crashlytics;

/**
 *  Fires callbacks for loading status the web view and monitors the progress.
 */
public class WebChromeClientImpl extends WebChromeClient {
    private final KontomanagerWebState webviewState;
    private final StartActivityFromResult activityStarter;
    private final String errorURL;

    public WebChromeClientImpl(KontomanagerWebState webviewState,
                               StartActivityFromResult activityStarter, String errorURL) {
        this.webviewState = webviewState;
        this.activityStarter = activityStarter;
        this.errorURL = errorURL;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // A null view or URL is logged to Crashlytics and the update is dropped, leaving the error
        // flag unchanged.
        if (view == null) {
            Crashlytics.logException(new WebViewLoadingException("Webview null."));
            return;
        }

        if (view.getUrl() == null) {
            Crashlytics.logException(new WebViewLoadingException("Webview URL null."));
            return;
        }

        // Example: the flag is set and the view moves to another page. Every progress update
        // clears history, so the back list no longer holds the error page, and the update with
        // progress 100 resets the flag.
        if (webviewState.hasWebViewError() && !errorURL.equals(view.getUrl())) {
                view.clearHistory();
                if (newProgress == 100) {
                    webviewState.setWebViewError(KontomanagerWebState.NO_ERROR);
                }

        } else if (errorURL.equals(view.getUrl())) {
            // This runs on every progress update of the error page, not only the first.
            webviewState.setWebViewError(KontomanagerWebState.HAS_ERROR);
        }

    }

    // handling input[type="file"] requests on older WebViews
    public void openFileChooser(ValueCallback<Uri> filePathCallback) {
        activityStarter.startFileChooserLowAPI(filePathCallback);
    }

    // handling input[type="file"] requests on older WebViews
    public void openFileChooser(ValueCallback filePathCallback, String acceptType) {
        // The raw ValueCallback is passed on unchecked as a single-Uri callback.
        activityStarter.startFileChooserLowAPI(filePathCallback);
    }

    // handling input[type="file"] requests on older WebViews
    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType,
                                String capture) {
        activityStarter.startFileChooserLowAPI(filePathCallback);
    }

    // set up console logging
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.d("webview", "JSConsole: " + cm.message() + " -- From line " + cm.lineNumber() + " of "
                + cm.sourceId());
        // Returning true tells the WebView that the message was handled.
        return true;
    }

    // set up file chooser conveniently
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        Log.d(WebKontomanagerActivity.class.getSimpleName(), "onShowFileChooser");

        // Returning true means the client takes charge of filePathCallback, so the starter must
        // eventually invoke it, with null if nothing is picked.
        activityStarter.startFileChooserMarshmellowAndUp(filePathCallback);
        return true;
    }

}
