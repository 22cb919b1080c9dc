package com.draronex.diagnostic.davm;

/**
 * The main loop of a VM, run on the VM's executors when it starts.
 */
public abstract class VMMainRunnable<MessageType extends IMessage> implements Runnable {
    private final VM<MessageType> vm;

    protected VMMainRunnable(VM<MessageType> vm) {
        this.vm = vm;
    }

    protected VM<MessageType> getVM() {
        return vm;
    }
}
