package com.draronex.appcore.diagnosis;

/**
 * VCI services the processors ask of the runner.
 */
public interface IDiagnosisExtraService {
    /**
     * Switches the VCI channel: true to the wired (tty/USB) channel, false to Bluetooth. True
     * when the switch succeeded.
     */
    boolean switchVCI(boolean isToUsb);

    /**
     * Connects the VCI if it is not connected. True when connected.
     */
    boolean vciConnect();
}
