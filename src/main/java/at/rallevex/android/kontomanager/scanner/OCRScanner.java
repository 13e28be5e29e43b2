/*
 * Combines two Anyline OCR plugins, one for a voucher code and one for a security code, into a
 * serial composite installed on the given ScanView, and routes what they read to a
 * ScanResultHandler. The voucher plugin's own listener switches the hint text and forwards the
 * voucher code. The composite's listener forwards each per-plugin result by its plugin id, then
 * signals completion. startScanVoucher shows the view and starts scanning.
 */
package at.rallevex.android.kontomanager.scanner;

import android.view.View;
import android.widget.TextView;

import at.rallevex.android.kontomanager.R;

import io.anyline.plugin.ScanResult;
import io.anyline.plugin.ScanResultListener;
import io.anyline.plugin.ocr.OcrScanResult;
import io.anyline.plugin.ocr.OcrScanViewPlugin;
import io.anyline.view.ScanView;
import io.anyline.view.SerialScanViewComposite;

import java.util.Collection;

public class OCRScanner {
    private final ScanView scanView;
    private final OcrScanViewPlugin voucherViewPlugin;
    private final OcrScanViewPlugin securityViewPlugin;
    private final TextView scanInfo;
    private final ScanResultHandler scanResultHandler;
    /**
     * Composite with id "SERIAL", to which the constructor adds both plugins, voucher first.
     */
    private final SerialScanViewComposite scanComposite = new SerialScanViewComposite("SERIAL");

    //  Static Anyline plugin ids to differentiate between VOUCHER and SECURITY
    //  OCR plugins.
    public final static String VOUCHER_OCR = "VOUCHER_OCR";
    /**
     * The composite listener matches plugin ids against these two constants, and a result with any
     * other id is ignored.
     */
    public final static String SECURITY_OCR = "SECURITY_OCR";

    public OCRScanner(ScanView scanView, OcrScanViewPlugin voucherViewPlugin,
                      OcrScanViewPlugin securityViewPlugin, TextView scanInfo,
                      final ScanResultHandler scanResultHandler){
        this.scanView = scanView;
        this.voucherViewPlugin = voucherViewPlugin;
        this.securityViewPlugin = securityViewPlugin;

        //  A voucher result on its own shows the security hint and passes the voucher code on
        this.voucherViewPlugin.addScanResultListener(new ScanResultListener<OcrScanResult>() {
            @Override
            public void onResult(final OcrScanResult result) {
                // This refers to the constructor parameters, not the fields, because the fields
                // are assigned only after this listener is registered.
                scanInfo.setText(R.string.voucher_security);
                // Together with the VOUCHER_OCR case in the composite listener, onVoucherResult
                // can be reached from two separate listeners.
                scanResultHandler.onVoucherResult(result.getResult());
            }
        });

        this.scanInfo = scanInfo;
        this.scanResultHandler = scanResultHandler;

        scanComposite.add(this.voucherViewPlugin);
        scanComposite.add(this.securityViewPlugin);

        //  The composite result holds one result per plugin; each is forwarded,
        //  then the scan is reported as completed.
        scanComposite.addScanResultListener(
                new ScanResultListener() {
                    @Override
                    public void onResult(ScanResult result) {
                        // The raw cast assumes the composite result is a collection of per-plugin
                        // results; any other type throws ClassCastException here.
                        for (ScanResult scanResult : (Collection<ScanResult>) result.getResult()) {
                            String resultString = scanResult.getResult().toString();
                            switch (scanResult.getPluginId()) {
                                case VOUCHER_OCR:
                                    scanResultHandler.onVoucherResult(resultString);
                                    break;
                                case SECURITY_OCR:
                                    scanResultHandler.onSecurityResult(resultString);
                                    break;
                                // Entries from an unknown plugin id are skipped silently.
                                default:
                            }
                        }
                        // Runs once per composite result, after every entry, even when no id
                        // matched.
                        scanResultHandler.onScanCompleted();
                    }
                }
        );

        // After this, scanning on the view goes through the composite rather than through either
        // plugin directly.
        scanView.setScanViewPlugin(scanComposite);
    }

    /**
     * Initialize a scan by activating the scan view with voucher scanning.
     */
    public void startScanVoucher(){
        // This only shows and starts the view and sets the voucher prompt; the voucher listener
        // later replaces it with the security prompt.
        scanView.setVisibility(View.VISIBLE);
        scanView.start();
        scanInfo.setText(R.string.voucher_code);
        scanInfo.setVisibility(View.VISIBLE);
    }

}
