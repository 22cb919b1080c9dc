package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * Listener of an in-process ("dummy") service client.
 */
public interface IDummyServiceClientNotify {
    void onDummyServiceConnected(DummyClientBaseImpl serviceClient);

    void onDummyServiceDisconnected(DummyClientBaseImpl serviceClient);

    void onDummyServiceResult(DummyClientBaseImpl serviceClient, ServiceInvokeNotification response);
}
