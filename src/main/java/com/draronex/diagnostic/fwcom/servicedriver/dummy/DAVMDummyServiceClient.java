package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import android.content.Context;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.v1.dummy.DAVMDummyService;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

/**
 * Client of the in-process diagnosis VM service. The running VM's messages come to the listener
 * as DummyDAVMNotifications (onDummyServiceResult), in the order the VM sent them, on the VM's
 * read thread. Replies go back with post() (a screen frame) and control() (commands such as
 * UNLOCK_WITH_SELECTED_KEY), both handed to the running VM on the caller's thread.
 */
public class DAVMDummyServiceClient extends DummyClientBaseImpl {
    private static final String TAG = "DAVMDummyServiceClient";
    private static final byte FRAME_MESSAGE_TYPE = 0x78;

    private final DAVMDummyService service;
    private volatile DummyClientInfo clientInfo;
    private volatile DiagnosticPackageInfo runningPackage;

    public DAVMDummyServiceClient(Context context, IDummyServiceClientNotify notify, DAVMDummyService service) {
        super(context, notify, "DAVMDummyServiceClient");
        this.service = service;
    }

    @Override
    protected boolean onConnect() {
        clientInfo = service.register(this);
        return clientInfo != null;
    }

    @Override
    protected void onDisconnect() {
        DummyClientInfo info = clientInfo;
        clientInfo = null;
        runningPackage = null;
        service.unregister(info);
    }

    /**
     * Runs the package with the VM's run parameters; it is the running package from here on, or
     * none again when it could not start.
     */
    public boolean run(DiagnosticPackageInfo packageInfo, String... runParameters) {
        DummyClientInfo info = clientInfo;
        if (info == null) {
            return false;
        }
        // A VM still running ends before the new package counts as running.
        service.stop(info, false);
        runningPackage = packageInfo;
        boolean started = service.run(info, packageInfo, runParameters);
        if (!started && runningPackage == packageInfo) {
            runningPackage = null;
        }
        return started;
    }

    /**
     * Forced: the package's application is told to end and its last messages still arrive. Not
     * forced: the VM stops.
     */
    public boolean stop(boolean forced) {
        DummyClientInfo info = clientInfo;
        return info != null && service.stop(info, forced);
    }

    public boolean control(String command, String actionParam) {
        DummyClientInfo info = clientInfo;
        return info != null && service.control(info, command, actionParam);
    }

    /**
     * Sends a reply frame to the running VM, which gets it in handleMessage() as a NativeMessage
     * of type 0x78 whose body is the content. False when no VM runs.
     */
    public boolean post(byte[] content) {
        DummyClientInfo info = clientInfo;
        if (info == null || content == null) {
            return false;
        }
        NativeMessage message = NativeMessage.newInstance();
        message.setType(FRAME_MESSAGE_TYPE);
        message.setCode((byte) 0);
        message.setBody(content);
        message.setSize((short) content.length);
        return service.post(info, message);
    }

    public void clearPackageInfo() {
        runningPackage = null;
    }

    public DiagnosticPackageInfo getRunningPackage() {
        return runningPackage;
    }
}
