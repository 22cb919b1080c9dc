/*
 * Charging-state codes used as the allowed values of BatteryEntity.BatteryState.
 */
package com.draronex.appcore.battery;

public final class Battery {

    static final int UNCHARGE = 0;//未充电
    static final int CHARGEING = 1;//充电中
}
