/*
 * Tests how the activity's WebView download listener turns a download into a DownloadManager
 * request: the file name and MIME type come from the content disposition, the session cookie is
 * forwarded, the destination is in the downloads directory, and a hit is tracked. Without storage
 * permission the listener asks the system first, possibly behind a rationale dialog, and only a
 * grant starts the download. The listener is called directly, and the enqueued requests are read
 * back through Robolectric's DownloadManager shadow.
 */
package at.rallevex.android.kontomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String URL = "http://localhost:8080/kontomanager/rechnung.php?nr=7";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadWithStoragePermissionReachesTheDownloadManager() throws Exception {
        // Granting storage before launch lets the download start without a permission request.
        shadowOf(app).grantPermissions(STORAGE);
        WebKontomanagerActivity activity = Launch.activity().get();
        // The cookie stored for the download URL must reach the request as its cookie header.
        CookieManager.getInstance().setCookie(URL, "session=4711");

        listener(activity).onDownloadStart(URL, "Mozilla/5.0", "attachment; filename=\"Rechnung_2026_11.pdf\"", "application/pdf", 2048);

        ShadowDownloadManager.ShadowRequest request = lastRequest();
        assertEquals(Uri.parse(URL), request.getUri());
        assertEquals("Rechnung_2026_11.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertEquals(activity.getString(R.string.downloadDescription), request.getDescription());
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "session=4711")));
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/Rechnung_2026_11.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        // The download also sends an analytics event to the app tracker.
        assertTrue(Launch.hit("ec=Rechnung", "ea=Rechnung anzeigen", Launch.APP_TRACKER));
    }

    @Test
    public void fileNameComesFromTheLastQuotedPartAndTheTypeFromItsEnd() {
        shadowOf(app).grantPermissions(STORAGE);
        DownloadListener listener = listener(Launch.activity().get());

        // The name comes from the last quoted part even though its key is not filename. With an
        // empty MIME argument the type follows the extension, here csv to text/csv.
        listener.onDownloadStart(URL, "", "attachment; filename=\"a.pdf\"; x=\"umsatz.csv\"", "", 0);
        assertEquals("umsatz.csv", lastRequest().getTitle());
        assertEquals("text/csv", lastRequest().getMimeType());

        // An extension with no known type, here zip, falls back to application/octet-stream.
        listener.onDownloadStart(URL, "", "attachment; filename=\"vertrag.zip\"", "", 0);
        assertEquals("application/octet-stream", lastRequest().getMimeType());

        // With nothing quoted, the default name Download.pdf is used, and its type follows from
        // .pdf.
        listener.onDownloadStart(URL, "", "attachment", "", 0);
        assertEquals("Download.pdf", lastRequest().getTitle());
        assertEquals("application/pdf", lastRequest().getMimeType());
    }

    @Test
    public void withoutPermissionTheSystemIsAskedAndItsAnswerStartsOrRefusesTheDownload() {
        WebKontomanagerActivity activity = Launch.activity().get();

        // Without permission nothing is enqueued yet; the activity asks for storage with request
        // code 0, and the answer decides.
        listener(activity).onDownloadStart(URL, "", "attachment; filename=\"a.pdf\"", "", 0);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial shows the details toast and leaves the download manager empty.
        Launch.answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.write_permission_required_details), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());

        // The attempt made just before the grant is the one that starts, so its file b.pdf is the
        // one requested.
        listener(activity).onDownloadStart(URL, "", "attachment; filename=\"b.pdf\"", "", 0);
        Launch.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("b.pdf", lastRequest().getTitle());
    }

    @Test
    public void rationaleDialogAsksAgainOrDenies() {
        WebKontomanagerActivity activity = Launch.activity().get();
        // With the rationale flag set, the listener shows an explanatory dialog instead of asking
        // at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);

        listener(activity).onDownloadStart(URL, "", "attachment; filename=\"a.pdf\"", "", 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_permission_required), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks are delivered through the main looper, so it must be idled before
        // the outcome can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);

        listener(activity).onDownloadStart(URL, "", "attachment; filename=\"a.pdf\"", "", 0);
        // The negative button ends like a denial: the details toast and no request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.write_permission_required_details), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }

    private static DownloadListener listener(WebKontomanagerActivity activity) {
        return shadowOf(Launch.webView(activity)).getDownloadListener();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Reads the most recently enqueued request; it needs at least one, since a count of zero asks
     * for index -1.
     */
    private ShadowDownloadManager.ShadowRequest lastRequest() {
        ShadowDownloadManager downloads = downloads();
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
    }
}
