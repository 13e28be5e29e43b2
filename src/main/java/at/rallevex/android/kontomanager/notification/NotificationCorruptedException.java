package at.rallevex.android.kontomanager.notification;

/**
 * Exception is thrown/sent to crashlytics when notification JSON data is corrupted.
 */
public class NotificationCorruptedException extends RuntimeException {

    public NotificationCorruptedException(String msg) {
        // The fresh Throwable cause gives the report a second stack trace from the construction
        // site.
        super(msg, new Throwable());
    }
}
