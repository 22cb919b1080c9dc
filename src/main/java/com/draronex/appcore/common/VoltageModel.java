package com.draronex.appcore.common;

/**
 * Voltages read from the VCI.
 */
public class VoltageModel {

    /**
     * The voltage of each pin of the diagnosis connector and of the vehicle battery (null when
     * it could not be read), as the VCI reports them.
     */
    public static class Voltage {
        private short[] pinVoltage;
        private Short vehicleVoltage;

        public short[] getPinVoltage() {
            return pinVoltage;
        }

        public void setPinVoltage(short[] pinVoltage) {
            this.pinVoltage = pinVoltage;
        }

        public Short getVehicleVoltage() {
            return vehicleVoltage;
        }

        public void setVehicleVoltage(Short vehicleVoltage) {
            this.vehicleVoltage = vehicleVoltage;
        }
    }
}
