/*
 * Callback through which ElectricQuantityReceiver passes each changed battery reading.
 */
package com.draronex.appcore.battery;

public interface IElectricQuantityListener {
    void onCallBackBattery(BatteryEntity battery);

}
