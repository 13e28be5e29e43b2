package at.rallevex.android.kontomanager.webview;

/**
 * This exception should notify developers, that we should be somehow handled WebView loading.
 * Send notifications, if something happens.
 */
public class WebViewLoadingException extends RuntimeException {

        /**
         * The fresh Throwable cause adds a second stack trace from where this was built.
         */
        public WebViewLoadingException(String msg) {
            super(msg, new Throwable());
        }

}
