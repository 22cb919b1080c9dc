package com.draronex.diagnostic.fwcom;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes and keeps the notification queue of each client of a service.
 */
public class ServiceInvokeNotificationQueueManager {
    private final ConcurrentHashMap<Long, ClientResourceQueue<ServiceInvokeNotification>> queues =
            new ConcurrentHashMap<Long, ClientResourceQueue<ServiceInvokeNotification>>();

    /**
     * The queue of the client, made on first use.
     */
    public ClientResourceQueue<ServiceInvokeNotification> create(long clientId) {
        ClientResourceQueue<ServiceInvokeNotification> queue = queues.get(clientId);
        if (queue == null) {
            queue = new ClientResourceQueue<ServiceInvokeNotification>(clientId);
            ClientResourceQueue<ServiceInvokeNotification> old = queues.putIfAbsent(clientId, queue);
            if (old != null) {
                queue = old;
            }
        }
        return queue;
    }

    /**
     * Drops the client's queue and whatever is still waiting in it.
     */
    public void remove(long clientId) {
        ClientResourceQueue<ServiceInvokeNotification> queue = queues.remove(clientId);
        if (queue != null) {
            queue.clear();
        }
    }
}
