/*
 * Sets up the application process. On creation it opens a private preferences file and keeps it in
 * a static field for app-wide access, then starts OneSignal push handling. It also creates Google
 * Analytics trackers lazily and caches one per TrackerName. getSharedPrefs returns null until
 * onCreate has run.
 */
package at.rallevex.android.kontomanager;

import android.app.Application;
import android.content.SharedPreferences;

import at.rallevex.android.kontomanager.notification.KontomanagerNotificationOpenedHandler;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

import java.util.HashMap;

public class App extends Application {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Synchronized so two first calls for the same name cannot both build a tracker. Each tracker
     * is built once from its XML config, and later calls return the cached instance.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    private static SharedPreferences settings;

    @Override
    public void onCreate() {
        super.onCreate();
        // The file is named after this class's canonical name. It must be set before any caller of
        // getSharedPrefs, which is why it comes first.
        settings = getSharedPreferences(App.class.getCanonicalName(), MODE_PRIVATE);
        initOneSignal();
        initForDebug();
    }

    private void initOneSignal() {
        // Notifications are shown as system notifications even while the app is in the foreground.
        // Taps go to the handler, and the device unsubscribes when the user disables
        // notifications.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(new KontomanagerNotificationOpenedHandler(this))
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }

    private void initForDebug() {
    }

    public static SharedPreferences getSharedPrefs() {
        return settings;
    }
}
