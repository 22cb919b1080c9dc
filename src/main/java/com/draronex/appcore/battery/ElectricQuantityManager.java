/*
 * Registers an ElectricQuantityReceiver for battery-change broadcasts when the schedule machine
 * starts, and unregisters it on stop. Listener add and remove calls are passed through to that
 * receiver. The receiver is created with the manager, so listeners attach to it whether or not the
 * manager is running.
 */
package com.draronex.appcore.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.ScheduleMachine;

/**
 * 获取手机电量管理类
 */
public class ElectricQuantityManager extends ScheduleMachine {

    private Context mContext;
    private ElectricQuantityReceiver quantityReceiver = new ElectricQuantityReceiver();
    private ApplicationContext applicationContext;

    public ElectricQuantityManager(ApplicationContext applicationContext){

        this.applicationContext = applicationContext;
        this.mContext = applicationContext.getContext();
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Battery-change broadcasts are sticky, so the receiver gets the current state right after
        // registering.
        mContext.registerReceiver(quantityReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (quantityReceiver!=null){
            // Stopping drops every listener, so after a restart callers must add their listeners
            // again.
            quantityReceiver.clearElectricQuantityListener();
            mContext.unregisterReceiver(quantityReceiver);
        }
    }

    /**
     * 功能描述:获取电量广播
     **/
    public ElectricQuantityReceiver getQuantityReceiver() {
        return quantityReceiver;
    }

    public void addEventListener(IElectricQuantityListener electricQuantityListener) {
        if (quantityReceiver==null)return;
        quantityReceiver.addElectricQuantityListener(electricQuantityListener);
    }

    public void removeEventListener(IElectricQuantityListener electricQuantityListener) {
        if (quantityReceiver==null)return;
        quantityReceiver.removeElectricQuantityListener(electricQuantityListener);
    }

    @Override
    protected void handleMessage(Message msg) {

    }
}
