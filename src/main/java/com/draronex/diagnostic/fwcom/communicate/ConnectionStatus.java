package com.draronex.diagnostic.fwcom.communicate;

/**
 * Connection reports of an IClient: connected true once the link is up, false with the error
 * (or null) when it could not be made or was lost.
 */
public interface ConnectionStatus {

    void onConnectionStatus(boolean connected, Exception status);
}
