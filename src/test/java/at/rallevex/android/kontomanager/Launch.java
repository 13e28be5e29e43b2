/*
 * Test helpers that start WebKontomanagerActivity under Robolectric and observe its effects. They
 * start it from the launch intent or a given intent, find its WebView, answer its permission
 * requests, build the expected home URL and read Google Analytics hits back from the log.
 * Analytics is put in dry run before the activity is built, so even the start hits appear in the
 * log under GAv4 instead of being sent.
 */
package at.rallevex.android.kontomanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the launcher activity as Android does, with the install-time permissions granted and
 * Google Analytics in dry run, which logs each hit instead of sending it.
 */
public final class Launch {
    /**
     * Tracker ids as they appear as tid fields in a logged hit; they tell which tracker a hit went
     * to.
     */
    public static final String APP_TRACKER = "tid=UA-00000000-1";
    public static final String GLOBAL_TRACKER = "tid=UA-00000000-2";
    /**
     * Prefix of each dry-run log line; the rest is the hit's fields, separated by a comma and a
     * space.
     */
    private static final String DRY_RUN_HIT = "Dry run enabled. Would have sent hit: ";

    public static ActivityController<WebKontomanagerActivity> activity() {
        Application app = RuntimeEnvironment.getApplication();
        return activity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static ActivityController<WebKontomanagerActivity> activity(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted as Android grants them at install time, before the activity is created.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        GoogleAnalytics.getInstance(app).setDryRun(true);
        // setup runs create, start, postCreate and resume and makes the window visible, so the
        // controller holds a fully shown activity.
        return Robolectric.buildActivity(WebKontomanagerActivity.class, intent).setup();
    }

    public static WebView webView(WebKontomanagerActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Answers the activity's permission request as the system does when the user decides.
     */
    public static void answerPermissionRequest(Activity activity, int result) {
        // Takes the permission request the activity started for a result and fills in one result
        // per requested permission. On a grant it first grants the permissions in the app, so
        // later permission checks agree with the result delivered.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    public static String home() {
        Application app = RuntimeEnvironment.getApplication();
        // The home URL as the app builds it: domain, page, "?" and the base parameters.
        return app.getString(R.string.base_domain) + app.getString(R.string.base_page) + "?"
                + app.getString(R.string.base_parameters);
    }

    /**
     * Waits up to ten seconds for a Google Analytics hit, which its own thread logs, that holds
     * all the given fields, such as "ec=AppStart" or APP_TRACKER.
     */
    public static boolean hit(String... fields) throws InterruptedException {
        // Polls 100 times, every 100 ms, ten seconds in all, and returns false on timeout so
        // callers assert the outcome.
        for (int wait = 0; wait < 100; wait++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                // A line "Dry run enabled. Would have sent hit: ec=AppStart, tid=..." becomes the
                // list of its fields. Each requested field must equal one of them exactly.
                List<String> hit = Arrays.asList(item.msg.replace(DRY_RUN_HIT, "").split(", "));
                if (item.msg.startsWith(DRY_RUN_HIT) && hit.containsAll(Arrays.asList(fields))) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
