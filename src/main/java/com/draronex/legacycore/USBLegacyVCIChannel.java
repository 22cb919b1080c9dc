package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.UsbComm;

/**
 * USB 通讯通道
 * A VCI on the USB port (comm 3); the engine talks to it through UsbComm, whose only address is
 * "USB". A link lost on the USB side is reported as a close with the client's error.
 */
public class USBLegacyVCIChannel extends TtyLegacyVCIChannel implements IClientStateListener {

    private static final String TAG = "USBLegacyVCIChannel";

    private static final String USB_ADDRESS = "USB";

    public USBLegacyVCIChannel(Context context, String name) {
        super(context, TextUtils.isEmpty(name) ? USB_ADDRESS : name);
        setChannelType(CHANNEL_TYPE_USB);
    }

    @Override
    protected void onOpen() throws Exception {
        UsbComm.setStateListener(this);
        if (!MyExport.initConnect(MyExport.COMM_TYPE_USB, getName())) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(MyExport.COMM_TYPE_USB);
    }

    @Override
    protected void onClose() {
        MyExport.closeComm(MyExport.COMM_TYPE_USB);
    }

    @Override
    public void select() {
        MyExport.setComm(MyExport.COMM_TYPE_USB);
    }

    /**
     * UsbComm has already closed comm 3 for state 1 (link lost).
     */
    @Override
    public void onDeviceState(int state, Exception e) {
        if (state != 1 || !isOpened())
            return;
        Log.d(TAG, "usb vci link lost: " + (e == null ? "" : e.getMessage()));
        setState(false);
        postChannelClosed(false, e);
    }
}
