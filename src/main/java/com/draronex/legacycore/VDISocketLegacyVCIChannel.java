/*
 * Opens, selects and closes a legacy VCI link through MyExport with the fixed comm id 4, passing
 * this channel's name to initConnect when opening. isAvailable works only on an opened channel: it
 * selects comm 4 and runs initializeVCI. On success it sets the shared speed switch to 1, and
 * onClose sets it back to 0. On failure it clears the firmware-downloaded mark for this device's
 * serial number.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

/**
 * Socket 通讯通道
 */
public class VDISocketLegacyVCIChannel extends TtyLegacyVCIChannel {

    private static final String TAG = "SOCKET";

    Context context;

    public VDISocketLegacyVCIChannel(Context context) {
        super(context);
        this.context = context;
    }

    public VDISocketLegacyVCIChannel(Context context, String name) {
        this(context);
        setName(name);
        setChannelType(16);
    }

    @Override
    protected void onOpen() throws Exception {
        // A false result throws before setComm, so comm 4 is selected only once initConnect has
        // accepted the name.
        boolean r = MyExport.initConnect(4, getName());
        if (!r) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(4);
        Log.e("---->", "SocketLegacyVCIChannel.onOpen");
    }

    @Override
    protected void onClose() {
        setState(false);
        MyExport.closeComm(4);

        Log.d(TAG, ">>>>>>>>>>>>>>>>shareSwtichCommSpeed close");
        MyExport.shareSwtichCommSpeed(0);
    }

    @Override
    public void select() {
        MyExport.setComm(4);
    }

    @Override
    public boolean isAvailable() {
        if (!isOpened()) {
            return false;
        }
        Log.e("---->", "SocketLegacyVCIChannel.isAvailable.initializeVCI");
        // Selecting first makes initializeVCI run over comm 4, whichever channel was active
        // before.
        select();
        MyExportEnvironment environment = MyExport.getEnvironment();

        boolean vciAvaiable = initializeVCI();
        if (!vciAvaiable) {
            // The mark is reset only when an environment exists and the serial number is
            // non-empty; the failure is returned as false either way.
            if (environment != null) {
                String sn = DeviceCompat.getSerialNo(context);
                if (!TextUtils.isEmpty(sn)) {
                    Log.e("---->", "初始化socket失败，重置下载固件状态");
                    environment.setVCIFirmwareDownloaded(sn, false);
                }
            }
        } else {
            Log.d(TAG, ">>>>>>>>>>>>>>>>shareSwtichCommSpeed");
            MyExport.shareSwtichCommSpeed(1);
        }
        return vciAvaiable;
    }

}
