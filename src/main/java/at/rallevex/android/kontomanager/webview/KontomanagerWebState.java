package at.rallevex.android.kontomanager.webview;

/**
 * Interface to signal the error state to the WebView
 */
public interface KontomanagerWebState {
    /**
     * Named arguments for setWebViewError: NO_ERROR clears the flag, HAS_ERROR sets it.
     */
    boolean NO_ERROR = false;
    boolean HAS_ERROR = true;

    /**
     * @return true if WebView has error, false otherwise
     */
    boolean hasWebViewError();

    /**
     *
     * @param hasError true to set web view error, false to reset error flag
     */
    void setWebViewError(boolean hasError);

}
