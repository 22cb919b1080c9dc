package com.draronex.diagnostic.davm.v1.dummy;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientInfo;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The diagnosis VM service in this process. Each connected client runs at most one package at a
 * time in a VM of its own; the VM's messages reach the client through its pipeline, and the
 * client's replies and commands reach the VM through post() and control().
 * <p>
 * VM methods are called outside this object's lock, because a VM may call back into its client
 * (and so into this service) while it stops.
 */
public class DAVMDummyService {
    private static final String TAG = "DAVMDummyService";
    private static final String SELF_TEST_PACKAGE_ID = "LXH_SELFTEST";
    private static final String SCHEMA_V1 = "SchemaV1";

    private final Context context;
    private final EventExecutorGroup executors;
    private final AtomicLong nextClientId = new AtomicLong();
    private final Map<Long, DummyClientInfo> clients = new HashMap<Long, DummyClientInfo>();
    private final Map<Long, DummyVM<NativeMessage>> vms = new HashMap<Long, DummyVM<NativeMessage>>();
    private boolean destroyed;

    public DAVMDummyService(Context context) {
        this.context = context;
        // A VM keeps one executor busy with its read channel (and one with its main loop) while it
        // runs.
        this.executors = new DefaultEventExecutorGroup(4);
    }

    /**
     * The object clients talk to; this service itself.
     */
    public DAVMDummyService getServiceImpl() {
        return this;
    }

    /**
     * Null once the service is destroyed.
     */
    public synchronized DummyClientInfo register(DummyClientBaseImpl client) {
        if (destroyed) {
            return null;
        }
        DummyClientInfo info = new DummyClientInfo(nextClientId.incrementAndGet(), client);
        clients.put(info.getId(), info);
        return info;
    }

    /**
     * Stops the client's VM and forgets the client.
     */
    public void unregister(DummyClientInfo client) {
        if (client == null) {
            return;
        }
        DummyVM<NativeMessage> vm;
        synchronized (this) {
            clients.remove(client.getId());
            vm = vms.remove(client.getId());
        }
        if (vm != null) {
            vm.stop();
        }
    }

    /**
     * Starts the package in a new VM for the client with the run parameters, stopping the VM it ran
     * before. False when the client is unknown, no VM serves the package or the VM did not start.
     */
    public boolean run(DummyClientInfo client, DiagnosticPackageInfo packageInfo, String[] runParameters) {
        if (client == null || packageInfo == null) {
            return false;
        }
        DummyVM<NativeMessage> old;
        synchronized (this) {
            if (destroyed || !clients.containsKey(client.getId())) {
                return false;
            }
            old = vms.remove(client.getId());
        }
        if (old != null) {
            old.stop();
        }

        DummyVM<NativeMessage> vm = createVM(client, packageInfo, runParameters);
        if (vm == null) {
            return false;
        }
        vm.setRemoteClient(client);
        DummyVM<NativeMessage> replaced;
        synchronized (this) {
            if (destroyed || !clients.containsKey(client.getId())) {
                return false;
            }
            replaced = vms.put(client.getId(), vm);
        }
        if (replaced != null) {
            replaced.stop();
        }
        if (!vm.start()) {
            synchronized (this) {
                if (vms.get(client.getId()) == vm) {
                    vms.remove(client.getId());
                }
            }
            Log.e(TAG, "VM for " + packageInfo.getApplicationId() + " did not start");
            return false;
        }
        boolean current;
        synchronized (this) {
            current = vms.get(client.getId()) == vm;
        }
        if (!current) {
            vm.stop();
            return false;
        }
        Log.i(TAG, "VM started for " + packageInfo.getApplicationId());
        return true;
    }

    /**
     * Chooses the VM for a package: the self-test package runs in DummyVMSelfTest, an ordinary
     * (schema V1) package in DummyVMNative; other schemas get none.
     */
    private DummyVM<NativeMessage> createVM(DummyClientInfo client, DiagnosticPackageInfo packageInfo,
                                            String[] runParameters) {
        if (SELF_TEST_PACKAGE_ID.equals(packageInfo.getApplicationId())) {
            return new DummyVMSelfTest(context, client.getId(), packageInfo, executors, new String[0]);
        }
        if (SCHEMA_V1.equals(packageInfo.getSchema())) {
            return new DummyVMNative(context, client.getId(), packageInfo, executors, runParameters);
        }
        Log.w(TAG, "no VM for package " + packageInfo.getApplicationId());
        return null;
    }

    /**
     * Forced: the VM ends its application and keeps delivering what it still sends. Not forced: the
     * VM stops. False when the client runs no VM.
     */
    public boolean stop(DummyClientInfo client, boolean forced) {
        DummyVM<NativeMessage> vm = getVM(client);
        if (vm == null) {
            return false;
        }
        if (forced) {
            vm.forceStop();
        } else {
            synchronized (this) {
                if (vms.get(client.getId()) == vm) {
                    vms.remove(client.getId());
                }
            }
            vm.stop();
        }
        return true;
    }

    public boolean control(DummyClientInfo client, String command, String actionParam) {
        DummyVM<NativeMessage> vm = getVM(client);
        return vm != null && vm.control(command, actionParam);
    }

    /**
     * Hands a message of the client to its running VM, on the caller's thread.
     */
    public boolean post(DummyClientInfo client, NativeMessage message) {
        DummyVM<NativeMessage> vm = getVM(client);
        if (vm == null || !vm.isRunning()) {
            return false;
        }
        vm.handleMessage(message);
        return true;
    }

    /**
     * Stops every VM and the executors; clients can no longer connect.
     */
    public void destroy() {
        DummyVM<NativeMessage>[] running;
        synchronized (this) {
            if (destroyed) {
                return;
            }
            destroyed = true;
            running = vms.values().toArray(newArray(vms.size()));
            vms.clear();
            clients.clear();
        }
        for (DummyVM<NativeMessage> vm : running) {
            vm.stop();
        }
        executors.shutdownGracefully();
    }

    private synchronized DummyVM<NativeMessage> getVM(DummyClientInfo client) {
        return client == null ? null : vms.get(client.getId());
    }

    @SuppressWarnings("unchecked")
    private static DummyVM<NativeMessage>[] newArray(int size) {
        return (DummyVM<NativeMessage>[]) new DummyVM[size];
    }
}
