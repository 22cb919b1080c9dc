package com.draronex.diagnostic.fwcom.servicedriver.dummy;

/**
 * What an in-process service keeps about one connected client.
 */
public class DummyClientInfo {
    private final long id;
    private final DummyClientBaseImpl client;

    public DummyClientInfo(long id, DummyClientBaseImpl client) {
        this.id = id;
        this.client = client;
    }

    public long getId() {
        return id;
    }

    public DummyClientBaseImpl getClient() {
        return client;
    }
}
