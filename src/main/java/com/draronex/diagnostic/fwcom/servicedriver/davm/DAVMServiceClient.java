package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.content.Context;

import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

/**
 * Client of a diagnosis VM service in a process of its own. This app has no such process (it runs
 * the VMs in-process, see DAVMDummyServiceClient), so connect() fails and every call returns false.
 */
public class DAVMServiceClient extends ClientBaseImpl<Object, DAVMNotification> {
    private static final String TAG = "DAVMServiceClient";

    private volatile DiagnosticPackageInfo runningPackage;

    public DAVMServiceClient(Context context, IServiceClientNotify notify) {
        super(context, notify, "DAVMServiceClient");
    }

    @Override
    protected Object onConnect() {
        return null;
    }

    @Override
    protected void onDisconnect(Object service) {
        runningPackage = null;
    }

    public boolean run(DiagnosticPackageInfo packageInfo) {
        return false;
    }

    public boolean stop(boolean forced) {
        return false;
    }

    public boolean control(String command, String actionParam) {
        return false;
    }

    public void clearPackageInfo() {
        runningPackage = null;
    }

    public DiagnosticPackageInfo getRunningPackage() {
        return runningPackage;
    }
}
