package com.draronex.legacycore;

/**
 * State of the Bluetooth link that BluetoothComm keeps for the native engine.
 */
public interface IBluetoothCommStateListener {

    void onBluetoothCommOpened();

    /**
     * @param exception the read or write error that ended the link, null for a plain close
     */
    void onBluetoothCommClosed(Exception exception);
}
