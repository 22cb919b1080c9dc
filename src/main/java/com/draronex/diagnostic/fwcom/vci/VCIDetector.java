/*
 * Probes for VCI channels on the port types set in the watchingPorts bitmask and keeps the list of
 * found channels, with at most one channel per channel type. Each periodic pass runs in
 * handleMessage on the ScheduleMachine handler: it calls the subclass doXxxDetect hooks and hands
 * every result to processDetectResult, which adds or drops channels and fires attach or detach
 * events to listeners. Passes are posted through postDetectWork by start, resume and the Bluetooth
 * ACL-connected broadcast, and Bluetooth misses repost with a backoff. One-shot detect methods
 * share the ttyDetectRequested flag, which makes the periodic pass skip its BT and BLE probes.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ScheduleMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <pre>
 * [功能说明]
 *  VCIDetector是专用于VCI探测的状态机类
 *  要接收VCI接入或移除的事件，请注册IVCIDetectorEventListener接口
 * </pre>
 */
public abstract class VCIDetector extends ScheduleMachine {

    private static final String TAG = "VCIDetector";
    /**
     * Multiplier for the 5000 ms base delay used when a pass reposts itself.
     */
    private static final int INTERVAL_CYCLE = 1; // 循环间隔*5s

    /**
     * handleMessage increments a counter on each pass and probes tty only once it has reached this
     * value: counter 0 to 5 over five passes, the sixth pass probes and resets to 0, so tty runs
     * every sixth pass.
     */
    private static final int TTY_DETECT_CYCLES = 5; // tty循环5次
    /**
     * After this many consecutive passes without a Bluetooth VCI, the repost delay grows from 5 s
     * to 20 s.
     */
    private static final int CONTINUE_DETECT_TIMES_WHEN_VCI_NOT_FOUND = 3;
    /**
     * Static, so handleMessage passes of every detector instance run one at a time.
     */
    private static final Object lockObj = new Object();

    private Context context;
    /**
     * Bitmask of CHANNEL_TYPE_* values; each isXxxSupport method tests one bit, e.g. TTY|BT = 0x3
     * makes isTtySupport and isBTSupport true.
     */
    private int watchingPorts;
    // 各串口参数
    private Map<Integer, String> portParams;
    private AtomicBoolean paused;
    private List<IVCIDetectorEventListener> listeners;
    private Object listenerSyncroot;
    private List<VCIChannelImpl> availableChannels;
    private Object availableChannelSyncroot;
    /**
     * getAvailableChannels clears and refills this same list on every call, so a list returned
     * earlier changes contents when it is called again.
     */
    private List<VCIChannelImpl> availableChannelsCopy;
    /**
     * True while a handleMessage pass runs; startDetectImmediately and waitForDetectingComplete
     * spin on it.
     */
    private AtomicBoolean detecting;
    private AtomicInteger ttyDetectCycles;
    private AtomicBoolean ttyDetectCompleted;
    /**
     * Set while a one-shot detect call runs; the periodic pass skips BT and BLE probes while it is
     * set, and detectUsb, detectSocketEX and detectVDISocket return null instead of probing.
     */
    private AtomicBoolean ttyDetectRequested;
    private Timer mTimer;

    // 探测蓝牙vci，蓝牙连接后触发探测
    private InternalBroadcastReceiver broadcastReceiver;

    // 连续没有找到vci的探测次数
    private AtomicInteger detectTimesWhenVCINotFound;

    /**
     * Both callbacks receive the detector's own channel list, not a copy, and run while the
     * listener lock is held.
     */
    public interface IVCIDetectorEventListener {
        void onVCIAttached(int portType, List<VCIChannelImpl> channels);

        void onVCIDetached(int portType, List<VCIChannelImpl> channels);
    }

    protected VCIDetector(Context context, int watchingPorts) {
        super("VCIDetector");

        this.context = context;
        this.watchingPorts = watchingPorts;

        portParams = new HashMap<Integer, String>();

        paused = new AtomicBoolean(false);

        listeners = new ArrayList<IVCIDetectorEventListener>();
        listenerSyncroot = new Object();

        availableChannels = new ArrayList<VCIChannelImpl>();
        availableChannelSyncroot = new Object();

        availableChannelsCopy = new ArrayList<VCIChannelImpl>();
        detecting = new AtomicBoolean(false);

        ttyDetectCycles = new AtomicInteger(0);
        ttyDetectCompleted = new AtomicBoolean(false);
        ttyDetectRequested = new AtomicBoolean(false);

        detectTimesWhenVCINotFound = new AtomicInteger(0);
    }

    protected void addSupportPort(int port) {
        // The OR only adds bits; nothing in this class clears a watched port.
        this.watchingPorts |= port;
    }

    public Context getContext() {
        return context;
    }

    public boolean isTtySupport() {
        return (watchingPorts & IVCIChannel.CHANNEL_TYPE_TTY) == IVCIChannel.CHANNEL_TYPE_TTY;
    }

    public boolean isBTSupport() {
        return (watchingPorts & IVCIChannel.CHANNEL_TYPE_BT) == IVCIChannel.CHANNEL_TYPE_BT;
    }

    public boolean isBLESupport() {
        return (watchingPorts & IVCIChannel.CHANNEL_TYPE_BLE) == IVCIChannel.CHANNEL_TYPE_BLE;
    }

    public boolean isUSBSupport() {
        return (watchingPorts & IVCIChannel.CHANNEL_TYPE_USB) == IVCIChannel.CHANNEL_TYPE_USB;
    }

    public boolean isSockSupport() {
        return (watchingPorts & IVCIChannel.CHANNEL_TYPE_SOCKET) == IVCIChannel.CHANNEL_TYPE_SOCKET;
    }

    public boolean isVDISockSupport() {
        return (watchingPorts & IVCIChannel.CHANNEL_TYPE_VDISOCK) == IVCIChannel.CHANNEL_TYPE_VDISOCK;
    }

    public synchronized void setPortParameter(int channelType, String param) {
        portParams.put(channelType, param);
    }

    public synchronized String getPortParameter(int channelType) {
        // Returns null for a channel type with no stored parameter, and the detect methods pass
        // that null on to the subclass hooks.
        return portParams.containsKey(channelType) ? portParams.get(channelType)
                : null;
    }

    public List<VCIChannelImpl> getAvailableChannels() {
        synchronized (availableChannelSyncroot) {
            // Only channels still opened are copied, so a tracked channel that has closed but not
            // yet been removed is left out.
            availableChannelsCopy.clear();

            if (availableChannels.size() > 0)
                for (VCIChannelImpl availableChannel : availableChannels)
                    if (availableChannel.isOpened())
                        availableChannelsCopy.add(availableChannel);
        }

        return availableChannelsCopy;
    }

    public void addEventListener(IVCIDetectorEventListener eventListener) {
        synchronized (listenerSyncroot) {
            if (!listeners.contains(eventListener))
                listeners.add(eventListener);
        }
    }

    public void removeEventListener(IVCIDetectorEventListener eventListener) {
        synchronized (listenerSyncroot) {
            if (listeners.contains(eventListener))
                listeners.remove(eventListener);
        }
    }

    private void triggerVCIAttachedEvent(int portType) {
        synchronized (listenerSyncroot) {
            for (IVCIDetectorEventListener listener : listeners) {
                try {
                    // Reached from processDetectResult while availableChannelSyncroot is also
                    // held, so a listener sees the list in its updated state.
                    listener.onVCIAttached(portType, availableChannels);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void triggerVCIDetachedEvent(int portType) {
        synchronized (listenerSyncroot) {
            for (IVCIDetectorEventListener listener : listeners) {
                try {
                    listener.onVCIDetached(portType, availableChannels);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    protected abstract VCIChannelImpl doTtyDetect(String param);

    public VCIChannelImpl detectTty() {
        // Locks on the class object rather than the instance, so tty one-shot probes are
        // serialized across all detectors.
        synchronized (VCIDetector.class) {
            VCIChannelImpl result = null;

            // If another request already holds the flag, this call still probes but leaves the
            // flag for that request to clear.
            boolean requested = ttyDetectRequested.compareAndSet(false, true);

            result = doTtyDetect(portParams.get(IVCIChannel.CHANNEL_TYPE_TTY));
            if (requested)
                ttyDetectRequested.set(false);

            // 触发事件
            processDetectResult(result, IVCIChannel.CHANNEL_TYPE_TTY);

            return result;
        }
    }

    public VCIChannelImpl detectUsb() {
        // Unlike detectTty, a concurrent one-shot request makes this return null without probing.
        if (!ttyDetectRequested.compareAndSet(false, true))
            return null;

        VCIChannelImpl result = doUSBDetect(portParams.get(IVCIChannel.CHANNEL_TYPE_USB));
        ttyDetectRequested.set(false);

        // 触发事件
        processDetectResult(result, IVCIChannel.CHANNEL_TYPE_USB);

        return result;
    }

    public VCIChannelImpl detectSocketEX() {
        if (!ttyDetectRequested.compareAndSet(false, true))
            return null;

        VCIChannelImpl result = doSockDetectEx(portParams.get(IVCIChannel.CHANNEL_TYPE_SOCKET));
        ttyDetectRequested.set(false);

        // 触发事件
        processDetectResult(result, IVCIChannel.CHANNEL_TYPE_SOCKET);

        return result;
    }

    public VCIChannelImpl detectVDISocket() {
        if (!ttyDetectRequested.compareAndSet(false, true))
            return null;

        VCIChannelImpl result = doVDISockDetect(portParams.get(IVCIChannel.CHANNEL_TYPE_VDISOCK));
        ttyDetectRequested.set(false);

        // 触发事件
        processDetectResult(result, IVCIChannel.CHANNEL_TYPE_VDISOCK);

        return result;
    }

    protected abstract VCIChannelImpl doBTDetect(String mac);

    protected abstract VCIChannelImpl doUSBDetect(String mac);

    protected abstract VCIChannelImpl doSockDetectEx(String mac);

    protected abstract VCIChannelImpl doVDISockDetect(String mac);

    protected abstract VCIChannelImpl doBLEDetect(String mac);

    public synchronized VCIChannelImpl detectBt() {
        // Returns null without probing while stopped, paused or when BT is not watched; the method
        // lock serializes concurrent detectBt calls.
        if (!isRunning() || paused.get())
            return null;

        Log.d(TAG, "start detect bt once...");
        // Busy-waits until any running pass clears detecting, so this probe does not start while
        // that pass is still running.
        waitForDetectingComplete();

        VCIChannelImpl result = null;
        if (isBTSupport()) {
            Log.d(TAG, "do bt vci detect for once request...");
            result = doBTDetect(portParams.get(IVCIChannel.CHANNEL_TYPE_BT));
            processDetectResult(result, IVCIChannel.CHANNEL_TYPE_BT);
        }

        return result;
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        // Resetting the counter to 0 means the first tty probe happens on the sixth pass after
        // start.
        ttyDetectCycles.set(0);
        paused.set(false);
        // 连续没有找到vci的探测次数初始化
        detectTimesWhenVCINotFound.set(0);

        if (isBTSupport()) {
            broadcastReceiver = new InternalBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            // The receiver is registered only when BT is watched; onStop unregisters it under the
            // same condition.
            context.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each tracked channel is closed, which fires its own closed event, and the list is then
        // emptied without detach events.
        synchronized (availableChannelSyncroot) {
            for (VCIChannelImpl channel : availableChannels)
                if (channel != null)
                    channel.close();

            availableChannels.clear();
        }

        if (isBTSupport() && broadcastReceiver != null)
            context.unregisterReceiver(broadcastReceiver);
    }

    public void startDetectImmediately() {
        if (detecting.get()) // 如果正在探测,那么直接返回
            return;

        if (!isRunning() || paused.get() || !postDetectWork(0))
            return;
        while (!detecting.get()) ;// 直到探测开始

        Log.d(TAG, "end startDetectImmediately");
    }

    public void startDetect() {
        if (!isRunning() || paused.get())
            return;

        // The default start waits 5 s before the first pass.
        startDetect(5000);
    }

    public void startDetect(int delay) {
        if (delay < 0)
            delay = 0;

        // 连续请求开始探测,如果前次探测还未完成,且delay为0,那么直接返回
        if (delay == 0 && detecting.get())
            return;

        if (!isRunning() || paused.get())
            return;

        postDetectWork(delay);
    }

    @Override
    protected void handleMessage(Message msg) {
        // The whole pass runs under the static lock, so detectBt and the one-shot methods can run
        // alongside it but other passes cannot.
        synchronized (lockObj) {
            detecting.set(true);
            boolean findBtVci = false;

            // When stopped or paused, a pending one-shot flag is cleared and marked complete, so
            // it cannot keep blocking BT and BLE probes in later passes.
            if (!isRunning() || paused.get()) {
                if (ttyDetectRequested.get()) {
                    ttyDetectRequested.set(false);
                    ttyDetectCompleted.set(true);
                }
            }

            if (isRunning() && !paused.get() && isTtySupport()) {
                if (ttyDetectCycles.get() >= TTY_DETECT_CYCLES) {
                    Log.d(TAG, "do tty vci detect...");
                    ttyDetectCycles.set(0);
                    VCIChannelImpl result = doTtyDetect(portParams.get(IVCIChannel.CHANNEL_TYPE_TTY));
                    processDetectResult(result, IVCIChannel.CHANNEL_TYPE_TTY);
                    Log.d(TAG, "do tty vci detect end...");
                } else {
                    ttyDetectCycles.incrementAndGet();
                }
            }

            if (isRunning() && !paused.get() && isBTSupport()) {
                // A running one-shot request defers the BT probe to a later pass instead of
                // running both probes at once.
                if (!ttyDetectRequested.get()) {
                    Log.d(TAG, "do bt vci detect...");
                    VCIChannelImpl result = doBTDetect(portParams.get(IVCIChannel.CHANNEL_TYPE_BT));
                    processDetectResult(result, IVCIChannel.CHANNEL_TYPE_BT);
                    findBtVci = (result != null);
                    Log.d(TAG, "do bt vci detect end...");
                } else {
                    Log.d(TAG, "there is a tty detect request,bt detect delayed.");
                }
            }

            if (isRunning() && !paused.get() && isBLESupport()) {
                if (!ttyDetectRequested.get()) {
                    Log.d(TAG, "do ble vci detect...");
                    VCIChannelImpl result = doBLEDetect(portParams.get(IVCIChannel.CHANNEL_TYPE_BLE));
                    processDetectResult(result, IVCIChannel.CHANNEL_TYPE_BLE);
                    // With BLE also watched, the BLE result replaces the BT one in findBtVci
                    // before the backoff decision below.
                    findBtVci = (result != null);
                    Log.d(TAG, "do bt vci detect end...");
                } else {
                    Log.d(TAG, "there is a tty detect request,bt detect delayed.");
                }
            }

            if (isRunning() && !paused.get() && isVDISockSupport()) {
                VCIChannelImpl result = doVDISockDetect(portParams.get(IVCIChannel.CHANNEL_TYPE_VDISOCK));
                processDetectResult(result, IVCIChannel.CHANNEL_TYPE_VDISOCK);
            }

            // 以太网socket
            if (isRunning() && !paused.get() && isSockSupport()) {
                VCIChannelImpl result = doSockDetectEx(portParams.get(IVCIChannel.CHANNEL_TYPE_SOCKET));
                processDetectResult(result, IVCIChannel.CHANNEL_TYPE_SOCKET);
            }

            // 探测完成
            detecting.set(false);

            // 连续指定次数未找到vci,那么延迟探测
            if (isRunning() && !paused.get() && isBTSupport()) {
                if (findBtVci) {
                    Log.d(TAG, "bt vci available.");
                    detectTimesWhenVCINotFound.set(0);
                } else {
                    Log.d(TAG, "bt vci not available.");
                    detectTimesWhenVCINotFound.incrementAndGet();

                    // Example: misses 1 and 2 repost after 5000 ms; from the third consecutive
                    // miss on the counter stays at or above 3 and every repost waits 20000 ms
                    // until a hit resets it.
                    if (detectTimesWhenVCINotFound.get() < CONTINUE_DETECT_TIMES_WHEN_VCI_NOT_FOUND) {
                        Log.d(TAG, "continue detect.");
                        postDetectWork(INTERVAL_CYCLE * 5000);
                    } else {
                        Log.d(TAG, "no bt vci found after detect "
                                + CONTINUE_DETECT_TIMES_WHEN_VCI_NOT_FOUND
                                + " times,detection will continue after 20s.");
                        postDetectWork(INTERVAL_CYCLE * 5000 * 4);// 下次探测将在20s后进行
                    }
                }
            }
        }
    }

    // 处理探测结果
    private void processDetectResult(VCIChannelImpl channel, int port) {
        synchronized (availableChannelSyncroot) {
            // 移除已关闭的通道
            VCIChannelImpl lastChannel = findAvailableChannelInContains(port);
            if (lastChannel != null && !lastChannel.isOpened()) {
                Log.d(TAG,
                        "vci channel " + lastChannel.getName()
                                + " is closed,it will be removed.");
                availableChannels.remove(lastChannel);
                triggerVCIDetachedEvent(port);
            }

            // A found channel is added only when no channel of this type is tracked; while an open
            // one is tracked, a different object for the same type is ignored.
            if (channel != null) {
                VCIChannelImpl localChannel = findAvailableChannelInContains(port);

                if (localChannel == null) {
                    Log.d(TAG, "vci channel " + channel.getName()
                            + " is prepared,it will be added.");
                    availableChannels.add(channel);
                    triggerVCIAttachedEvent(port);
                }
            } else {
                // A null result removes the tracked channel of this type even if it is still open,
                // without closing it, and fires a detach event.
                if (findAvailableChannelInContains(port) != null) {
                    Log.d(TAG, "vci channel is closed,it will be removed.");
                    removeAvailableChannelContainsInLockContext(port);
                    triggerVCIDetachedEvent(port);
                }
            }
        }
    }

    public void pause() {
        if (!isRunning())
            return;

        // Pausing removes no queued messages; queued passes still run, and each probe step checks
        // this flag and is skipped.
        paused.set(true);
    }

    public void resume() {
        if (!isRunning())
            return;

        paused.set(false);
        // Resume posts a pass after 1 s; resumeImmediately posts it with no delay.
        postDetectWork(1000);
    }

    public void resumeImmediately() {
        if (!isRunning())
            return;

        paused.set(false);
        postDetectWork(0);
    }

    /**
     * Spins on the calling thread until the current pass ends; returns at once if none is running.
     */
    public void waitForDetectingComplete() {
        while (detecting.get()) ;
    }

    public void closeChannel(VCIChannelImpl channel) {
        if (channel == null)
            return;

        // Closing fires the channel's closed event to its state listeners; the removal below fires
        // no detach event.
        if (channel.isOpened())
            channel.close();

        synchronized (availableChannelSyncroot) {
            availableChannels.remove(channel);
        }
    }

    protected boolean postDetectWork(int delay) {
        try {
            // Returns false when the schedule machine offers no handler, and callers such as
            // startDetectImmediately then give up.
            Handler handler = getScheduleHandlerIfAvailable();
            if (handler == null)
                return false;

            if (delay < 0)
                delay = 0;

            // handleMessage ignores the message fields, so every posted message runs one full
            // pass.
            return handler.sendEmptyMessageDelayed(1987, delay);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Callers must hold availableChannelSyncroot; returns the first tracked channel of the type,
     * or null.
     */
    private VCIChannelImpl findAvailableChannelInContains(int portType) {
        VCIChannelImpl channel = null;

        for (VCIChannelImpl availableChannel : availableChannels) {
            if (availableChannel.getChannelType() == portType) {
                channel = availableChannel;
                break;
            }
        }

        return channel;
    }

    /**
     * Removes the channel of this type only if it has closed, yet returns true whenever one was
     * tracked, even if it was kept.
     */
    private boolean removeUnavailableChannel(int portType) {
        VCIChannelImpl channel = null;
        for (VCIChannelImpl availableChannel : availableChannels)
            if (availableChannel.getChannelType() == portType) {
                channel = availableChannel;
                break;
            }

        if (channel != null && !channel.isOpened())
            availableChannels.remove(channel);

        return channel != null;
    }

    /**
     * Removes without closing; the name marks that the caller must already hold
     * availableChannelSyncroot.
     */
    private void removeAvailableChannelContainsInLockContext(int portType) {
        VCIChannelImpl channel = null;
        for (VCIChannelImpl availableChannel : availableChannels)
            if (availableChannel.getChannelType() == portType) {
                channel = availableChannel;
                break;
            }

        if (channel != null)
            availableChannels.remove(channel);
    }

    /**
     * Closes and removes under the channel lock; the result tells whether a channel of this type
     * was tracked.
     */
    private boolean closeChannelIfNecessary(int portType) {
        VCIChannelImpl channelNeedClose = null;

        synchronized (availableChannelSyncroot) {
            for (VCIChannelImpl availableChannel : availableChannels)
                if (availableChannel.getChannelType() == portType) {
                    channelNeedClose = availableChannel;
                    break;
                }

            if (channelNeedClose != null) {
                if (channelNeedClose.isOpened())
                    channelNeedClose.close();

                availableChannels.remove(channelNeedClose);
            }
        }

        return channelNeedClose != null;
    }

    /**
     * Ignored while stopped or paused; otherwise runs a pass at once.
     */
    protected void bluetoothAvailable() {
        if (!isRunning() || paused.get())
            return;

        Log.d(TAG, "system detect bt available,detect it if vci...");
        startDetectImmediately();
    }

    private void bluetoothDisconnect(String btMac) {
        if (!isRunning())
            return;

        Log.d(TAG, "system detect bt disconnect,detect it if vci...");
        // The tracked BT channel is closed and removed first, so the following pass can add a
        // newly found BT channel again.
        closeChannelIfNecessary(IVCIChannel.CHANNEL_TYPE_BT);
        startDetectImmediately();
    }

    /**
     * Sends detach events to all listeners without changing the channel list.
     */
    public void vciDetached(int port) {
        synchronized (listenerSyncroot) {
            for (IVCIDetectorEventListener listener : listeners) {
                try {
                    listener.onVCIDetached(port, availableChannels);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Only ACL_CONNECTED is in the filter registered in onStart; other actions fall through the
     * switch.
     */
    class InternalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    bluetoothAvailable();
                    break;
            }
        }
    }
}
