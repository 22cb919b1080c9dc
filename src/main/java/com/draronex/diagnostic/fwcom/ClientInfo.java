package com.draronex.diagnostic.fwcom;

/**
 * What a service keeps about one registered client: its id, the queue of notifications waiting for
 * it and where they are delivered.
 */
public class ClientInfo {

    /**
     * The client side that takes the notifications queued for it.
     */
    public interface INotificationReceiver {
        void onNotification(ServiceInvokeNotification notification);
    }

    private final long id;
    private final ClientResourceQueue<ServiceInvokeNotification> notificationQueue;
    private final INotificationReceiver receiver;
    private volatile Object userState;

    public ClientInfo(long id,
                      ClientResourceQueue<ServiceInvokeNotification> notificationQueue,
                      INotificationReceiver receiver) {
        this.id = id;
        this.notificationQueue = notificationQueue;
        this.receiver = receiver;
    }

    public long getId() {
        return id;
    }

    public ClientResourceQueue<ServiceInvokeNotification> getNotificationQueue() {
        return notificationQueue;
    }

    INotificationReceiver getReceiver() {
        return receiver;
    }

    public void setUserState(Object userState) {
        this.userState = userState;
    }
}
