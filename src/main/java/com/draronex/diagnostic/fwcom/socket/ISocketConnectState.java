package com.draronex.diagnostic.fwcom.socket;

/**
 * VDI socket connection state listener
 */
public interface ISocketConnectState {
    /**
     * @param state true when the VDI socket link is up, false when it is lost
     */
    void onConnectState(boolean state);
}
