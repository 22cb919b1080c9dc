package com.draronex.diagnostic.fwcom.vci;

import java.util.Date;

/**
 * <pre>
 * [功能说明]
 *  vci通道属性和方法定义
 *  DiagnosticDevice.getVCIChannel()返回IVCIChannel类型
 * </pre>
 */
public interface IVCIChannel {

    /**
     * 无类型
     */
    int CHANNEL_TYPE_NONE = 0x0;
    /**
     * 串口
     */
    int CHANNEL_TYPE_TTY = 0x1;
    /**
     * 蓝牙
     */
    int CHANNEL_TYPE_BT = 0x2;
    /**
     * ble蓝牙
     */
    int CHANNEL_TYPE_BLE = 0x4;
    /**
     * USB串口
     */
    int CHANNEL_TYPE_USB = 0x8;
    /**
     * 虚拟socket
     */
    int CHANNEL_TYPE_VDISOCK = 0x10;
    /**
     * 以太网socket
     */
    int CHANNEL_TYPE_SOCKET = 0x20;
    /**
     * 未知
     */
    int CHANNEL_TYPE_UNKNOWN = 0x40;

    /**
     * 获取通道类型
     *
     * @return int值
     */
    int getChannelType();

    /**
     * 通道是否可用
     *
     * @return
     */
    boolean isAvailable();

    /**
     * 通道连接时间
     *
     * @return Date值
     */
    Date getEstablishTime();

    /**
     * 添加通道连接状态监听器
     * 通道打开或通道关闭时触发
     *
     * @param stateEventListener IVCIChannelStateListener对象
     */
    void addStateListener(IVCIChannelStateListener stateEventListener);

    /**
     * 删除通道连接状态监听器
     *
     * @param stateEventListener IVCIChannelStateListener对象
     */
    void removeStateListener(IVCIChannelStateListener stateEventListener);

    /**
     * 打开通道
     * <pre>
     *  设置IVCIChannel之后，用户必须先调用此方法打开通道。
     *  如果处于打开状态，那么会触发onVCIChannelOpened事件。
     * </pre>
     *
     * @return
     */
    boolean open();

    /**
     * 关闭已打开的通道
     * <pre>
     *  在未使用通道资源时，执行此方法释放手机资源。
     *  如果处于关闭状态，那么会触发onVCIChannelClosed事件。
     * </pre>
     */
    void close();

    /**
     * 获取通道打开状态
     *
     * @return
     */
    boolean isOpened();

    /**
     * 选择通道
     */
    void select();

    /**
     * 通过通道写入数据
     *
     * @param data
     * @param offset
     * @param count
     * @return
     */
    int write(byte[] data, int offset, int count);

    /**
     * 获取通道名称
     *
     * @return
     */
    String getName();

    /**
     * 通道初始化，如不需要实现可直接返回true
     *
     * @return boolean值
     */
    boolean initializeVCI();

    /**
     * 从通道读取数据
     *
     * @param buff 返回的数据
     * @return 读取的字节数
     */
    int read(byte[] buff);
}
