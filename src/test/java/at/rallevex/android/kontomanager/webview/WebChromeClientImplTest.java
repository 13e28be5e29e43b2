/*
 * Checks the file upload path of the web view's chrome client. onShowFileChooser starts a chooser
 * for an openable image or PDF, and the result the activity receives is passed to the page's
 * ValueCallback. The callback `page` appends every answer to `answers`, so the tests can read how
 * many answers arrived and in what order. The older single-file openFileChooser, cancelling, and a
 * second chooser opened while one is still pending are also covered.
 */
package at.rallevex.android.kontomanager.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import at.rallevex.android.kontomanager.Launch;
import at.rallevex.android.kontomanager.WebKontomanagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebChromeClientImplTest {
    private static final Uri PICKED = Uri.parse("content://media/external/images/4711");

    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * Each call, null included, adds one entry, so the list size counts answers.
     */
    private final ValueCallback<Uri[]> page = answers::add;

    @Test
    public void pickedFileGoesBackToThePage() {
        WebKontomanagerActivity activity = Launch.activity().get();

        assertTrue(showFileChooser(activity));

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult below reports the result under this request code.
        assertEquals(18181, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));
        // The params passed to onShowFileChooser are null, so these MIME types come from the
        // client itself, not from the page.
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        // A RESULT_OK with a data URI reaches the page as a one-element array.
        assertArrayEquals(new Uri[]{PICKED}, answers.get(0));

        // Older WebViews ask for a single file
        List<Uri> single = new ArrayList<>();
        WebView webView = Launch.webView(activity);
        ((WebChromeClientImpl) shadowOf(webView).getWebChromeClient()).openFileChooser(single::add);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertEquals(List.of(PICKED), single);
    }

    @Test
    public void cancelAndANewChooserAnswerThePageWithNull() {
        WebKontomanagerActivity activity = Launch.activity().get();

        showFileChooser(activity);
        // Cancelling with no data still answers the page, with null, so the page is not left
        // waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        showFileChooser(activity);
        // A second chooser while the first is pending answers the first callback with null, giving
        // two answers after the three calls.
        showFileChooser(activity);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    private boolean showFileChooser(WebKontomanagerActivity activity) {
        WebView webView = Launch.webView(activity);
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, null);
    }
}
