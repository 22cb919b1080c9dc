package com.draronex.diagnostic.fwcom;

/**
 * A queue that belongs to one client of a service.
 */
public class ClientResourceQueue<T> extends AdvanceQueue<T> implements IClientResource {
    private volatile long clientId;

    public ClientResourceQueue(long clientId) {
        this.clientId = clientId;
    }

    @Override
    public long getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(long value) {
        clientId = value;
    }
}
