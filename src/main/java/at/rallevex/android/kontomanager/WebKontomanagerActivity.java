/*
 * Hosts a web application in a WebView and connects it to native features: file downloads through
 * the system DownloadManager, file uploads through a chooser, camera OCR of voucher and security
 * codes, and analytics events. onResume picks the page to load from a notification location extra
 * and from the last navigation time in SharedPrefsUtil, which shouldOverrideUrlLoading updates on
 * in-app navigations and onDestroy clears. Navigation passes through WebViewClientImpl, which
 * intercepts the scan trigger, external links and mailto links, and replaces the page with an
 * error URL on main-frame load failures. Downloads and scanning go through the generated
 * permissions dispatcher, so the annotated methods run once storage or camera permission is
 * granted. Scan results come back through ScanResultHandler and are written into page input fields
 * by JavaScript.
 */
package at.rallevex.android.kontomanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import at.rallevex.android.kontomanager.analytics.AnalyticsWebJSInterface;
import at.rallevex.android.kontomanager.scanner.OCRScanner;
import at.rallevex.android.kontomanager.scanner.ScanResultHandler;
import at.rallevex.android.kontomanager.webview.KontomanagerWebState;
import at.rallevex.android.kontomanager.webview.StartActivityFromResult;
import at.rallevex.android.kontomanager.webview.WebChromeClientImpl;
import at.rallevex.android.kontomanager.webview.WebViewLoadingException;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.anyline.plugin.ocr.AnylineOcrConfig;
import io.anyline.plugin.ocr.OcrScanViewPlugin;
import io.anyline.view.BaseScanViewConfig;
import io.anyline.view.ScanView;
import io.anyline.view.ScanViewPluginConfig;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class WebKontomanagerActivity extends AppCompatActivity implements StartActivityFromResult, KontomanagerWebState, ScanResultHandler {
    /**
     * Intent extra key holding the page path or external link to open when the activity is started
     * from a notification; onResume reads it and then removes it.
     */
    public static final String NOTIFICATION_LOCATION = "location";
    /**
     * 1000 * 60 * 10 = 600000 milliseconds; onResume reloads the homepage when the last in-app
     * navigation is older than this.
     */
    private static final long TEN_MINUTES = 1000 * 60 * 10;
    /**
     * Bundle key under which the error flag survives recreation, written in onSaveInstanceState
     * and read in initWebView.
     */
    private static final String STATE_HAS_WEBVIEW_ERROR = "STATE_HAS_WEBVIEW_ERROR";
    /**
     * Substring of error descriptions for which processErrorReceived keeps the current page
     * instead of loading the error page.
     */
    private static final String WEBVIEW_ERROR_CACHE_MISSING = "ERR_CACHE_MISS";
    /**
     * Second error description that processErrorReceived only logs; public, so other classes can
     * match the same text.
     */
    public static final String WEBVIEW_ERROR_FAILED = "net::ERR_FAILED";
    /**
     * Name under which the analytics interface is visible to page JavaScript; onDestroy removes
     * the interface by the same name.
     */
    private static final String ANALYTICS_WEBINTERFACE_NAME = "A1ANALYTICSWEBINTERFACE";

    private WebView webView;
    /**
     * Set when the error page was loaded after a failed main-frame load; read and written through
     * hasWebViewError and setWebViewError and kept across recreation.
     */
    private boolean hasWebViewError;

    /**
     * Both dialogs are kept so onPause can close them and a new network dialog can replace one
     * that is still open.
     */
    private AlertDialog noNetworkAlertDialog;
    private AlertDialog noScanningAlertDialog;
    /**
     * Obtained in onCreate; isNetworkAvailable treats a null value as offline.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Cookie of the latest download URL, captured by the download listener before the permission
     * check so requestBeginDownload can send it, even when it runs later after the permission
     * dialog.
     */
    private String cookie;

    private TextView scanInfo;
    private ScanView scanView;
    /**
     * Holds both OCR plugins and reports results back through this activity as ScanResultHandler;
     * nulled in onDestroy.
     */
    private OCRScanner ocrScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_kontomanager_web);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // initWebView receives savedInstanceState so the error flag is restored together with the
        // web view setup.
        initWebView(savedInstanceState);
        scanInfo = findViewById(R.id.scan_info);

        // Initialize scan view
        scanView = findViewById(R.id.scan_view);
        scanView.setKeepScreenOn(true);
        // Returning true makes the scanner overlay handle every touch itself, so touches on it are
        // not passed on while scanning.
        scanView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        final Context c = getApplicationContext();
        // One license key is shared by both OCR plugins.
        final String license = getString(R.string.anyline_license_key);

        // Create OCR config for vouchers
        AnylineOcrConfig voucherAnylineOCRConfig = new AnylineOcrConfig();
        // The voucher and security code setups differ only in command file and cutout config; both
        // use the same English and German trained data.
        voucherAnylineOCRConfig.setCustomCmdFile("v3.ale");
        voucherAnylineOCRConfig.setLanguages("tessdata/eng.traineddata", "tessdata/deu.traineddata");
        ScanViewPluginConfig voucherScanViewPluginConfig = new ScanViewPluginConfig(c, "voucher_view_config.json");

        // Create OCR config for security code
        AnylineOcrConfig securityCodeAnylineOCRConfig = new AnylineOcrConfig();
        securityCodeAnylineOCRConfig.setCustomCmdFile("security_v3.ale");
        securityCodeAnylineOCRConfig.setLanguages("tessdata/eng.traineddata", "tessdata/deu.traineddata");
        ScanViewPluginConfig securityScanViewPluginConfig = new ScanViewPluginConfig(c, "security_view_config.json");

        // Each plugin is tagged with its OCRScanner constant, VOUCHER_OCR or SECURITY_OCR, so the
        // scanner can tell the two apart.
        OcrScanViewPlugin voucherScanViewPlugin = new OcrScanViewPlugin(c, license, voucherAnylineOCRConfig,
                voucherScanViewPluginConfig, OCRScanner.VOUCHER_OCR);
        OcrScanViewPlugin securityCodeScanViewPlugin = new OcrScanViewPlugin(c, license,
                securityCodeAnylineOCRConfig, securityScanViewPluginConfig, OCRScanner.SECURITY_OCR);

        // Initially the scan view uses the voucher cutout.
        BaseScanViewConfig baseScanViewConfig = new BaseScanViewConfig(getApplicationContext(), "voucher_view_config.json");
        // This matches the first scan started, since requestStartAnylineScanner calls
        // startScanVoucher.
        scanView.setScanViewConfig(baseScanViewConfig);

        ocrScanner = new OCRScanner(scanView, voucherScanViewPlugin, securityCodeScanViewPlugin, scanInfo, this);
    }

    /**
     * An open network dialog is dismissed first so repeated offline navigations leave only one on
     * screen; the new one is stored so onPause can close it.
     */
    private void buildAndShowNoNetworkDialog() {
        if (noNetworkAlertDialog != null) {
            noNetworkAlertDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.network_error_title)).setMessage(getResources().getString(R.string.network_error_msg));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // The listener is empty; the button only closes the dialog.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        noNetworkAlertDialog = builder.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(Bundle savedInstanceState){
        // The cache, including disk files, is cleared on each creation, so the first load fetches
        // fresh pages.
        webView = findViewById(R.id.webView);

        //Cache
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the analytics interface and for writing scan results into the
        // page.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClientImpl());
        webView.setWebChromeClient(new WebChromeClientImpl(this, this, getResources().getString(R.string.error_url)));
        // Called when the page links to content the WebView does not display itself; the file is
        // fetched by the system DownloadManager instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookie = cookieManager.getCookie(url);
                // Example: a Content-Disposition of attachment; filename="invoice_03.pdf" gives
                // invoice_03.pdf and then application/pdf; with nothing quoted the default
                // Download.pdf is used.
                String fileName = getDownloadFilename("Download.pdf", contentDisposition);
                String mimeType = getDownloadMIMEType(fileName, "application/octet-stream");

                // We look at external storage permission. If we have it we begin the download. Otherwise the downloader won't start
                WebKontomanagerActivityPermissionsDispatcher.requestBeginDownloadWithPermissionCheck(WebKontomanagerActivity.this, fileName, mimeType, url);

                // The invoice event is counted only when the server named the file with something
                // other than the default, and it is sent right after the permission check starts,
                // whether or not the download then runs.
                if (!TextUtils.isEmpty(fileName) && !fileName.equals("Download.pdf"))
                    setupAndSendGAInvoiceRequest();
            }
        });
        addJSInterface(webView);

        // On first creation the flag keeps its default value false.
        if(savedInstanceState != null) {
            // Restore the web view error state
            if(savedInstanceState.containsKey(STATE_HAS_WEBVIEW_ERROR))
                hasWebViewError = savedInstanceState.getBoolean(STATE_HAS_WEBVIEW_ERROR);
            else
                hasWebViewError = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the onResume that follows read the notification
        // location of this intent rather than that of the first launch.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Adds a Javascript interface through which the web app can call methods of the
     * firebase analytics tracker.
     *
     * @param webView The webview to which the JS interfaces gets added to.
     */
    private void addJSInterface(WebView webView) {
        // First we have to get the correct FA instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AnalyticsWebJSInterface analyticsWebJSInterface = new AnalyticsWebJSInterface(firebaseAnalytics);
        // Page scripts reach the interface through a global object named by
        // ANALYTICS_WEBINTERFACE_NAME.
        webView.addJavascriptInterface(analyticsWebJSInterface, ANALYTICS_WEBINTERFACE_NAME);
    }

    // =========================================================
    //  Download Manager
    // =========================================================

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void requestBeginDownload(String filename, String mimeType, String url) {
        // Runs only with storage permission, through the dispatcher. The file goes to the public
        // Downloads directory under the given name, carries the cookie saved by the download
        // listener, and leaves a notification after completion.
        DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(filename)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .addRequestHeader("cookie", cookie)
                .setDescription(getString(R.string.downloadDescription))
                .setMimeType(mimeType);
        // Lets the media scanner index the finished file.
        request.allowScanningByMediaScanner();

        // Start download.
        downloadManager.enqueue(request);

    }

    /**
     * Called by the dispatcher when a reason should be shown first; proceed issues the permission
     * request again and cancel ends it as denied.
     */
    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void showRationaleForExternalStorage(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.write_permission_required)
                .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Denial and never-ask show the same toast; after never-ask the permission can only be granted
     * in the system settings.
     */
    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void showDeniedForExternalStorage() {
        Toast.makeText(this, R.string.write_permission_required_details, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void showNeverAskForExternalStorage() {
        Toast.makeText(this, R.string.write_permission_required_details, Toast.LENGTH_SHORT).show();
    }

    // =========================================================
    //  Anyline OCR
    // =========================================================

    private void checkForCameraAndStartScanning() {
        // Scanning needs both the camera and the autofocus feature; a camera without autofocus
        // also leads to the error dialog.
        boolean hasCamera = false;
        PackageManager pm = getPackageManager();
        if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            //there's a camera with autofocus on this device
            hasCamera = true;
        }
        if (hasCamera) {
            // we need camera permission to start scanning. First check if we already have it. If not ask, if yes, start scanning.
            WebKontomanagerActivityPermissionsDispatcher.requestStartAnylineScannerWithPermissionCheck(this);
        } else {
            // Inform the user that the device has no camera with autofocus
            AlertDialog.Builder noCameraBuilder = new AlertDialog.Builder(this);
            noCameraBuilder.setTitle(getResources().getString(R.string.scanning_error_title)).setMessage(getResources().getString(R.string.scanning_error_message));
            noCameraBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            noCameraBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Stored so dismissDialogs can close it in onPause.
            noScanningAlertDialog = noCameraBuilder.show();
        }
    }

    /**
     * Starts Anyline scanning.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void requestStartAnylineScanner() {
        // Scanning always begins with the voucher plugin.
        ocrScanner.startScanVoucher();
    }

    /**
     * Shown in case of first deny. Explains and gives user option to allow camera usage.
     *
     * @param request Accept or deny the camera usage
     */
    @OnShowRationale(Manifest.permission.CAMERA)
    public void showRationaleForCamera(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.camera_permission_required)
                .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Proceed with the camera permission check
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Shows a toast message when user explicitly denied camera usage.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void showDeniedForCamera() {
        Toast.makeText(this, R.string.camera_permission_required_details, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a toast message, that camera permission is required and has to be granted in the system settings.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void showNeverAskForCamera() {
        Toast.makeText(this, R.string.camera_permission_required_details, Toast.LENGTH_SHORT).show();
    }

    /**
     * The suffix is compared without the dot: Download.pdf gives application/pdf, report.csv gives
     * text/csv, and any other ending, such as .zip, gets defaultMime.
     */
    private String getDownloadMIMEType(String filename, String defaultMime) {
        String mimetype = defaultMime;
        if (filename.endsWith("pdf")) {
            mimetype = "application/pdf";
        } else if (filename.endsWith("csv")) {
            mimetype = "text/csv";
        } return mimetype;
    }

    /**
     * Returns the text inside the last pair of double quotes in the header: attachment;
     * filename="a.csv" gives a.csv. When nothing is quoted or the quotes are empty,
     * defaultFilename is returned.
     */
    private String getDownloadFilename(String defaultFilename, String contentDisposition) {
        String fileName = null;
        final Matcher fileExtractMatcher = Pattern.compile("\"([^\"]*)\"").matcher(contentDisposition);
        // Each find overwrites fileName, so with several quoted parts the last one wins.
        while (fileExtractMatcher.find()) {
            fileName = fileExtractMatcher.group(1);
        }

        if (TextUtils.isEmpty(fileName))
            fileName = defaultFilename;
        return fileName;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the error flag across rotation or process recreation; initWebView restores it.
        outState.putBoolean(STATE_HAS_WEBVIEW_ERROR, hasWebViewError);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onResume() {
        super.onResume();
        // The app start event is sent on every resume, including returns from other apps and from
        // the file chooser.
        setupAndSendGAAppStart();

        // webView is null only after onDestroy.
        if(webView == null)
            return;

        // Time of the last in-app navigation; null when none is stored or after onDestroy cleared
        // it.
        Date loggedInDate = SharedPrefsUtil.getDate(SharedPrefsUtil.PREF_LAST_OPENING_DATE);

        final String baseDomain = getResources().getString(R.string.base_domain);
        final String basePage = getResources().getString(R.string.base_page);
        final String baseQueryParams = getResources().getString(R.string.base_parameters);

        // Returning from push notification
        final String location = getIntent().getStringExtra(NOTIFICATION_LOCATION);
        // Removing the extra makes a notification location open once; a later resume with the same
        // intent falls through to the normal homepage logic.
        getIntent().removeExtra(NOTIFICATION_LOCATION);
        final boolean hasLocationIntent = !TextUtils.isEmpty(location);

        String homepageUrl = getHomepage2Load(baseDomain, basePage, baseQueryParams, location, hasLocationIntent);

        // An external location is handed to another app and the code goes on to the homepage
        // checks below, while an internal location is loaded and the method returns.
        final boolean isExternalLink = isExternalLink(homepageUrl);

        // Location intent
        if (isExternalLink && hasLocationIntent) {
            launchExternalActivity(homepageUrl);
        } else if (!isExternalLink && hasLocationIntent) {
            webView.loadUrl(homepageUrl);
            // Clearing history after the load keeps back navigation from reaching pages shown
            // before.
            webView.clearHistory();
            return;
        }

        // Rebuilt without a location, so the loads below open the plain homepage.
        homepageUrl = getHomepage2Load(baseDomain, basePage, baseQueryParams, "", false);
        // The homepage reloads when no time is stored or the last navigation is older than
        // TEN_MINUTES: after 11 minutes 660000 > 600000 reloads, after 5 minutes the current page
        // stays.
        if (loggedInDate == null) {
            webView.loadUrl(homepageUrl);
            webView.clearHistory();
        }
        else if ((new Date().getTime()-loggedInDate.getTime() > TEN_MINUTES)) {
            webView.loadUrl(homepageUrl);
            webView.clearHistory();
        }
        // A web view that has loaded nothing yet reports a null URL, so this loads the homepage on
        // first display.
        if (webView.getUrl() == null) {
            webView.loadUrl(homepageUrl);
            webView.clearHistory();
        }
    }

    /**
     * Builds baseDomain + page + separator + query. Without a location that is domain + base_page
     * + "?" + base_parameters. With an internal location such as /x?y=1 the page becomes the
     * location, the separator is "&" because it already holds "?", and "&location=%2Fx%3Fy%3D1" is
     * added after the base parameters.
     */
    private String getHomepage2Load(String baseDomain, String basePage, String baseQueryParams, String location, boolean hasLocationIntent) {
        String cmsBaseUrl = basePage;
        String queryParamCharacter = "";
        if (hasLocationIntent) {
            // An external location replaces the page and drops the query, so the result is
            // baseDomain + location.
            if (location.toLowerCase().contains(getString(R.string.external_link_literals).toLowerCase())) {
                cmsBaseUrl = location;
                baseQueryParams = "";
            } else {
                queryParamCharacter = location.contains("?") ? "&" : "?";
                try {
                    baseQueryParams += "&location=" + URLEncoder.encode(location, "utf-8");
                } catch (UnsupportedEncodingException ignored) {
                    FirebaseAnalytics fa = FirebaseAnalytics.getInstance(this);
                    fa.logEvent("location_encoding_error", null);
                }
                cmsBaseUrl = location;
            }
        } else {
            queryParamCharacter = "?";
        }
        return baseDomain + cmsBaseUrl + queryParamCharacter + baseQueryParams;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher matches the request code to its pending check and calls the granted,
        // denied or never-ask method.
        WebKontomanagerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onPause() {
        // Leaving the screen closes both dialogs and stops the camera scan.
        super.onPause();
        dismissDialogs();
        dismissScanViewAndCancelScanning(true);
    }

    private void dismissDialogs() {
        // Fields are nulled after dismissing so a later call does nothing for dialogs already
        // closed.
        if (noNetworkAlertDialog != null) {
            noNetworkAlertDialog.dismiss();
            noNetworkAlertDialog = null;
        }
        if (noScanningAlertDialog != null) {
            noScanningAlertDialog.dismiss();
            noScanningAlertDialog = null;
        }
    }

    /**
     * scanInfo is hidden in any case; the scan view is changed only when visible, so calling this
     * without a running scan has no further effect. All callers in this class pass true.
     */
    private void dismissScanViewAndCancelScanning(boolean stopScanning) {
        if (scanInfo != null)
            scanInfo.setVisibility(View.GONE);

        if (scanView != null && scanView.getVisibility() == View.VISIBLE) {
            scanView.setKeepScreenOn(false);
            scanView.setVisibility(View.GONE);
            if (stopScanning)
                scanView.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the stored date makes onResume of the next creation load the homepage, since a
        // null date forces a reload.
        SharedPrefsUtil.putDate(SharedPrefsUtil.PREF_LAST_OPENING_DATE, null);

        ocrScanner = null;
        // Detaching the interface, both clients and the download listener drops their references
        // back into this activity.
        if (webView != null) {
            webView.removeJavascriptInterface(ANALYTICS_WEBINTERFACE_NAME);
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.setDownloadListener(null);
            webView = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change delivered here ends any running scan and hides the scanner.
        super.onConfigurationChanged(newConfig);

        dismissScanViewAndCancelScanning(true);
    }

    /**
     * Back first closes a visible scanner, then moves back in the web history, and only then
     * leaves the activity.
     */
    @Override
    public void onBackPressed() {
        // If currently OCR-scanning, stop scanning.
        if (scanView != null && scanView.getVisibility() == View.VISIBLE) {
            dismissScanViewAndCancelScanning(true);
        } else if(webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    // =========================================================
    //  Webview navigation
    // =========================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for this request code are handled here only while an upload callback is pending.
        if(requestCode == FILECHOOSER_RESULTCODE && (uploadMessageMarshmellow != null || uploadMessage != null)) {
            fileChooserRequest(resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Delivers the file chooser result to the pending upload callback.
    private void fileChooserRequest(int resultCode, Intent data) {
        Uri[] results = null;

        // When the user cancels or no file comes back, results stays null. Passing null tells the
        // WebView the file choice ended without a file.
        if ( resultCode == RESULT_OK ) {
            Log.d(WebKontomanagerActivity.class.getSimpleName(),"result ok");
            if (data == null) {
                // No file: results stays null.
            } else {
                String dataString = data.getDataString();
                if (dataString == null) {
                    Log.d(WebKontomanagerActivity.class.getSimpleName(),"Data string null");
                } else {
                    // Only getDataString is read, so at most one Uri is delivered, even to the
                    // multi-file callback.
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        if (uploadMessage != null) {
            // The single-file callback gets the first Uri or null.
            uploadMessage.onReceiveValue(results == null ? null : results[0]);
            uploadMessage = null;
        }
        // Each callback is cleared once answered, so every chooser request gets exactly one
        // answer.
        if (uploadMessageMarshmellow != null) {
            uploadMessageMarshmellow.onReceiveValue(results);
            uploadMessageMarshmellow = null;
        }
    }

    // Upload callback of the single-file chooser.
    private ValueCallback<Uri> uploadMessage;

    // Upload callback of the multi-file chooser.
    private ValueCallback<Uri[]> uploadMessageMarshmellow;
    /**
     * Request code shared by both choosers; onActivityResult recognises their results by it.
     */
    private final static int FILECHOOSER_RESULTCODE = 18181;

    /**
     * Creates and starts the file chooser.
     */
    @Override
    public void startFileChooserLowAPI(ValueCallback<Uri> uploadMsg) {
        // The callback waits in uploadMessage until fileChooserRequest answers it.
        uploadMessage = uploadMsg;
        Intent i = Intent.createChooser(getFileChooserIntent(), "File Chooser");
        startActivityForResult(i, FILECHOOSER_RESULTCODE);
    }

    private Intent getFileChooserIntent() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a
        // stream; setType alone limits it to images, and EXTRA_MIME_TYPES adds PDFs.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // Allow images and PDFs.
        String [] mimeTypes = {"image/*", "application/pdf"};
        i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return i;
    }

    /**
     * Creates and starts the file chooser, cancelling a pending upload callback first.
     */
    @Override
    public void startFileChooserMarshmellowAndUp(ValueCallback<Uri[]> uploadMsg) {
        // Answering the old callback with null ends its request as cancelled before the new one
        // takes its place.
        if(uploadMessageMarshmellow != null) {
            uploadMessageMarshmellow.onReceiveValue(null);
        }
        uploadMessageMarshmellow = uploadMsg;

        Intent contentSelectionIntent = getFileChooserIntent();

        // The empty array adds no choices beyond the content selection intent.
        Intent[] extraIntents = new Intent[] {};
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }

    @Override
    public boolean hasWebViewError() {
        return hasWebViewError;
    }

    @Override
    public void setWebViewError(boolean hasError) {
        hasWebViewError = hasError;
    }

    @Override
    public void onVoucherResult(String voucherCode) {
        // The scanned value is quoted as a JS string literal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Example: a scanned code AB 12 runs document.getElementById("chargingbon").value="AB
            // 12"; quote also escapes quotes and backslashes inside the code.
            webView.evaluateJavascript("document.getElementById(\"chargingbon\").value=" + JSONObject.quote(voucherCode), null);
        } else {
            // Before KitKat evaluateJavascript is missing, so the same assignment runs as a
            // javascript: URL wrapped in a function.
            webView.loadUrl("javascript:(function(){document.getElementById(\"chargingbon\").value=" + JSONObject.quote(voucherCode) + ";})()");
        }
    }

    @Override
    public void onSecurityResult(String securityCode) {
        // The scanned value is quoted as a JS string literal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Same assignment pattern, filling the field with id pin.
            webView.evaluateJavascript("document.getElementById(\"pin\").value=" + JSONObject.quote(securityCode), null);
        } else {
            webView.loadUrl("javascript:(function(){document.getElementById(\"pin\").value=" + JSONObject.quote(securityCode) + ";})()");
        }
    }

    @Override
    public void onScanCompleted() {
        // Called by the scanner when a scan is done; hides the scanner and stops it.
        dismissScanViewAndCancelScanning(true);
    }

    /**
     * Decides for each URL whether it starts a scan, opens another app or loads in the WebView,
     * and sends errors to a shared handler.
     */
    private class WebViewClientImpl extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Being offline only sends the analytics event and shows the dialog; the URL is still
            // handled below.
            if(!isNetworkAvailable()) {
                setupAndSendGANetworkUnavailable();
                buildAndShowNoNetworkDialog();
            }

            // Returning false leaves a null URL or view to the WebView's default handling.
            if(url == null || view == null)
                return false;

            Log.d(WebKontomanagerActivity.class.getSimpleName(), "URL: " + url);

            // Payment start pages are only counted here; they still load further down.
            if (url.contains("/mpay24/startpayment.php") || url.contains("/mpay24/startautoaufladung.php"))
                setupAndSendGACreditRequest();
            else if(url.contains("?ladebonscannen=1")) {
                // The scan trigger URL is never loaded; returning true keeps the current page
                // while the camera scan starts.
                checkForCameraAndStartScanning();
                return true;
            }

            // External links open in another app; any other URL is counted as a screen view,
            // including mailto links, which are then handed out below.
            if(isExternalLink(url)) {
                launchExternalActivity(url);
                return true;
            } else {
                // The online CMS of kontomanager will be visible to google analytics
                Tracker mTracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
                mTracker.setScreenName("Hauptbildschirm");
                mTracker.send(new HitBuilders.AppViewBuilder().build());
            }

            if (url.contains("mailto:")) {
                launchExternalActivity(url);
                return true;
            }
            // Storing the time marks the session as active; onResume compares it against
            // TEN_MINUTES.
            SharedPrefsUtil.putDate(SharedPrefsUtil.PREF_LAST_OPENING_DATE, new Date());
            // The URL is loaded here and true returned, so each in-app navigation that reaches
            // this method updates the time above.
            view.loadUrl(url);
            return true;
        }

        // API < 23
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Sends the failure to the shared handler with its numeric code and description.
            processErrorReceived(view,errorCode,description);
        }

        // API >= 23
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // As on API < 23, only errors of the main frame count; a failed image or script
                // leaves the page.
                if (!req.isForMainFrame()) {
                    return;
                }
                int errorCode = error.getErrorCode();
                CharSequence errorMessage = error.getDescription();
                processErrorReceived(webView,errorCode,errorMessage);
            } else {
                // This branch reports code 0 with a fixed message instead of the error details.
                int errorCode = 0;
                CharSequence errorMessage = "Android version lower than 23.";
                processErrorReceived(webView,errorCode,errorMessage);
            }
        }

        /**
         * Each failure is counted as a connectivity event and logged to Crashlytics with code,
         * description and current URL before the code decides whether to show the error page.
         */
        private void processErrorReceived(WebView view, int errorCode, CharSequence description) {
            setupAndSendGANetworkUnavailable();
            String errorMessage = String.valueOf(description);
            if(errorMessage == null || TextUtils.isEmpty(errorMessage)) {
                errorMessage = "No errorMessage";
            }
            String url = "empty";
            if(view != null && view.getUrl() != null) {
                url = view.getUrl();
            }

            Crashlytics.logException(new WebViewLoadingException("error_code: " + errorCode + " error_description: " + errorMessage + " for url: " + url) );
            // Cache misses and net::ERR_FAILED are only logged; the current page stays.
            if (errorMessage != null && errorMessage.contains(WEBVIEW_ERROR_CACHE_MISSING)) {
                return;
            }
            if(errorMessage.contains(WEBVIEW_ERROR_FAILED)) {
                return;
            }

            // For other errors the flag is set, the error page replaces the content, and clearing
            // history keeps back from returning to the failed page.
            if (view != null) {
                hasWebViewError = true;
                view.loadUrl(getResources().getString(R.string.error_url));
                view.clearHistory();
            }
        }
    }

    /**
     * Launches an activity that handles the given url.
     *
     * @param finalUrl The url which the user wants to reach.
     */
    private void launchExternalActivity(String finalUrl) {
        // When no app handles the link, the exception is logged and a toast is shown instead of
        // letting it propagate.
        Uri uri = Uri.parse(finalUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Crashlytics.logException(anfe);
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_app_for_link_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks whether the url contains the external link literal.
     *
     * @param finalUrl The url which the user wants to reach.
     */
    private boolean isExternalLink(String finalUrl) {
        // Case-insensitive substring check against the external_link_literals string, so it
        // matches anywhere in the URL, including the path or query.
        return finalUrl.toLowerCase().contains(getString(R.string.external_link_literals).toLowerCase());
    }

    // =========================================================
    //  No connectivity alert dialog
    // =========================================================

    private boolean isNetworkAvailable() {
        // Returns true as soon as any known network is CONNECTED; a null manager or a null array
        // counts as offline.
        if(connectivityManager == null) {
            return false;
        }
        NetworkInfo networks[] = connectivityManager.getAllNetworkInfo();
        if(networks != null) {
            for(int i = 0; i < networks.length ; i++) {
                if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    // =========================================================
    //  GA tracking
    // =========================================================

    private void setupAndSendGAAppStart() {
        // The app start event goes to both trackers with the app name as label.
        String action = "Start";
        String category = "AppStart";
        String label = getString(R.string.ga_app_name);
        setupAndSendGAEvent(category, action, label, App.TrackerName.APP_TRACKER, App.TrackerName.GLOBAL_TRACKER);
    }

    /**
     * Sent from the offline check in shouldOverrideUrlLoading and from every load error.
     */
    private void setupAndSendGANetworkUnavailable() {
        String action = "no internet connectivity";
        String category = "Error";
        String label = "";
        setupAndSendGAEvent(category, action, label, App.TrackerName.APP_TRACKER, App.TrackerName.GLOBAL_TRACKER);
    }

    /**
     * Invoice and credit events go to the app tracker only.
     */
    private void setupAndSendGAInvoiceRequest() {
        String action = "Rechnung anzeigen";
        String category = "Rechnung";
        String label = "";
        setupAndSendGAEvent(category, action, label, App.TrackerName.APP_TRACKER);
    }

    private void setupAndSendGACreditRequest() {
        String action = "Guthaben aufladen";
        String category = "Guthaben";
        String label = "";
        setupAndSendGAEvent(category, action, label, App.TrackerName.APP_TRACKER);
    }

    /**
     * Sends one event for each tracker name given; with no names nothing is sent.
     */
    private void setupAndSendGAEvent(String eventCathegory, String eventAction, String eventLabel, App.TrackerName... trackerNames) {
        if(trackerNames != null && trackerNames.length != 0) {
            for(App.TrackerName trackerName : trackerNames) {
                Tracker tracker = ((App) getApplication()).getTracker(trackerName);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(eventCathegory)
                        .setAction(eventAction)
                        .setLabel(eventLabel)
                        .build());
            }
        }

    }
}
