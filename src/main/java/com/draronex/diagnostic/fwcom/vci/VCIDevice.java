package com.draronex.diagnostic.fwcom.vci;

/**
 * <pre>
 * [功能说明]
 *  VCI设备基类：保存设备状态，定义通道关闭原因
 * </pre>
 */
public abstract class VCIDevice {

    public enum VCIDeviceState {
        Closed,
        Opening,
        Opened,
        Closing
    }

    /**
     * Why a channel closed: by a close() call (isManual), by an error (error, an IOException when
     * the link was lost), or because the device moved to another channel (isSwitchChannel).
     */
    public static class ChannelCloseReason {
        public boolean isManual;
        public Exception error;
        public boolean isSwitchChannel;
    }

    private volatile VCIDeviceState state = VCIDeviceState.Closed;

    public VCIDeviceState getState() {
        return state;
    }

    protected void setState(VCIDeviceState value) {
        this.state = value;
    }
}
