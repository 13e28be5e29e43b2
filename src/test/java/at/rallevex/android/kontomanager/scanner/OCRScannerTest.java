/*
 * Drives the voucher scanner of WebKontomanagerActivity under Robolectric. Following SCAN_LINK
 * through the web view client opens the scan view, and text passed to ScanView.cameraFrame reaches
 * the page as evaluated JavaScript. startScanning is the shared entry point: it reports a camera
 * with autofocus, follows the link and grants the camera permission when needed, so one controller
 * can be started several times. The tests cover the two-step order (voucher code, then security
 * PIN) and closing on back, pause and configuration change. They also cover the error dialog
 * without autofocus and the rationale dialog and toast when the permission is refused.
 */
package at.rallevex.android.kontomanager.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import at.rallevex.android.kontomanager.Launch;
import at.rallevex.android.kontomanager.R;
import at.rallevex.android.kontomanager.WebKontomanagerActivity;

import io.anyline.view.ScanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OCRScannerTest {
    /**
     * Every test hands this URL to the client's shouldOverrideUrlLoading directly, so the web view
     * never loads it.
     */
    private static final String SCAN_LINK = "http://localhost:8080/kontomanager/aufladen.php?ladebonscannen=1";

    @Test
    public void scannedCodesFillTheVoucherAndPinFields() {
        WebKontomanagerActivity activity = startScanning(Launch.activity());
        WebView webView = Launch.webView(activity);
        ScanView scanView = activity.findViewById(R.id.scan_view);
        TextView scanInfo = activity.findViewById(R.id.scan_info);
        assertEquals(View.VISIBLE, scanView.getVisibility());
        assertEquals(View.VISIBLE, scanInfo.getVisibility());
        // The info line tells the user which value the next frame should show, starting with the
        // voucher code.
        assertEquals(activity.getString(R.string.voucher_code), scanInfo.getText().toString());

        // The first frame is taken as the voucher code: it is written into the chargingbon field,
        // and the info line moves on to the security value.
        scanView.cameraFrame("1234 5678 9012");
        assertEquals(activity.getString(R.string.voucher_security), scanInfo.getText().toString());
        assertEquals("document.getElementById(\"chargingbon\").value=\"1234 5678 9012\"",
                shadowOf(webView).getLastEvaluatedJavascript());

        // The Java string 98"7\6 contains a quote and a backslash; the expected script escapes
        // each with a backslash, giving "98\"7\\6", so the value cannot close the JavaScript
        // string literal early.
        scanView.cameraFrame("98\"7\\6");
        assertEquals("document.getElementById(\"pin\").value=\"98\\\"7\\\\6\"", shadowOf(webView).getLastEvaluatedJavascript());
        // After the second value both views are hidden.
        assertEquals(View.GONE, scanView.getVisibility());
        assertEquals(View.GONE, scanInfo.getVisibility());
        // A frame after closing changes nothing, because cameraFrame drops frames while the view
        // is stopped; the last script is still the PIN script.
        scanView.cameraFrame("0000");
        assertEquals("document.getElementById(\"pin\").value=\"98\\\"7\\\\6\"", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void backPauseAndConfigurationChangeCloseTheScanner() {
        ActivityController<WebKontomanagerActivity> controller = Launch.activity();
        ScanView scanView = controller.get().findViewById(R.id.scan_view);

        startScanning(controller).onBackPressed();
        assertEquals(View.GONE, scanView.getVisibility());
        // The page stays at Launch.home(), so back closes the scanner instead of navigating the
        // web view.
        assertEquals(Launch.home(), shadowOf(Launch.webView(controller.get())).getLastLoadedUrl());

        startScanning(controller);
        controller.pause();
        assertEquals(View.GONE, scanView.getVisibility());
        // The next startScanning call expects a resumed activity.
        controller.resume();

        WebKontomanagerActivity activity = startScanning(controller);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance after configurationChange means the activity handles the orientation
        // change itself instead of being recreated; closing the scanner has to happen on that
        // path.
        assertSame(activity, controller.get());
        assertEquals(View.GONE, scanView.getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.scan_info).getVisibility());
        scanView.cameraFrame("1234");
        // No script was ever evaluated on this web view during the test, so null shows the late
        // frame reached nothing.
        assertEquals(null, shadowOf(Launch.webView(controller.get())).getLastEvaluatedJavascript());
    }

    @Test
    public void withoutCameraWithAutofocusADialogShows() {
        WebKontomanagerActivity activity = Launch.activity().get();
        // Only the camera feature is set and autofocus is not, so the link leads to the error
        // dialog and no permission request (checked below).
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        WebView webView = Launch.webView(activity);

        // True means the client intercepts the link and the web view does not load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SCAN_LINK));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.scanning_error_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.scanning_error_message), shadowOf(dialog).getMessage());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void cameraPermissionIsAskedWithRationaleAndRefusalsToast() {
        WebKontomanagerActivity activity = Launch.activity().get();
        PackageManager packageManager = activity.getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        WebView webView = Launch.webView(activity);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SCAN_LINK);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Without a rationale, a refusal shows the details toast directly.
        Launch.answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.camera_permission_required_details), ShadowToast.getTextOfLatestToast());
        // Reset so that the toast check after the rationale dialog cannot pass on this earlier
        // toast.
        ShadowToast.reset();

        // With a rationale due, the link first shows an explanation dialog instead of requesting
        // the permission.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SCAN_LINK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.camera_permission_required), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the button click before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.camera_permission_required_details), ShadowToast.getTextOfLatestToast());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SCAN_LINK);
        // The positive button goes on to the real permission request, which is granted next and
        // opens the scan view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Launch.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_view).getVisibility());
    }

    /**
     * Follows the scan link on a device with an autofocus camera, the user allowing the camera.
     */
    private static WebKontomanagerActivity startScanning(ActivityController<WebKontomanagerActivity> controller) {
        WebKontomanagerActivity activity = controller.get();
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        WebView webView = Launch.webView(activity);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SCAN_LINK));
        // A grant from an earlier call on the same controller persists, so no request is pending
        // and the answer step is skipped.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Launch.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        }
        return activity;
    }
}
