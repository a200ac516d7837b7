/*
 * Opens a full-screen ZBar camera view and hands back the first code it reads. onResume attaches
 * the activity as result handler and starts the camera, and onPause stops it. handleResult puts
 * the code's contents and format name into the result intent and finishes.
 */
package com.cybevex.barcodr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class BarcodeReaderActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {

    /**
     * The extra keys that MainActivity reads.
     */
    public static final String RESULT = "com.cybevex.networkbarcodescanner.activity.CodebarReaderActivity.RESULT";
    public static final String RESULT_CODE_FORMAT = "com.cybevex.networkbarcodescanner.activity.CodebarReaderActivity.RESULT_CODE_FORMAT";

    /**
     * Created in onCreate and used by the later lifecycle calls, so those calls need onCreate to
     * have run first.
     */
    private ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set on every resume, before the camera starts, so frames read after the
        // start reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Intent data = new Intent();
        data.putExtra(RESULT, result.getContents());
        // The format travels as its name, for example "QRCODE" or "EAN13".
        data.putExtra(RESULT_CODE_FORMAT, result.getBarcodeFormat().getName());
        setResult(RESULT_OK, data);
        // Finishing after the first result means one launch returns one code.
        finish();
    }
}
