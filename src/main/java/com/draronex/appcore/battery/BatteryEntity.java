/*
 * Holds one battery reading, a charge percentage and a charging code. It keeps the last reading
 * saved through saveBatteryState in a static field, which getInstance returns, or null before any
 * save.
 */
package com.draronex.appcore.battery;

import androidx.annotation.IntDef;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BatteryEntity implements Serializable {
    private int status;//充电状态
    private int measure;//电量:百分比，没有小数点
    /**
     * Shared by all instances and overwritten by each saveBatteryState call; the receiver's
     * fallback path also changes this saved object in place.
     */
    private static BatteryEntity mBattery;

    public void  saveBatteryState(){
        mBattery = this;
    }
    public static BatteryEntity getInstance() {
        return mBattery;
    }

    public void setMeasure(int measure) {
        this.measure = measure;
    }

    public void setStatus(@BatteryState int status) {
        this.status = status;
    }

    public int getMeasure() {
        return measure;
    }

    public int getStatus() {
        return status;
    }

    /**
     * 充电状态
     */
    @IntDef({Battery.CHARGEING, Battery.UNCHARGE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BatteryState {

    }

    /**
     * Two readings are equal when both the percentage and the charging code match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BatteryEntity)) {
            return false;
        }
        BatteryEntity entity = (BatteryEntity) o;
        return
                entity.getMeasure() == getMeasure() &&
                        entity.getStatus() == status
                ;

    }

    @Override
    public String toString() {
        return "BatteryEntity{" +
                "status=" + status +
                ", measure=" + measure +
                '}';
    }
}
