package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.ralmezo.platform.MyExport;

import java.util.HashMap;

/**
 * 串口通讯通道
 * A VCI on a serial port of the device ("port|parity", comm 1), and the base of the other legacy
 * channels. The native engine owns the link: opening connects it, select() makes it the engine's
 * current comm, and the VCI is identified through MyExport.initBox().
 */
public class TtyLegacyVCIChannel extends VCIChannelImpl {

    private static final String TAG = "TtyLegacyVCIChannel";

    /**
     * Keys of the map MyExport.initBox() returns for an identified VCI: its serial number and
     * its hardware type (decimal, 0-255).
     */
    static final String KEY_SERIAL_NO = "SerialNo";
    static final String KEY_VCI_TYPE = "VciType";

    private boolean supportRebootVci;
    private boolean vciIntegrated;
    private boolean ignoreDownloadVci;
    private volatile HashMap<String, String> vciInformation;

    public TtyLegacyVCIChannel(Context context) {
        super(context);
        setChannelType(CHANNEL_TYPE_TTY);
    }

    public TtyLegacyVCIChannel(Context context, String name) {
        this(context);
        setName(name);
    }

    public void setSupportRebootVci(Boolean value) {
        this.supportRebootVci = value != null && value;
    }

    public void setVCIIntegrated(Boolean value) {
        this.vciIntegrated = value != null && value;
    }

    /**
     * With true the engine skips the firmware download while identifying the VCI.
     */
    public void setIgnoreDownloadVci(Boolean value) {
        this.ignoreDownloadVci = value != null && value;
    }

    @Override
    protected void onOpen() throws Exception {
        // A built-in VCI is powered off at the end of each diagnosis, so it is powered on (and
        // restarted where the model supports it) before the port is connected.
        if (vciIntegrated) {
            DeviceCompat.powerOnVCI(getContext());
            if (supportRebootVci) {
                MiscUtils.sleep(100);
                DeviceCompat.rebootVCI(getContext(), false);
            }
        }
        if (!MyExport.initConnect(MyExport.COMM_TYPE_TTY, getName())) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(MyExport.COMM_TYPE_TTY);
    }

    @Override
    protected void onClose() {
        MyExport.closeComm(MyExport.COMM_TYPE_TTY);
    }

    @Override
    public void select() {
        MyExport.setComm(MyExport.COMM_TYPE_TTY);
    }

    /**
     * Identifies the VCI on the engine's current comm (select() comes first), letting the engine
     * download firmware unless that is ignored for this channel.
     */
    @Override
    public boolean initializeVCI() {
        MyExport.ignoreDownloadVci(ignoreDownloadVci);
        return identify();
    }

    /**
     * Checks that the VCI still answers on this open channel, without a firmware download.
     */
    public boolean initializeVCIForDetectingAvailable() {
        if (!isOpened())
            return false;
        if (vciIntegrated)
            DeviceCompat.powerOnVCI(getContext());
        select();
        MyExport.ignoreDownloadVci(true);
        boolean identified = identify();
        MyExport.ignoreDownloadVci(ignoreDownloadVci);
        return identified;
    }

    @Override
    public boolean isAvailable() {
        if (!isOpened())
            return false;
        select();
        return initializeVCI();
    }

    /**
     * What the last successful identification returned, null when the VCI did not answer.
     */
    HashMap<String, String> getVCIInformation() {
        return vciInformation;
    }

    private boolean identify() {
        HashMap<String, String> information = MyExport.initBox();
        if (information == null || TextUtils.isEmpty(information.get(KEY_SERIAL_NO))) {
            Log.d(TAG, "no vci answered on " + getName());
            vciInformation = null;
            return false;
        }
        vciInformation = information;
        return true;
    }

    /**
     * The engine reads and writes the link itself; the channel moves no bytes.
     */
    @Override
    public int read(byte[] buff) {
        return 0;
    }

    @Override
    public int write(byte[] data, int offset, int count) {
        return 0;
    }
}
