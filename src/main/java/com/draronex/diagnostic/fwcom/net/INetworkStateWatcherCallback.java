/*
 * Callback for changes in network availability.
 */
package com.draronex.diagnostic.fwcom.net;

public interface INetworkStateWatcherCallback {
    void onNetworkAvailable();

    void onNetworkUnavailable();
}
