package com.onesignal;

import org.json.JSONObject;

/**
 * Stand-in for the push service's result of an opened notification: the notification and the
 * additional data of its payload.
 */
public class OSNotificationOpenResult {
    public final Notification notification = new Notification();

    OSNotificationOpenResult(JSONObject additionalData) {
        notification.payload.additionalData = additionalData;
    }

    public static class Notification {
        public final Payload payload = new Payload();
    }

    public static class Payload {
        public JSONObject additionalData;
    }
}
