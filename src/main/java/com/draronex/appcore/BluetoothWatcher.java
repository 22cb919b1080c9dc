/*
 * Builds a new broadcast receiver on each start and registers it on the constructor's context for
 * the adapter's state-change broadcast. Each broadcast's state then goes straight to the listener.
 * Stop unregisters the receiver and drops it, and start makes a fresh one.
 */
package com.draronex.appcore;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draronex.diagnostic.fwcom.MachineBase;

/**
 * Passes the Bluetooth adapter's state changes (BluetoothAdapter.STATE_*) to its listener while
 * it runs.
 */
public class BluetoothWatcher extends MachineBase {
    private Context context;
    private IBluetoothStateListener listener;
    private BroadcastReceiver receiver;

    public BluetoothWatcher(Context context, IBluetoothStateListener listener) {
        super("BluetoothWatcher");
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onStart() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the state extra reaches the listener as
                // BluetoothAdapter.ERROR.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (listener != null) {
                    listener.onBluetoothStateChanged(state);
                }
            }
        };
        // With no handler given, Android delivers onReceive on the main thread.
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onStop() {
        if (receiver != null) {
            // Clearing the field after unregistering makes a second stop do nothing; unregistering
            // the same receiver twice would throw IllegalArgumentException.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * 蓝牙状态监听
     */
    public interface IBluetoothStateListener {
        void onBluetoothStateChanged(int state);
    }
}
