/*
 * Calls the AnalyticsWebJSInterface the activity registered, as page script would. Firebase calls
 * are checked through their log lines under the FirebaseAnalytics tag, and failures through
 * Crashlytics.
 */
package at.rallevex.android.kontomanager.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import at.rallevex.android.kontomanager.Launch;
import at.rallevex.android.kontomanager.WebKontomanagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsWebJSInterfaceTest {

    @Test
    public void pageLogsEventsAndUserPropertiesToFirebase() {
        ActivityController<WebKontomanagerActivity> controller = Launch.activity();
        WebView webView = Launch.webView(controller.get());
        // The object the activity registered under the JavaScript name, fetched from the WebView's
        // shadow.
        AnalyticsWebJSInterface page = (AnalyticsWebJSInterface) shadowOf(webView).getJavascriptInterface("A1ANALYTICSWEBINTERFACE");

        // One string, one integer and one decimal parameter; each is expected in the event's log
        // line with its value.
        page.logEvent("aufladung", "{\"art\":\"ladebon\",\"betrag\":20,\"anteil\":0.5}");
        page.setUserProperty("tarif", "B.free");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertTrue(logs.get(0).msg.startsWith("event aufladung "));
        assertTrue(logs.get(0).msg.contains("art=ladebon"));
        assertTrue(logs.get(0).msg.contains("betrag=20"));
        assertTrue(logs.get(0).msg.contains("anteil=0.5"));
        // The user property is logged as the second line, after the event.
        assertEquals("user property tarif=B.free", logs.get(1).msg);

        // Destroying the activity removes the interface from the WebView.
        controller.pause().stop().destroy();
        assertNull(shadowOf(webView).getJavascriptInterface("A1ANALYTICSWEBINTERFACE"));
    }

    @Test
    public void badJsonIsReportedAndNothingIsLogged() {
        WebView webView = Launch.webView(Launch.activity().get());
        AnalyticsWebJSInterface page = (AnalyticsWebJSInterface) shadowOf(webView).getJavascriptInterface("A1ANALYTICSWEBINTERFACE");

        // Unparsable JSON must end in a JSInterfaceException report and no Firebase event.
        page.logEvent("aufladung", "{betrag:");

        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable instanceof JSInterfaceException);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }
}
