/*
 * Opens WebKontomanagerActivity when a OneSignal notification is tapped, passing along the
 * "location" value from the payload's additional data when there is one. A missing data object or
 * a missing location is reported to Crashlytics, but the activity is still started without the
 * extra.
 */
package at.rallevex.android.kontomanager.notification;

import android.content.Context;
import android.content.Intent;

import at.rallevex.android.kontomanager.WebKontomanagerActivity;

import com.crashlytics.android.Crashlytics;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * This class is called when user opened the notification.
 */
public class KontomanagerNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    private final Context context;

    public KontomanagerNotificationOpenedHandler(Context context) {
        this.context = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject additionalData = result.notification.payload.additionalData;

        String location = null;
        if (additionalData == null) {
            Crashlytics.logException(
                    new NotificationCorruptedException("notification_data_null"));
        } else {
            // optString with a null fallback returns null when the key is absent, so the check
            // below also covers a payload without "location".
            location = additionalData.optString("location", null);
        }

        // This is also true when additional data was null, so that case logs two exceptions.
        if (location == null) {
            Crashlytics.logException(
                    new NotificationCorruptedException("notification_location_null"));
        }

        Intent intent = new Intent(context, WebKontomanagerActivity.class);
        if (location != null) {
            intent.putExtra(WebKontomanagerActivity.NOTIFICATION_LOCATION, location);
        }

        // Activity parameters
        //- reuse the activity if it is already on top
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //- new Task to open
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Uses the Context passed to the constructor, which is why the new-task flag above is set.
        context.startActivity(intent);

    }
}
