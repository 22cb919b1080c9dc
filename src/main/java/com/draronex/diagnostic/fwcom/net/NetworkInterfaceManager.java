/*
 * Samples device-wide received byte counts from TrafficStats on two independent java.util.Timer
 * tasks. One task turns the per-period delta into a bytes-per-second string and passes it to the
 * speed listener only when the string changes. The other compares the raw per-period delta with a
 * threshold and reports a weak or strong signal. Both timers read delayTime as the first delay and
 * recycleTime as the period when they start, and their callbacks run on the timer's background
 * thread. Fluent setters configure listeners and thresholds before the start calls, and each stop
 * call cancels its timer and drops its listener; separate methods report byte totals for the uid
 * resolved in the constructor.
 */
package com.draronex.diagnostic.fwcom.net;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.FormatUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>业务描述:<b>获取网络接口状况信息,如网络速度等</b></p>
 */

public class NetworkInterfaceManager implements INetworkSpeedListener {
    private int uid;
    /**
     * Initial delay in milliseconds before each timer's first run; recycleTime below is the period
     * between runs. Changes take effect only for timers started afterwards.
     */
    private long delayTime = 100;
    private long recycleTime = 1500;
    /**
     * Threshold in bytes per period for the strength timer: a delta at or below it counts as weak.
     */
    private long critical = 100;
    private boolean isStartCritical = false;
    /**
     * Baseline for getNetSpeed; zero means no sample yet, so the next call returns a delta of
     * zero.
     */
    private long preRxBytes = 0;
    private boolean isAutoTransfUnit = false;
    /**
     * Last speed string sent to the listener, used by isNextSend to drop repeats.
     */
    private String tempNetwork;
    private Timer mTimer;
    private NetworkSpeedListener listener;
    private Timer mTimer1;
    private INetworkStrengthListener iStrengthListener;
    /**
     * 不支持
     */
    private static final int UNSUPPORTED = -1;
    /**
     * Binary multiples, so one KB here is 1024 bytes.
     */
    private static final double KB = 1024d;
    private static final double MB = 1024 * 1024d;
    private static final double GB = 1024 * 1024 * 1024d;

    public NetworkInterfaceManager(Context context) {
        uid = DeviceCompat.getUid(context);
    }

    public interface NetworkSpeedListener {
        void calback(String speed);
    }
    public NetworkInterfaceManager setNetworkSpeedListener(NetworkSpeedListener listener) {
        this.listener = listener;
        return this;
    }

    public NetworkInterfaceManager setNetworkStrengthListener(INetworkStrengthListener listener) {
        this.iStrengthListener = listener;
        return this;
    }

    /**
     * Builder-style switch between onNetSpeedListenerStart and onNetSpeedListenerStop; starting
     * again while running has no effect because the start checks for an existing timer.
     */
    public NetworkInterfaceManager isStartMonitoring(boolean isStart) {
        if (isStart) {
            onNetSpeedListenerStart();
        } else {
            onNetSpeedListenerStop();
        }
        return this;
    }

    public NetworkInterfaceManager isStartSignalListion(boolean isStart) {
        if (isStart) {
            onStrengthListenerStart();
        } else {
            onStrengthListenerStop();
        }
        return this;
    }

    public NetworkInterfaceManager isAutoTransfUnit(boolean isNext) {
        isAutoTransfUnit = isNext;
        return this;
    }

    public NetworkInterfaceManager setCriticalValueStart(int critical) {
        isStartCritical = true;
        this.critical = critical;
        return this;
    }

    public NetworkInterfaceManager setDelayTime(long delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public NetworkInterfaceManager setRecycleTime(long recycleTime) {
        this.recycleTime = recycleTime;
        return this;
    }

    /**
     *获取总流量
     */
    public long getTrafficInfo() {
        long rcvTraffic = getRcvTraffic();
        long sndTraffic = getSndTraffic();
        // Returns -1 if either direction is unsupported, otherwise the sum of received and sent
        // bytes.
        if (rcvTraffic < 0 || sndTraffic == UNSUPPORTED) {
            return UNSUPPORTED;
        }
        return rcvTraffic + sndTraffic;
    }


    /**
     * 获取接受流量
     */
    public long getRcvTraffic() {
        long tempTraffic = TrafficStats.getUidRxBytes(uid);
        if (tempTraffic == UNSUPPORTED) {
            return UNSUPPORTED;
        }
        // When the per-uid proc file can be read, its first line replaces the TrafficStats value;
        // if opening or reading fails with an IOException, the TrafficStats count is kept.
        String path = "/proc/uid_stat/" + uid + "/tcp_rcv";
        try (RandomAccessFile rf = new RandomAccessFile(path, "r")) {
            String tempString = rf.readLine();
            tempTraffic = Long.parseLong(tempString);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempTraffic;
    }

    /**
     * 获取发送流量
     */
    public long getSndTraffic() {
        long tempTraffic = TrafficStats.getUidTxBytes(uid);
        if (tempTraffic == UNSUPPORTED) {
            return UNSUPPORTED;
        }
        // Same fallback as getRcvTraffic, except that any exception here, including a failed
        // number parse, keeps the TrafficStats value.
        String path = "/proc/uid_stat/" + uid + "/tcp_snd";
        try (RandomAccessFile rf = new RandomAccessFile(path, "r")) {
            String temp = rf.readLine();
            tempTraffic = Long.parseLong(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempTraffic;
    }

    /**
     * 获得网络接收字节数
     */
    public static long getNetworkRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    /**
     * 获得网络发送字节数
     */
    public static long getNetworkTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }


    /**
     * 获取网络速度
     */
    public double getNetSpeed() {
        long curRxBytes = getNetworkRxBytes();
        // Example: a previous 5000 and a current 8000 return 3000 and store 8000; on the first
        // call the delta is 0.
        if (preRxBytes == 0) preRxBytes = curRxBytes;
        long bytes = curRxBytes - preRxBytes;
        preRxBytes = curRxBytes;
        return bytes;
    }



    /**
     * 开始监听网速
     */
    @Override
    public void onNetSpeedListenerStart() {
        //定时查询网速
        if(mTimer == null) {
            mTimer = new Timer();
            // Resetting the baseline makes the first tick report 0.
            preRxBytes = 0;
            // Captured so the conversion to per second matches the period this timer was scheduled
            // with, even if setRecycleTime is called later.
            final long period = recycleTime;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (listener == null) return;
                    // Example: 3000 bytes over a 1500 ms period gives 2000 bytes per second.
                    double netSpeed = getNetSpeed() * 1000d / period;

                    String speed;
                    if (netSpeed == 0) {
                        speed = "0";
                    } else {
                        // With auto units off, the value is always shown in KB/s, so 2000 B/s
                        // becomes about 1.95 KB; with them on, the largest unit reached is used.
                        speed = isAutoTransfUnit ? bytes2kb(netSpeed, false) : bytes2kb(netSpeed, true);
                    }
                    //是否继续下一步操作
                    if (isNextSend(speed))
                        listener.calback(speed);
                }
            }, delayTime, recycleTime);
        }
    }

    private boolean isNextSend(String currentNetwork) {
        // TextUtils.equals treats two nulls as equal; the first non-null speed differs from the
        // initial null, so it is sent.
        boolean result = TextUtils.equals(tempNetwork, currentNetwork);
        if (!result) {
            tempNetwork = currentNetwork;
        }
        //网速一样，则取消后面操作
        return !result;
    }
    /**
     * Bytes转KB、MB
     */
    private String bytes2kb(double bytes, boolean sign) {
        DecimalFormat format = FormatUtils.getDecimalFormat("###.0");
        if (sign) {
            return format.format(bytes / KB) + "KB/s";
        } else if (bytes / GB >= 1) {
            return format.format(bytes / GB) + "GB/s";
        } else if (bytes / MB >= 1) {
            return format.format(bytes / MB) + "MB/s";
        } else if (bytes / KB >= 1) {
            return format.format(bytes / KB) + "KB/s";
        } else {
            // Below 1024 the raw double is appended unformatted.
            return bytes + "B/s";
        }
    }

    /**
     * 停止监听网速
     */
    @Override
    public void onNetSpeedListenerStop() {
        // Auto units and the listener are reset, so both must be set again before a restart;
        // tempNetwork is kept, so a first value equal to the last one sent before the stop is not
        // resent.
        isAutoTransfUnit = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (listener != null)
            listener = null;
    }


    /**
     * 实时信号强度
     */
    @Override
    public void onStrengthListenerStart() {
        //定时查询网速
        if(mTimer1 == null) {
            mTimer1 = new Timer();
            mTimer1.schedule(new TimerTask() {
                // Per-task baseline, separate from preRxBytes, so the two timers do not disturb
                // each other's deltas; zero on the first run gives a delta of 0.
                private long lastRxBytes = 0;

                @Override
                public void run() {
                    long curRxBytes = getNetworkRxBytes();
                    if (lastRxBytes == 0) lastRxBytes = curRxBytes;
                    // Raw bytes received in one period, not converted to per second.
                    double netSpeed = curRxBytes - lastRxBytes;
                    lastRxBytes = curRxBytes;
                    if (iStrengthListener != null) {
                        // Either branch reports weak when the delta is at most critical and strong
                        // otherwise; for example, with critical 100 a delta of 80 is weak and 250
                        // is strong.
                        if (isStartCritical && netSpeed <= critical) {
                            iStrengthListener.isWeakSignal();
                        } else {
                            if (netSpeed > critical) {
                                /**
                                 * 信号强
                                 */
                                iStrengthListener.isStrongSignal();
                            } else {
                                /**
                                 * 信号弱
                                 */
                                iStrengthListener.isWeakSignal();
                            }
                        }
                    }
                }
            }, delayTime, recycleTime);
        }
    }

    /**
     * 停止监听信号强度
     */
    @Override
    public void onStrengthListenerStop() {
        // Clears the flag set by setCriticalValueStart but keeps the critical value; the listener
        // is dropped and must be set again before a restart.
        isStartCritical = false;
        if (mTimer1 != null) {
            mTimer1.cancel();
            mTimer1 = null;
        }
        if (iStrengthListener != null)
            iStrengthListener = null;
    }
}
