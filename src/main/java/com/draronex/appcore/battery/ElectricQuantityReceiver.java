/*
 * Turns battery-change broadcasts into BatteryEntity readings and passes each changed reading to
 * the registered listeners. The last percentage and charging code are cached in two fields, so
 * repeated broadcasts with the same values are not passed on. Adding a listener resets that cache,
 * so the next broadcast is delivered. If reading the broadcast throws, the percentage is taken
 * from the battery service instead.
 */
package com.draronex.appcore.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ElectricQuantityReceiver extends BroadcastReceiver {


    /**
     * Last delivered percentage and charging code; -1 marks that nothing has been delivered since
     * creation or since the last listener was added.
     */
    private int Electricity = -1;
    private int BatteryState = -1;
    private List<IElectricQuantityListener> listeners;


    public void addElectricQuantityListener(IElectricQuantityListener electricQuantityListener) {
        Electricity = -1;
        BatteryState = -1;
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // The same listener may be added more than once and is then called once per copy.
        listeners.add(electricQuantityListener);
    }

    /**
     * Removes every copy of the listener.
     */
    public void removeElectricQuantityListener(IElectricQuantityListener electricQuantityListener) {
        if (listeners != null) {
            listeners.removeAll(Collections.singleton(electricQuantityListener));
        }
    }

    public void clearElectricQuantityListener() {
        if (listeners != null && listeners.size() != 0) {
            listeners.clear();
            // The list is set to null only when it held entries; an empty list stays in place.
            listeners = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                // Percentage is an integer division: for example, level 45 of scale 50 gives 90. A
                // scale of 0 throws ArithmeticException and sends control to the fallback path
                // below.
                int electricity = level * 100 / scale;

                boolean isCharging;//是否在充电
                // Charging counts as true when the status is charging or full, or when the device
                // is plugged into USB, AC or wireless power.
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING//在充电
                        || status == BatteryManager.BATTERY_STATUS_FULL//充满电
                        || plugged == BatteryManager.BATTERY_PLUGGED_USB
                        || plugged == BatteryManager.BATTERY_PLUGGED_AC
                        || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

                // A broadcast is skipped only when both the percentage and the charging code match
                // the last delivered values.
                if (Electricity == electricity && BatteryState == checkCharging(isCharging)) {
                    return;
                }
                Electricity = electricity;
                BatteryState = checkCharging(isCharging);
                BatteryEntity battery = new BatteryEntity();
                battery.setMeasure(electricity);
                battery.setStatus(checkCharging(isCharging));
                battery.saveBatteryState();
                onCallBackBattery(battery);
            }
        } catch (Exception e) {
            // The fallback reuses the last saved reading object, when one exists, and changes it
            // in place. It reads capacity from the battery service where available and uses 0
            // otherwise, and it always reports not charging.
            BatteryManager mBatteryManager = (BatteryManager)
                    context.getSystemService(Context.BATTERY_SERVICE);

            BatteryEntity battery = BatteryEntity.getInstance();
            if (battery == null) battery = new BatteryEntity();
            int currentBattery;
            int chargeCounter = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    currentBattery = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                } catch (Exception ex) {
                    currentBattery = chargeCounter;
                }
            } else {
                currentBattery = chargeCounter;
            }

            //功能描述: 如果电量没有变化的话，就不刷新界面
            if (Electricity == currentBattery) return;

            Electricity = currentBattery;
            battery.setMeasure(currentBattery);
            battery.setStatus(checkCharging(false));//未充电

            onCallBackBattery(battery);
        }

    }

    private void onCallBackBattery(BatteryEntity battery) {
        // Null entries in the list are skipped rather than called.
        if (listeners != null && listeners.size() != 0) {
            for (IElectricQuantityListener listener : listeners) {
                if (listener == null) continue;
                listener.onCallBackBattery(battery);
            }

        }
    }

    /**
     * 判断是否在充电，转换成自己的充电状态
     */
    @BatteryEntity.BatteryState
    private int checkCharging(boolean isCharging) {
        if (isCharging) {
            return Battery.CHARGEING;//在充电中
        }
        return Battery.UNCHARGE;//没有充电
    }
}
