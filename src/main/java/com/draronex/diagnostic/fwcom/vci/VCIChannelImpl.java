/*
 * Gives VCI channels a shared open/close lifecycle: an atomic opened flag guards open() and
 * close(), which call the subclass hooks onOpen and onClose and then tell the registered state
 * listeners. Listeners sit in a list guarded by a private lock and are copied before each
 * notification, so callbacks run without the lock held. Subclasses supply opening, closing, select
 * and the data methods, and may set the channel type and name through the protected setters.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <pre>
 * [功能说明]
 *  vci通道属性和方法基础实现
 * </pre>
 */
public abstract class VCIChannelImpl implements IVCIChannel {

    /**
     * Holds one CHANNEL_TYPE_* value; it stays CHANNEL_TYPE_UNKNOWN until a subclass calls
     * setChannelType, and the detector matches channels by this value.
     */
    private int type;
    private String name;
    private Date establishTime;
    /**
     * The opened flag; because open() uses compareAndSet on it, only one of several racing callers
     * runs onOpen.
     */
    private AtomicBoolean state;
    private Context context;

    private List<IVCIChannelStateListener> stateListeners;
    /**
     * Lock used only for stateListeners, kept apart from the state flag so that adding or removing
     * a listener never waits on an open or close in progress.
     */
    private Object stateListenerSyncroot;

    protected VCIChannelImpl(Context context) {
        state = new AtomicBoolean(false);
        type = CHANNEL_TYPE_UNKNOWN;

        this.context = context;

        stateListeners = new ArrayList<IVCIChannelStateListener>();
        stateListenerSyncroot = new Object();
    }

    protected VCIChannelImpl(Context context, String name) {
        this(context);
        this.name = name;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 设置通道状态
     *
     * @param value 状态值：true或false
     */
    protected void setState(boolean value) {
        // Changes the flag without calling onOpen or onClose or notifying listeners; isOpened and
        // isAvailable report the new value, and close() only does work while it is true.
        this.state.set(value);
    }

    /**
     * 设置通道类型
     *
     * @param value 类型值
     */
    protected void setChannelType(int value) {
        this.type = value;
    }

    /**
     * 开启通道的抽象方法
     *
     * @throws Exception 可能发生的异常
     */
    protected abstract void onOpen() throws Exception;

    /**
     * 关闭通道的抽象方法
     */
    protected abstract void onClose();

    /**
     * 触发通道开启事件
     */
    protected void postChannelOpened() {
        // Listeners are snapshotted under the lock and called outside it, so an opened callback can
        // add or remove listeners without touching the list being iterated.
        List<IVCIChannelStateListener> lstListeners = new ArrayList<IVCIChannelStateListener>();
        synchronized (stateListenerSyncroot) {
            lstListeners.addAll(stateListeners);
        }
        for (IVCIChannelStateListener stateListener : lstListeners)
            if (stateListener != null) {
                try {
                    stateListener.onVCIChannelOpened(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * 触发通道关闭事件
     *
     * @param isManual true：手动关闭，false为其他原因被动关闭
     * @param e        异常信息
     */
    protected void postChannelClosed(boolean isManual, Exception e) {
        // Same snapshot-then-notify pattern as postChannelOpened, so a listener may unregister
        // itself from inside onVCIChannelClosed.
        List<IVCIChannelStateListener> lstListeners = new ArrayList<IVCIChannelStateListener>();
        synchronized (stateListenerSyncroot) {
            lstListeners.addAll(stateListeners);
        }
        for (IVCIChannelStateListener stateListener : lstListeners)
            if (stateListener != null)
                try {
                    // Each listener gets its own reason object, so one listener changing its
                    // fields does not affect the next; isSwitchChannel is always false on this
                    // path.
                    VCIDevice.ChannelCloseReason reason = new VCIDevice.ChannelCloseReason();

                    reason.isManual = isManual;
                    reason.error = e;
                    reason.isSwitchChannel = false;

                    stateListener.onVCIChannelClosed(this, reason);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

        lstListeners.clear();
    }

    /**
     * 获取通道类型
     *
     * @return int值
     */
    @Override
    public int getChannelType() {
        return type;
    }

    /**
     * 通道是否可用
     *
     * @return
     */
    @Override
    public boolean isAvailable() {
        // Available means only that the flag is set; no further check of the link is made.
        return isOpened();
    }

    /**
     * 通道创建时间
     *
     * @return Date值
     */
    @Override
    public Date getEstablishTime() {
        return establishTime;
    }

    /**
     * 添加通道连接状态监听器
     *
     * @param stateEventListener IVCIChannelStateListener对象
     */
    @Override
    public void addStateListener(IVCIChannelStateListener stateEventListener) {
        synchronized (stateListenerSyncroot) {
            // Duplicate registrations are ignored, so each listener is called at most once per
            // event; a null entry is stored but skipped when events fire.
            if (!stateListeners.contains(stateEventListener))
                stateListeners.add(stateEventListener);
        }
    }

    /**
     * 移除通道连接状态监听器
     *
     * @param stateEventListener IVCIChannelStateListener对象
     */
    @Override
    public void removeStateListener(IVCIChannelStateListener stateEventListener) {
        synchronized (stateListenerSyncroot) {
            if (stateListeners.contains(stateEventListener))
                stateListeners.remove(stateEventListener);
        }
    }

    /**
     * 开启通道
     *
     * @return boolean值，true成功，false失败
     */
    @Override
    public boolean open() {
        // A second open() on an opened channel returns true at once, without calling onOpen again
        // or firing another opened event.
        if (!state.compareAndSet(false, true))
            return true;

        boolean ret = true;
        try {
            onOpen();
            // The time is recorded only after onOpen succeeded, so a failed open keeps whatever
            // value an earlier successful open left.
            this.establishTime = new Date();
            postChannelOpened();
        } catch (Exception e) {
            // Rolling the flag back lets a later open() retry; the exception is swallowed and
            // listeners receive no event for a failed open.
            state.set(false);
            ret = false;
        }

        return ret;
    }

    /**
     * 关闭通道
     */
    @Override
    public void close() {
        // The flag is cleared before onClose, so isOpened already reports false during teardown
        // and a repeated close() does nothing; any exception from onClose is swallowed, and
        // listeners still receive a manual close reason with no error.
        if (state.get()) {
            state.set(false);

            try {
                onClose();
            } catch (Exception e) {
            } finally {
                // 关闭时触发事件
                postChannelClosed(true, null);
            }
        }
    }

    /**
     * 获取通道状态
     *
     * @return boolean值，true正常，false异常
     */
    @Override
    public boolean isOpened() {
        return state.get();
    }

    /**
     * 获取通道名称
     *
     * @return 名称
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * 设置通道名称
     *
     * @param value 名称
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * 通道选择
     */
    @Override
    public abstract void select();
}
