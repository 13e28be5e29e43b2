package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the OneSignal push service, of which no 3.x version resolves here. init() keeps
 * the handler that the builder was given; openNotification plays the part of the push service
 * when the user opens a notification.
 */
public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationOpenedHandler notificationOpenedHandler;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * The user opened a notification that carries the given additional data (or none).
     */
    public static void openNotification(JSONObject additionalData) {
        if (notificationOpenedHandler != null) {
            notificationOpenedHandler.notificationOpened(new OSNotificationOpenResult(additionalData));
        }
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            notificationOpenedHandler = handler;
        }
    }
}
