/*
 * Tests the activity's handling of its WebView under Robolectric: the home page and analytics on
 * start, and the WebViewClient's choice between loading a link itself and handing it to another
 * app. It also covers the network dialog, the error page and its flag, returning after a pause,
 * and the back key. Most cases take the client or the chrome client from the WebView's shadow and
 * call their callbacks directly. They then check the last loaded URL, started intents, toasts,
 * dialogs, and the analytics and Crashlytics log lines.
 */
package at.rallevex.android.kontomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.rallevex.android.kontomanager.analytics.AnalyticsWebJSInterface;
import at.rallevex.android.kontomanager.webview.WebViewLoadingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WebKontomanagerActivityTest {
    /**
     * An internal page on the local test server, which the app is expected to load in its own
     * WebView.
     */
    private static final String PAGE = "http://localhost:8080/kontomanager/rechnungen";

    @Test
    public void startLoadsTheHomePageAndTracksTheAppStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent must resolve to this activity, since Launch.activity
        // starts it through that intent.
        assertEquals(WebKontomanagerActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        WebView webView = Launch.webView(Launch.activity().get());

        assertEquals(Launch.home(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The page reaches Firebase through the object registered under this name.
        assertTrue(shadowOf(webView).getJavascriptInterface("A1ANALYTICSWEBINTERFACE") instanceof AnalyticsWebJSInterface);
        // App start sends hits to both trackers; the app tracker's hit also carries an action and
        // a label.
        assertTrue(Launch.hit("ec=AppStart", "ea=Start", "el=Kontomanager", Launch.APP_TRACKER));
        assertTrue(Launch.hit("ec=AppStart", Launch.GLOBAL_TRACKER));
    }

    @Test
    public void internalLinkLoadsInTheWebViewTracksTheScreenAndStoresTheDate() throws Exception {
        WebView webView = Launch.webView(Launch.activity().get());

        // True means the client took the link over and loaded it in the WebView itself.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, PAGE));

        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(Launch.hit("cd=Hauptbildschirm", Launch.APP_TRACKER));
        // Opening a page stores the current time as the last opening date, so it must be less than
        // a second old.
        assertTrue(new Date().getTime() - SharedPrefsUtil.getDate(SharedPrefsUtil.PREF_LAST_OPENING_DATE).getTime() < 1000);
    }

    @Test
    public void externalAndMailLinksOpenInAnotherAppAndPaymentLinksAreTracked() throws Exception {
        WebKontomanagerActivity activity = Launch.activity().get();
        WebView webView = Launch.webView(activity);
        String external = "https://shop.example.com/angebot?EXTERN=1";

        // A link marked EXTERN=1 goes to another app as an ACTION_VIEW intent with the same URI.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, external));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(external), view.getData());

        // mailto links are handed over the same way.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "mailto:service@example.com"));
        assertEquals(Uri.parse("mailto:service@example.com"), shadowOf(activity).getNextStartedActivity().getData());

        // A payment start link stays in the WebView and is tracked as a top-up.
        client(webView).shouldOverrideUrlLoading(webView, "http://localhost:8080/mpay24/startpayment.php?betrag=10");
        assertEquals("http://localhost:8080/mpay24/startpayment.php?betrag=10", shadowOf(webView).getLastLoadedUrl());
        assertTrue(Launch.hit("ec=Guthaben", "ea=Guthaben aufladen", Launch.APP_TRACKER));

        // No app to open it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities makes startActivity throw when nothing can handle the intent. Both links
        // must then end in the no-app toast instead of a crash, and the mailto link still counts
        // as handled.
        client(webView).shouldOverrideUrlLoading(webView, external);
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "mailto:service@example.com"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_no_app_for_link_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkWithoutNetworkShowsTheDialogAndSendsTheErrorEvent() throws Exception {
        WebKontomanagerActivity activity = Launch.activity().get();
        WebView webView = Launch.webView(activity);
        // Turns the default network off, so the next link finds no connectivity.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);

        client(webView).shouldOverrideUrlLoading(webView, PAGE);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.network_error_title), shadowOf(dialog).getTitle());
        // The missing network is reported to both trackers.
        assertTrue(Launch.hit("ec=Error", "ea=no internet connectivity", Launch.APP_TRACKER));
        assertTrue(Launch.hit("ec=Error", Launch.GLOBAL_TRACKER));
        // Pausing the activity must dismiss the dialog.
        activity.onPause();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadErrorShowsTheErrorPageAndTheFlagSurvivesRecreation() throws Exception {
        ActivityController<WebKontomanagerActivity> controller = Launch.activity();
        WebView webView = Launch.webView(controller.get());
        String errorUrl = controller.get().getString(R.string.error_url);

        // A main-frame error loads the error page, clears the history and sets the error flag. It
        // also tracks the error and reports a WebViewLoadingException that carries the error
        // description.
        client(webView).onReceivedError(webView, request(true), error("net::ERR_NAME_NOT_RESOLVED"));

        assertEquals(errorUrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(controller.get().hasWebViewError());
        assertTrue(Launch.hit("ec=Error", Launch.APP_TRACKER));
        ShadowLog.LogItem report = ShadowLog.getLogsForTag("Crashlytics").get(0);
        assertTrue(report.throwable instanceof WebViewLoadingException);
        assertTrue(report.throwable.getMessage().contains("net::ERR_NAME_NOT_RESOLVED"));

        // The flag is kept through recreation, so the new instance still knows it shows the error
        // page.
        assertTrue(controller.recreate().get().hasWebViewError());
    }

    @Test
    public void cacheMissFailedAndSubresourceErrorsKeepThePage() {
        WebKontomanagerActivity activity = Launch.activity().get();
        WebView webView = Launch.webView(activity);

        // Cache-miss and ERR_FAILED errors on the main frame, and an error of a sub-resource,
        // leave the home page and the flag as they are.
        client(webView).onReceivedError(webView, request(true), error("net::ERR_CACHE_MISS"));
        client(webView).onReceivedError(webView, request(true), error("net::ERR_FAILED"));
        // An image or script of the page
        client(webView).onReceivedError(webView, request(false), error("net::ERR_NAME_NOT_RESOLVED"));

        assertEquals(Launch.home(), shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.hasWebViewError());
        // Two of the three errors are still sent to Crashlytics.
        assertEquals(2, ShadowLog.getLogsForTag("Crashlytics").size());
    }

    @Test
    public void chromeClientKeepsTheErrorFlagUntilAnotherPageHasLoaded() {
        WebKontomanagerActivity activity = Launch.activity().get();
        WebView webView = Launch.webView(activity);

        // Progress on the error URL sets the flag.
        webView.loadUrl(activity.getString(R.string.error_url));
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);
        assertTrue(activity.hasWebViewError());

        webView.loadUrl(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE);
        // Partial progress on another page keeps the flag; it clears only when that page reaches
        // 100.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        assertFalse(webView.canGoBack());
        assertTrue(activity.hasWebViewError());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(activity.hasWebViewError());
    }

    @Test
    public void returnAfterTenMinutesReloadsTheHomePageAndDestroyClearsTheDate() {
        // A recent date, but no page yet
        SharedPrefsUtil.putDate(SharedPrefsUtil.PREF_LAST_OPENING_DATE, new Date());
        // A recent date alone does not prevent the first load: the new activity still shows the
        // home page.
        ActivityController<WebKontomanagerActivity> controller = Launch.activity();
        WebView webView = Launch.webView(controller.get());
        assertEquals(Launch.home(), shadowOf(webView).getLastLoadedUrl());
        client(webView).shouldOverrideUrlLoading(webView, PAGE);

        // A restart within ten minutes of the stored date keeps the current page.
        controller.pause().stop().restart().start().resume();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        // A date 11 * 60 * 1000 = 660000 ms ago is past ten minutes, so the next resume reloads
        // the home page.
        SharedPrefsUtil.putDate(SharedPrefsUtil.PREF_LAST_OPENING_DATE, new Date(new Date().getTime() - 11 * 60 * 1000));
        controller.pause().stop().restart().start().resume();
        assertEquals(Launch.home(), shadowOf(webView).getLastLoadedUrl());

        // Destroying the activity removes the stored date.
        controller.pause().stop().destroy();
        assertNull(SharedPrefsUtil.getDate(SharedPrefsUtil.PREF_LAST_OPENING_DATE));
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() {
        WebKontomanagerActivity activity = Launch.activity().get();
        WebView webView = Launch.webView(activity);
        // With home and then PAGE in the history, the first back returns to home. The second back,
        // with nothing left, finishes the activity.
        shadowOf(webView).pushEntryToHistory(Launch.home());
        shadowOf(webView).pushEntryToHistory(PAGE);

        activity.onBackPressed();
        assertEquals(Launch.home(), webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Every method of the proxy returns mainFrame, so isForMainFrame answers as asked; methods
     * with other return types cannot be called on it.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    /**
     * A minimal error with the unknown code, so the test cases differ only in their description.
     */
    private static WebResourceError error(final String description) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_UNKNOWN;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }
}
