package com.draronex.diagnostic.fwcom;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of a service that runs in this process. Clients register to get an id and a notification
 * queue; a call names the service function, its request text and an invoke id, and the answer
 * comes back later as a notification in the client's queue, which the scheduler delivers.
 */
public abstract class ServiceImplBase {
    private static final String TAG = "ServiceImplBase";
    private static final AtomicLong NEXT_CLIENT_ID = new AtomicLong();

    private final ClientContainer clientContainer;
    private final ServiceInvokeNotificationQueueManager queueManager;
    private final ServiceInvokeNotificationSchedulerManager schedulerManager;

    protected ServiceImplBase(ClientContainer clientContainer,
                              ServiceInvokeNotificationQueueManager queueManager,
                              ServiceInvokeNotificationSchedulerManager schedulerManager) {
        this.clientContainer = clientContainer;
        this.queueManager = queueManager;
        this.schedulerManager = schedulerManager;
    }

    public ClientContainer getClientContainer() {
        return clientContainer;
    }

    /**
     * Registers a client; its notifications go to the receiver. Client ids are unique in the
     * process.
     */
    public ClientInfo register(ClientInfo.INotificationReceiver receiver) {
        long id = NEXT_CLIENT_ID.incrementAndGet();
        ClientInfo client = new ClientInfo(id, queueManager.create(id), receiver);
        clientContainer.add(client);
        onRegistered(client);
        schedulerManager.schedule(client);
        return client;
    }

    public void unregister(long clientId) {
        ClientInfo client = clientContainer.remove(clientId);
        if (client == null) {
            return;
        }
        schedulerManager.cancel(client);
        queueManager.remove(clientId);
        onUnregister(client);
    }

    /**
     * Runs a service function for a registered client. False when the client is unknown, the
     * function refused the request or failed.
     */
    public boolean invoke(long clientId, String serviceName, String request, String invokeId) {
        ClientInfo client = clientContainer.getClient(clientId);
        if (client == null) {
            return false;
        }
        try {
            return doInvoke(client, serviceName, request, invokeId);
        } catch (Exception e) {
            Log.e(TAG, serviceName + " failed: " + e.getMessage(), e);
            return false;
        }
    }

    protected abstract boolean doInvoke(ClientInfo client, String serviceName, String request, String invokeId);

    protected abstract void onRegistered(ClientInfo client);

    protected abstract void onUnregister(ClientInfo client);
}
