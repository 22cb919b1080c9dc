package com.draronex.legacycore;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.SocketComm;

/**
 * Wi-Fi 通讯通道
 * A VCI reached over Wi-Fi as a TCP peer ("ip:port", comm 6); the engine talks to it through
 * SocketComm. A link the peer drops is reported as a close with the client's error.
 */
public class SocketLegacyVCIChannel extends TtyLegacyVCIChannel implements IClientStateListener {

    private static final String TAG = "SocketLegacyVCIChannel";

    public SocketLegacyVCIChannel(Context context, String name) {
        super(context, name);
        setChannelType(CHANNEL_TYPE_SOCKET);
    }

    @Override
    protected void onOpen() throws Exception {
        SocketComm.setStateListener(this);
        if (!MyExport.initConnect(MyExport.COMM_TYPE_SOCKET, getName())) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(MyExport.COMM_TYPE_SOCKET);
    }

    @Override
    protected void onClose() {
        MyExport.closeComm(MyExport.COMM_TYPE_SOCKET);
    }

    @Override
    public void select() {
        MyExport.setComm(MyExport.COMM_TYPE_SOCKET);
    }

    /**
     * SocketComm reports here when the peer's link is lost; the channel closes itself and tells
     * its listeners why.
     */
    @Override
    public void onDeviceState(int state, Exception e) {
        if (!isOpened())
            return;
        Log.d(TAG, "vci link lost: " + (e == null ? "" : e.getMessage()));
        setState(false);
        onClose();
        postChannelClosed(false, e);
    }
}
