/*
 * Shares one helper that opens the scan bridge activity and hands the scanned code string to the
 * callback that was registered last.
 */
package com.draronex.appcore.thirdservice;

import android.app.Activity;
import android.content.Intent;

public class QRCodeHelper {
    /**
     * 扫码结果的回调监听
     */
    private QRCodeCallback mListener;
    private Activity mActivity;

    private static QRCodeHelper instance;

    private QRCodeHelper(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * The instance is created lazily, and its activity is replaced on every call so that launches
     * use the latest caller.
     */
    public static QRCodeHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new QRCodeHelper(activity);
        }
        instance.mActivity = activity;
        return instance;
    }

    /**
     * 打开扫码界面，并设置扫码结果回调
     *
     * @param listener 结果回调
     */
    public void choicePhoto(QRCodeCallback listener) {
        toScanCQRCode();
        // The listener is stored after the launch, because startActivity returns before any scan
        // result arrives.
        mListener = listener;
    }


    private void toScanCQRCode() {
        Intent intent=new Intent(mActivity, QRCodeBarCodeBridgeACtivity.class);
        mActivity.startActivity(intent);
    }

    /**
     * choicePhoto must have set a listener before a result is delivered here.
     */
    protected void getSelectedPhoto(String qrCode) {
        mListener.getQRCodeOrBarCodeReslt(qrCode);
    }


    public interface QRCodeCallback {
        public void getQRCodeOrBarCodeReslt(String qrCode);
    }
}
