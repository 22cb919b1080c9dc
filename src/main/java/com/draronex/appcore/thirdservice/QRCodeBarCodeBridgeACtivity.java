package com.draronex.appcore.thirdservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ThreadWaitUtils;

/**
 * Bridges a code scan the diagnosis asks for (QRCodeHelper) to the barcode scanner app: starts the
 * scan, hands its text (or "" when there is none) to QRCodeHelper's listener and releases the
 * diagnosis thread waiting for it.
 */
public class QRCodeBarCodeBridgeACtivity extends Activity {
    private static final String TAG = "QRCodeBarCodeBridge";

    private static final int REQUEST_SCAN = 1989;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        try {
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no barcode scanner: " + e.getMessage());
            deliver("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCAN) {
            return;
        }
        String result = null;
        if (resultCode == RESULT_OK && data != null) {
            result = data.getStringExtra("SCAN_RESULT");
        }
        deliver(result == null ? "" : result);
    }

    private void deliver(String code) {
        try {
            QRCodeHelper.getInstance(this).getSelectedPhoto(code);
        } finally {
            ThreadWaitUtils.getInstance().Notify();
            finish();
        }
    }
}
