/*
 * Tests what happens when a OneSignal notification is opened. WebKontomanagerActivity is started
 * with the notification's location and loads that path on the app's domain, with the base
 * parameters and the location itself appended. External locations are handed to another app
 * instead. A missing payload or location is reported to Crashlytics and leads to the home page.
 * Each started intent is taken from the application's shadow and passed to Launch.activity or to
 * the running controller.
 */
package at.rallevex.android.kontomanager.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import at.rallevex.android.kontomanager.Launch;
import at.rallevex.android.kontomanager.WebKontomanagerActivity;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KontomanagerNotificationOpenedHandlerTest {
    /**
     * The domain and base parameters that the expected URLs are built from.
     */
    private static final String DOMAIN = "http://localhost:8080";
    private static final String PARAMETERS = "app=android";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openedNotificationOpensItsPageInTheApp() throws Exception {
        OneSignal.openNotification(new JSONObject().put("location", "/rechnung?nr=7"));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebKontomanagerActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries exactly these flags, so an activity already on top receives it
        // through onNewIntent instead of a second instance starting.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        ActivityController<WebKontomanagerActivity> controller = Launch.activity(intent);
        WebView webView = Launch.webView(controller.get());
        // The location already holds a query, so the parameters follow with "&". The location is
        // also appended URL-encoded, "/rechnung?nr=7" as %2Frechnung%3Fnr%3D7.
        assertEquals(DOMAIN + "/rechnung?nr=7&" + PARAMETERS + "&location=%2Frechnung%3Fnr%3D7",
                shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        // The running activity takes the next one, between pause and resume as on Android
        OneSignal.openNotification(new JSONObject().put("location", "/profil"));
        controller.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
        // "/profil" has no query, so the parameters start with "?".
        assertEquals(DOMAIN + "/profil?" + PARAMETERS + "&location=%2Fprofil", shadowOf(webView).getLastLoadedUrl());

        // It is not opened again
        controller.pause().resume();
        // A later plain resume loads the home page instead of the notification URL again, so the
        // intent's location is used only once.
        assertEquals(Launch.home(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void externalLocationOpensInAnotherApp() throws Exception {
        OneSignal.openNotification(new JSONObject().put("location", "/angebot?extern=1"));

        WebKontomanagerActivity activity = Launch.activity(shadowOf(app).getNextStartedActivity()).get();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The external location is opened on the app's domain through ACTION_VIEW, while the
        // WebView shows the home page.
        assertEquals(Uri.parse(DOMAIN + "/angebot?extern=1"), view.getData());
        assertEquals(Launch.home(), shadowOf(Launch.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void missingDataOrLocationIsLoggedAndTheHomePageOpens() throws Exception {
        // Both a null payload and one without a location still start the activity and are
        // reported.
        OneSignal.openNotification(null);
        OneSignal.openNotification(new JSONObject().put("title", "Neue Rechnung"));

        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
        // Three reports arrive in this order: data null, then location null twice.
        assertEquals("notification_data_null", reports.get(0).throwable.getMessage());
        assertEquals("notification_location_null", reports.get(1).throwable.getMessage());
        assertEquals("notification_location_null", reports.get(2).throwable.getMessage());
        assertTrue(reports.get(2).throwable instanceof NotificationCorruptedException);
        // The first started intent is skipped. The second, from the payload without a location,
        // has no location extra and opens the home page.
        shadowOf(app).getNextStartedActivity();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertFalse(intent.hasExtra("location"));
        assertEquals(Launch.home(), shadowOf(Launch.webView(Launch.activity(intent).get())).getLastLoadedUrl());
    }
}
