package com.draronex.diagnostic.fwcom.vci;

/**
 * <pre>
 * [功能说明]
 *  vci通道状态监听器，通道打开或关闭时触发
 * </pre>
 */
public interface IVCIChannelStateListener {

    void onVCIChannelOpened(VCIChannelImpl channel);

    /**
     * @param reason never null when the channel itself reports the close
     */
    void onVCIChannelClosed(VCIChannelImpl channel, VCIDevice.ChannelCloseReason reason);
}
