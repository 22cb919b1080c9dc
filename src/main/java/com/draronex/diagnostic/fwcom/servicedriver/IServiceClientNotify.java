package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * Listener of a service client: connection changes and the notifications the service sends.
 */
public interface IServiceClientNotify {
    void onServiceConnected(ClientBaseImpl<?, ?> serviceClient);

    void onServiceDisconnected(ClientBaseImpl<?, ?> serviceClient);

    void onServiceResult(ClientBaseImpl<?, ?> serviceClient, ServiceInvokeNotification response);
}
