/*
 * Callback that reports strong or weak signal.
 */
package com.draronex.diagnostic.fwcom.net;

public interface INetworkStrengthListener {
    void isStrongSignal();

    void isWeakSignal();
}
