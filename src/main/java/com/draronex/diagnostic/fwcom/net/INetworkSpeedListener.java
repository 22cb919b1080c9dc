package com.draronex.diagnostic.fwcom.net;

/**
 * Switches the periodic network speed and signal strength checks on and off.
 */
public interface INetworkSpeedListener {
    void onNetSpeedListenerStart();

    void onNetSpeedListenerStop();

    void onStrengthListenerStart();

    void onStrengthListenerStop();
}
