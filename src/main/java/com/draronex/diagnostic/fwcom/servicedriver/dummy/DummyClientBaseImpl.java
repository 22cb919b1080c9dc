package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * Base of a client of a service that runs in this process. The service calls serviceNotify() on
 * its own thread; the notification goes to the listener on that thread, so notifications keep
 * the order in which the service sent them.
 */
public abstract class DummyClientBaseImpl {
    private static final String TAG = "DummyClientBaseImpl";

    private final Context context;
    private final IDummyServiceClientNotify notify;
    private final String name;
    private volatile boolean connected;

    protected DummyClientBaseImpl(Context context, IDummyServiceClientNotify notify, String name) {
        this.context = context;
        this.notify = notify;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Does nothing while connected; the listener hears of a new connection only.
     */
    public synchronized void connect() {
        if (connected) {
            return;
        }
        if (!onConnect()) {
            Log.w(TAG, name + ": service not available");
            return;
        }
        connected = true;
        if (notify != null) {
            try {
                notify.onDummyServiceConnected(this);
            } catch (Exception e) {
                Log.e(TAG, "onDummyServiceConnected failed: " + e.getMessage(), e);
            }
        }
    }

    public synchronized void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        onDisconnect();
        if (notify != null) {
            try {
                notify.onDummyServiceDisconnected(this);
            } catch (Exception e) {
                Log.e(TAG, "onDummyServiceDisconnected failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Called by the service with a notification for this client; dropped while not connected.
     *
     * @param notificationType the notification's type name, for the log
     */
    public void serviceNotify(ServiceInvokeNotification notification, String notificationType) {
        if (!connected || notify == null || notification == null) {
            Log.d(TAG, name + ": " + notificationType + " dropped");
            return;
        }
        try {
            notify.onDummyServiceResult(this, notification);
        } catch (Exception e) {
            Log.e(TAG, "onDummyServiceResult failed: " + e.getMessage(), e);
        }
    }

    protected abstract boolean onConnect();

    protected abstract void onDisconnect();
}
