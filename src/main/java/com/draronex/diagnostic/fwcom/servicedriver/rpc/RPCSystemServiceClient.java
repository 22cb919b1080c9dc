package com.draronex.diagnostic.fwcom.servicedriver.rpc;

import android.content.Context;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;

/**
 * Client of the device's system service "draronex_service". It connects only on devices that
 * have that service; elsewhere connect() returns false and the listener hears nothing.
 */
public class RPCSystemServiceClient extends ClientBaseImpl<Object, ServiceInvokeNotification> {
    private static final String TAG = "RPCSystemServiceClient";
    private static final String SYSTEM_SERVICE_NAME = "draronex_service";

    public RPCSystemServiceClient(Context context, IServiceClientNotify notify) {
        super(context, notify, "RPCServiceClient");
    }

    @Override
    protected Object onConnect() {
        return getContext() == null ? null : getContext().getSystemService(SYSTEM_SERVICE_NAME);
    }

    @Override
    protected void onDisconnect(Object service) {
    }
}
