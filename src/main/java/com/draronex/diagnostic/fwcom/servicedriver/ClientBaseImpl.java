package com.draronex.diagnostic.fwcom.servicedriver;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * Base of a service client. connect() reaches the service (subclasses say how) and tells the
 * listener; the service's notifications reach the listener through postResult(). The listener
 * learns which client spoke from getName().
 *
 * @param <TService>      what the client holds while connected
 * @param <TNotification> the notifications the service sends
 */
public abstract class ClientBaseImpl<TService, TNotification extends ServiceInvokeNotification> {
    private static final String TAG = "ClientBaseImpl";

    private final Context context;
    private final IServiceClientNotify notify;
    private final String name;
    private volatile TService service;

    protected ClientBaseImpl(Context context, IServiceClientNotify notify, String name) {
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
        return service != null;
    }

    protected TService getService() {
        return service;
    }

    /**
     * True when connected, now or before. The listener hears of a new connection only.
     */
    public synchronized boolean connect() {
        if (service != null) {
            return true;
        }
        TService connected;
        try {
            connected = onConnect();
        } catch (Exception e) {
            Log.e(TAG, name + " connect failed: " + e.getMessage(), e);
            connected = null;
        }
        if (connected == null) {
            Log.w(TAG, name + ": service not available");
            return false;
        }
        service = connected;
        if (notify != null) {
            try {
                notify.onServiceConnected(this);
            } catch (Exception e) {
                Log.e(TAG, "onServiceConnected failed: " + e.getMessage(), e);
            }
        }
        return true;
    }

    public synchronized void disconnect() {
        TService connected = service;
        if (connected == null) {
            return;
        }
        service = null;
        try {
            onDisconnect(connected);
        } catch (Exception e) {
            Log.e(TAG, name + " disconnect failed: " + e.getMessage(), e);
        }
        if (notify != null) {
            try {
                notify.onServiceDisconnected(this);
            } catch (Exception e) {
                Log.e(TAG, "onServiceDisconnected failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Hands a notification of the service to the listener.
     */
    protected void postResult(TNotification notification) {
        if (notify == null || notification == null) {
            return;
        }
        try {
            notify.onServiceResult(this, notification);
        } catch (Exception e) {
            Log.e(TAG, "onServiceResult failed: " + e.getMessage(), e);
        }
    }

    /**
     * Reaches the service; null when it is not available.
     */
    protected abstract TService onConnect() throws Exception;

    protected abstract void onDisconnect(TService service);
}
