package com.draronex.diagnostic.davm.v1.dummy;

import com.draronex.diagnostic.davm.IMessage;

/**
 * The main loop of a dummy VM, run on the VM's executors when it starts.
 */
public abstract class DummyVMMainRunnable<MessageType extends IMessage> implements Runnable {
    private final DummyVM<MessageType> vm;

    protected DummyVMMainRunnable(DummyVM<MessageType> vm) {
        this.vm = vm;
    }

    protected DummyVM<MessageType> getVM() {
        return vm;
    }
}
