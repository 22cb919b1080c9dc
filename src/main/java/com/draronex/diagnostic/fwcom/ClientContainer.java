package com.draronex.diagnostic.fwcom;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The clients registered with a service, by id.
 */
public class ClientContainer {
    private final ConcurrentHashMap<Long, ClientInfo> clients = new ConcurrentHashMap<Long, ClientInfo>();

    public void add(ClientInfo client) {
        clients.put(client.getId(), client);
    }

    public ClientInfo remove(long clientId) {
        return clients.remove(clientId);
    }

    /**
     * Null when no client has this id.
     */
    public ClientInfo getClient(long clientId) {
        return clients.get(clientId);
    }
}
