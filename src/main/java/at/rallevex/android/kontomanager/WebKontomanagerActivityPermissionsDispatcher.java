/*
 * Guards two WebKontomanagerActivity actions behind runtime permissions: a download that needs
 * external-storage write access, and a scanner start that needs the camera. Each
 * ...WithPermissionCheck method either runs the action at once, hands the activity a request
 * object to show a rationale, or asks the system directly. The activity must forward its
 * permission results to onRequestPermissionsResult, where the request code (0 or 1) picks the
 * branch. Download arguments survive the round trip in a static field, so only the latest pending
 * download is kept.
 */
package at.rallevex.android.kontomanager;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class WebKontomanagerActivityPermissionsDispatcher {
  private static final int REQUEST_REQUESTBEGINDOWNLOAD = 0;

  private static final String[] PERMISSION_REQUESTBEGINDOWNLOAD = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * Set whenever a download lacks permission and cleared after every download result. A second
   * request before the result replaces the first one's arguments.
   */
  private static GrantableRequest PENDING_REQUESTBEGINDOWNLOAD;

  private static final int REQUEST_REQUESTSTARTANYLINESCANNER = 1;

  private static final String[] PERMISSION_REQUESTSTARTANYLINESCANNER = new String[] {"android.permission.CAMERA"};

  private WebKontomanagerActivityPermissionsDispatcher() {
  }

  static void requestBeginDownloadWithPermissionCheck(WebKontomanagerActivity target,
      String filename, String mimeType, String url) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTBEGINDOWNLOAD)) {
      target.requestBeginDownload(filename, mimeType, url);
    } else {
      // Stored before the rationale or system dialog so the result handler can replay the download
      // with the original filename, mimeType and url.
      PENDING_REQUESTBEGINDOWNLOAD = new WebKontomanagerActivityRequestBeginDownloadPermissionRequest(target, filename, mimeType, url);
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTBEGINDOWNLOAD)) {
        target.showRationaleForExternalStorage(PENDING_REQUESTBEGINDOWNLOAD);
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_REQUESTBEGINDOWNLOAD, REQUEST_REQUESTBEGINDOWNLOAD);
      }
    }
  }

  /**
   * Holds the activity weakly so a pending request does not keep a finished activity alive. Each
   * callback does nothing once the activity is gone.
   */
  private static final class WebKontomanagerActivityRequestBeginDownloadPermissionRequest implements GrantableRequest {
    private final WeakReference<WebKontomanagerActivity> weakTarget;

    private final String filename;

    private final String mimeType;

    private final String url;

    private WebKontomanagerActivityRequestBeginDownloadPermissionRequest(WebKontomanagerActivity target, String filename, String mimeType, String url) {
      this.weakTarget = new WeakReference<>(target);
      this.filename = filename;
      this.mimeType = mimeType;
      this.url = url;
    }

    /**
     * Called from the rationale when the user agrees; asks the system again with the same request
     * code so the result is routed back here.
     */
    @Override
    public void proceed() {
      WebKontomanagerActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTBEGINDOWNLOAD, REQUEST_REQUESTBEGINDOWNLOAD);
    }

    @Override
    public void cancel() {
      WebKontomanagerActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForExternalStorage();
    }

    /**
     * Called only from onRequestPermissionsResult once access is granted; runs the download with
     * the stored arguments.
     */
    @Override
    public void grant() {
      WebKontomanagerActivity target = weakTarget.get();
      if (target == null) return;
      target.requestBeginDownload(filename, mimeType, url);
    }
  }

  /**
   * The scanner needs no arguments, so no pending state is kept, and a grant simply calls the
   * activity method again.
   */
  static void requestStartAnylineScannerWithPermissionCheck(WebKontomanagerActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTSTARTANYLINESCANNER)) {
      target.requestStartAnylineScanner();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTSTARTANYLINESCANNER)) {
        target.showRationaleForCamera(new WebKontomanagerActivityRequestStartAnylineScannerPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_REQUESTSTARTANYLINESCANNER, REQUEST_REQUESTSTARTANYLINESCANNER);
      }
    }
  }

  private static final class WebKontomanagerActivityRequestStartAnylineScannerPermissionRequest implements PermissionRequest {
    private final WeakReference<WebKontomanagerActivity> weakTarget;

    private WebKontomanagerActivityRequestStartAnylineScannerPermissionRequest(WebKontomanagerActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      WebKontomanagerActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTSTARTANYLINESCANNER, REQUEST_REQUESTSTARTANYLINESCANNER);
    }

    @Override
    public void cancel() {
      WebKontomanagerActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForCamera();
    }
  }

  /**
   * verifyPermissions requires every entry in grantResults to be granted. On denial, if no
   * rationale may be shown afterwards, the user has chosen never to be asked again, so the
   * never-ask handler runs instead of the plain denial.
   */
  static void onRequestPermissionsResult(WebKontomanagerActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_REQUESTBEGINDOWNLOAD:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_REQUESTBEGINDOWNLOAD != null) {
          PENDING_REQUESTBEGINDOWNLOAD.grant();
        }
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTBEGINDOWNLOAD)) {
          target.showNeverAskForExternalStorage();
        } else {
          target.showDeniedForExternalStorage();
        }
      }
      // Cleared on both grant and denial so an old download cannot be replayed by a later result.
      PENDING_REQUESTBEGINDOWNLOAD = null;
      break;
      case REQUEST_REQUESTSTARTANYLINESCANNER:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.requestStartAnylineScanner();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTSTARTANYLINESCANNER)) {
          target.showNeverAskForCamera();
        } else {
          target.showDeniedForCamera();
        }
      }
      break;
      // Other request codes are ignored, leaving them to the activity's own handling.
      default:
      break;
    }
  }
}
