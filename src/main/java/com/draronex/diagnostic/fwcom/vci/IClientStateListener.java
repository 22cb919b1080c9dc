package com.draronex.diagnostic.fwcom.vci;

/**
 * State reports of an IDeviceClient. A client reports state 1 when its link is lost, with the
 * error that ended it.
 */
public interface IClientStateListener {

    void onDeviceState(int state, Exception e);
}
