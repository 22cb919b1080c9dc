package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.diagnostic.fwcom.vci.IVCIChannelStateListener;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The VCI the diagnosis runs on. It uses one channel at a time: setting a channel makes it the
 * engine's comm and identifies the VCI on it, which gives the serial number and hardware type.
 * Its callbacks learn when the channel in use opens, closes (with the reason) or changes, and the
 * firmware download progress the engine reports. The device creates the engine environment
 * (MyExportEnvironment) when it is first made, so the engine's callbacks find their paths.
 */
public class LegacyVCIDevice extends VCIDevice implements IVCIChannelStateListener,
        DiagnosisNativeCallback {

    private static final String TAG = "LegacyVCIDevice";
    private static final String ZOO_FILE_NAME = "zoo.bin";

    public interface ILegacyVCIDeviceCallback {
        void onChannelOpened(VCIChannelImpl channel);

        /**
         * @param reason never null when the device reports
         */
        void onChannelClosed(VCIChannelImpl channel, VCIDevice.ChannelCloseReason reason);

        void onChannelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel);

        void onVCIFirmwareUpgradeProgressChanged(int percent);

        void onZooFirmwareUpgradeProgressChanged(int percent);
    }

    private static LegacyVCIDevice instance;

    private final Context context;
    private final Object lock = new Object();
    private final List<ILegacyVCIDeviceCallback> callbacks = new ArrayList<ILegacyVCIDeviceCallback>();
    private IVCIChannel channel;
    private String serialNo;
    private int hardwareType;
    private String diagnosisApp;
    private MyExportEnvironment environment;

    private LegacyVCIDevice(Context context) {
        this.context = context;
        ensureEnvironment();
    }

    public static synchronized LegacyVCIDevice getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new LegacyVCIDevice(app != null ? app : context);
        }
        return instance;
    }

    public void addCallback(ILegacyVCIDeviceCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback))
                callbacks.add(callback);
        }
    }

    public void removeCallback(ILegacyVCIDeviceCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public IVCIChannel getChannel() {
        synchronized (lock) {
            return channel;
        }
    }

    /**
     * The serial number of the identified VCI, null while none is identified.
     */
    public String getSerialNo() {
        synchronized (lock) {
            return serialNo;
        }
    }

    /**
     * The hardware type the identified VCI reported, 0 while none is identified.
     */
    public int getHardwareType() {
        synchronized (lock) {
            return hardwareType;
        }
    }

    /**
     * Makes the channel the one in use and identifies the VCI on it. A channel left for another
     * one is reported closed with isSwitchChannel set and the change is reported; it is not
     * closed here. The new channel stays set even when no VCI answers on it, with no serial
     * number.
     *
     * @return true when a VCI was identified on the channel (null: the channel was cleared)
     */
    public boolean setChannel(IVCIChannel newChannel) {
        IVCIChannel oldChannel;
        synchronized (lock) {
            oldChannel = channel;
            if (oldChannel == newChannel)
                return newChannel == null || !TextUtils.isEmpty(serialNo);
            channel = newChannel;
            serialNo = null;
            hardwareType = 0;
            setState(newChannel == null ? VCIDeviceState.Closed : VCIDeviceState.Opening);
        }

        if (oldChannel != null) {
            oldChannel.removeStateListener(this);
            ChannelCloseReason reason = new ChannelCloseReason();
            reason.isManual = true;
            reason.isSwitchChannel = newChannel != null;
            postChannelClosed(asImpl(oldChannel), reason);
            if (newChannel != null)
                postChannelChanged(asImpl(oldChannel), asImpl(newChannel));
        }

        if (newChannel == null)
            return true;

        newChannel.addStateListener(this);
        ensureEnvironment();
        newChannel.select();
        boolean identified = newChannel.initializeVCI();
        HashMap<String, String> information = identified && newChannel instanceof TtyLegacyVCIChannel
                ? ((TtyLegacyVCIChannel) newChannel).getVCIInformation() : null;

        synchronized (lock) {
            if (channel != newChannel)
                return false;
            if (information != null) {
                serialNo = information.get(TtyLegacyVCIChannel.KEY_SERIAL_NO);
                hardwareType = parseType(information.get(TtyLegacyVCIChannel.KEY_VCI_TYPE));
            }
            identified = !TextUtils.isEmpty(serialNo);
            setState(identified ? VCIDeviceState.Opened : VCIDeviceState.Closed);
        }
        Log.d(TAG, "channel " + newChannel.getName() + " set, vci " + (identified ? serialNo : "not found"));

        if (identified)
            postChannelOpened(asImpl(newChannel));
        return identified;
    }

    /**
     * The entry assembly (libscan.so path) of the package about to run; the engine loads the
     * package from it and the zoo firmware is looked for beside it.
     */
    public void setDiagnosisApp(String entryAssembly) {
        diagnosisApp = entryAssembly;
        ensureEnvironment().setDiagnosisPackageAssembly(entryAssembly);
    }

    /**
     * A VCI whose firmware is encrypted (the bins info of its hardware type) takes the zoo
     * firmware of the running package: the package's zoo.bin is downloaded to it through the
     * engine. Nothing happens without a VCI in use, without the flag or without the file.
     *
     * @return true when a download ran and succeeded
     */
    public boolean downloadZooIfNecessary(boolean encry) {
        if (!encry || getChannel() == null || TextUtils.isEmpty(diagnosisApp))
            return false;
        File zoo = new File(new File(diagnosisApp).getParentFile(), ZOO_FILE_NAME);
        if (!zoo.exists())
            return false;
        ensureEnvironment();
        Log.d(TAG, "download zoo " + zoo.getAbsolutePath());
        return MyExport.initZoo(zoo.getAbsolutePath());
    }

    @Override
    public void onVCIChannelOpened(VCIChannelImpl openedChannel) {
        if (openedChannel == getChannel())
            postChannelOpened(openedChannel);
    }

    /**
     * The channel in use closed: the callbacks hear it while it is still the device's channel,
     * then the device has none.
     */
    @Override
    public void onVCIChannelClosed(VCIChannelImpl closedChannel, ChannelCloseReason reason) {
        synchronized (lock) {
            if (closedChannel != channel)
                return;
            setState(VCIDeviceState.Closing);
        }
        closedChannel.removeStateListener(this);
        if (reason == null) {
            reason = new ChannelCloseReason();
            reason.isManual = true;
        }
        postChannelClosed(closedChannel, reason);
        synchronized (lock) {
            if (channel == closedChannel) {
                channel = null;
                serialNo = null;
                hardwareType = 0;
                setState(VCIDeviceState.Closed);
            }
        }
    }

    @Override
    public void onNativeMessagePrepared() {
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int ratio) {
        for (ILegacyVCIDeviceCallback callback : snapshot()) {
            try {
                callback.onVCIFirmwareUpgradeProgressChanged(ratio);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int ratio) {
        for (ILegacyVCIDeviceCallback callback : snapshot()) {
            try {
                callback.onZooFirmwareUpgradeProgressChanged(ratio);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCloseDynamicLibraryCompleted() {
    }

    @Override
    public void onNativeUserMessage(int code, byte[] content) {
    }

    /**
     * The engine's environment, made and handed to MyExport when there is none yet; this device
     * listens to it for the firmware progress.
     */
    private synchronized MyExportEnvironment ensureEnvironment() {
        MyExportEnvironment current = MyExport.getEnvironment();
        if (current == null) {
            current = new MyExportEnvironment(context);
            MyExport.setEnvironment(current);
        }
        if (current != environment) {
            current.addCallback(this);
            environment = current;
        }
        return current;
    }

    private static int parseType(String value) {
        if (TextUtils.isEmpty(value))
            return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static VCIChannelImpl asImpl(IVCIChannel value) {
        return value instanceof VCIChannelImpl ? (VCIChannelImpl) value : null;
    }

    private void postChannelOpened(VCIChannelImpl value) {
        for (ILegacyVCIDeviceCallback callback : snapshot()) {
            try {
                callback.onChannelOpened(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void postChannelClosed(VCIChannelImpl value, ChannelCloseReason reason) {
        for (ILegacyVCIDeviceCallback callback : snapshot()) {
            try {
                callback.onChannelClosed(value, reason);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void postChannelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel) {
        for (ILegacyVCIDeviceCallback callback : snapshot()) {
            try {
                callback.onChannelChanged(oldChannel, newChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private List<ILegacyVCIDeviceCallback> snapshot() {
        synchronized (callbacks) {
            return new ArrayList<ILegacyVCIDeviceCallback>(callbacks);
        }
    }
}
