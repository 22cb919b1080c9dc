package com.draronex.diagnostic.davm;

import android.util.Log;

/**
 * Main loop of a VM for a SchemaV2 package. This build has no engine for SchemaV2 packages (the
 * installer accepts them but installs none), so the run ends at once and the VM stops; the run
 * parameters are not used.
 */
public class VMv2MainRunnable<MessageType extends IMessage> extends VMMainRunnable<MessageType> {
    private static final String TAG = "VMv2MainRunnable";

    public VMv2MainRunnable(VM<MessageType> vm, String[] runParameters) {
        super(vm);
    }

    @Override
    public void run() {
        Log.w(TAG, "no engine for SchemaV2 package " + getVM().getPackageInfo().getApplicationId());
        getVM().stop();
    }
}
