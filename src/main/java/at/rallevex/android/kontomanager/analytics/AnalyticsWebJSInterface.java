/*
 * Bridges calls from page script in a WebView to Firebase Analytics. logEvent parses a JSON object
 * string into a Bundle of typed parameters and logs it under the given name. setUserProperty
 * passes its pair straight through. Both methods carry @JavascriptInterface, which makes them
 * callable from JavaScript once the object is added to a WebView.
 */
package at.rallevex.android.kontomanager.analytics;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Lets the web app log firebase analytics events and set user properties.
 */
public class AnalyticsWebJSInterface {

    private final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsWebJSInterface(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /**
     * @param name       The event name
     * @param jsonParams A JSON object of the event parameters, strings and numbers
     */
    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        try {
            // Parsing comes first and the event is logged only after every key has been copied, so
            // bad JSON logs no event at all.
            JSONObject json = new JSONObject(jsonParams);
            Bundle params = new Bundle();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                // Integer and Long values go in as long, other numbers as double, and everything
                // else as its string form. For {"betrag":20,"anteil":0.5}, betrag becomes long 20
                // and anteil double 0.5.
                if (value instanceof Integer || value instanceof Long) {
                    params.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    params.putDouble(key, ((Number) value).doubleValue());
                } else {
                    params.putString(key, value.toString());
                }
            }
            firebaseAnalytics.logEvent(name, params);
        } catch (JSONException e) {
            // A parse failure is not thrown back to the page; it is sent to Crashlytics with the
            // event name and the parser's message.
            Crashlytics.logException(new JSInterfaceException("logEvent " + name + ": " + e.getMessage()));
        }
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }
}
