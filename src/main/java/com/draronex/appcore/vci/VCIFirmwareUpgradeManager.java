/*
 * Reads the connected VCI's firmware version and type through MyExport and pairs them with a local
 * firmware image under the bin root. It then force-downloads that image on the ScheduleMachine
 * worker thread. firmwareUpgrade starts the machine if needed and posts one delayed message;
 * handleMessage runs the upgrade and then stops the machine. Every run ends by passing a single
 * result code to all registered listeners: 0 downloaded, 1 no channel, 2 no usable info or local
 * file, 3 download failed. lastVCIInfo is one shared object that each getVCIInfo call updates in
 * place.
 */
package com.draronex.appcore.vci;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.legacycore.LegacyVCIDetector;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VCIFirmwareUpgradeManager extends ScheduleMachine {

    private ApplicationContext applicationContext;
    private Context context;

    private static final String TAG = "FirmwareUpgradeManager";
    private static final int MSG_FIRMWAREUPGRADE = 0;

    /**
     * Created lazily and then updated in place, so callers of getVCIInfo share one instance; when
     * no channel is available it is returned unchanged, holding empty or earlier values.
     */
    private VCIInformation lastVCIInfo;

    /**
     * Guarded by synchronizing on the list itself, both for registration and while postResult
     * iterates it.
     */
    private List<IVCIFirmwareUpgradeEventListener> listeners =
            new ArrayList<IVCIFirmwareUpgradeEventListener>();

    public VCIFirmwareUpgradeManager(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.context = this.applicationContext.getContext();
    }

    public void addEventListener(IVCIFirmwareUpgradeEventListener lis) {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored, so a listener registered twice is notified
            // once.
            if (lis != null && !listeners.contains(lis))
                listeners.add(lis);
        }
    }

    public void removeEventListener(IVCIFirmwareUpgradeEventListener lis) {
        synchronized (listeners) {
            if (lis != null && listeners.contains(lis))
                listeners.remove(lis);
        }
    }

    public VCIInformation getVCIInfo() {
        LegacyVCIDetector det = applicationContext.getLegacyVCIDetector();

        VCIInformation info = null;
        // Tries the tty channel first and falls back to USB; when neither is found but channels
        // exist, setComm(0) is called before querying the device.
        VCIChannelImpl channelImpl = det.detectTty();
        if (channelImpl == null)
            channelImpl = det.detectUsb();
        List<VCIChannelImpl> channelImpls = det.getAvailableChannels();
        if (lastVCIInfo == null)
            lastVCIInfo = new VCIInformation();

        if (channelImpls != null && channelImpls.size() > 0) {
                if (channelImpl == null)
                    MyExport.setComm(0);
                info = lastVCIInfo;
                info.vciFwVersion = MyExport.shareGetVciVersion(); //vci previous version

                // Keeps only the low 16 bits, so a negative value such as -1 becomes 65535.
                info.vciFwVersion &= 0xFFFF;
                byte vcitype = MyExport.shareGetVciType();
                info.vciType = vcitype;
                String vciname;
                if (DeviceUtil.isH6ProMaster()) {
                    vciname = "xvci.bin";
                } else {
                    // The type byte is masked to unsigned before formatting, so 0x1A gives
                    // "vci1a.bin" and a byte of -1 gives "vciff.bin" rather than a sign-extended
                    // value.
                    vciname = String.format(Locale.ENGLISH, "vci%02x.bin", (int) vcitype & 0xFF);
                }
                String vcipath = applicationContext.getBinLocalManage().getBinRootPath() + File.separator +
                        vciname;

                short version = MyExportEnvironment.getVciFirmwareVersionforPath(vcipath);

                info.vciLocalFilePath = vcipath;
                // Widens the short as unsigned, so a stored (short)-32768 is reported as 32768.
                info.localFwVersion = (((int) version) & 0xFFFF);
                // Drops the four-character ".bin" suffix, so "vci1a.bin" becomes "vci1a".
                info.vciName = vciname.substring(0, vciname.length() - 4);

                DeviceCompat.saveVciVersion(String.format("%02x", vcitype), info.vciFwVersion);
        }

        return lastVCIInfo;
    }

    /**
     * Returning true only means the message was queued; the actual outcome arrives later through
     * onFirmwareUpgradeResult. It returns false only when the schedule handler is unavailable.
     */
    public boolean firmwareUpgrade () {
        startIfNecessary ();
        Handler handler = this.getScheduleHandlerIfAvailable ();
        if (handler == null) return false;

        Message msg = handler.obtainMessage (MSG_FIRMWAREUPGRADE);
        handler.sendMessageDelayed (msg, 10);

        return true;
    }

    private void startIfNecessary () {
        do {
            if (isRunning ())
                break;

            start ();

        } while (false);
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FIRMWAREUPGRADE:
                doFirmewareUpgrade ();
                stop ();
                break;
            default:
                break;
        }
    }

    private void doFirmewareUpgrade () {
        // code starts at 1 (no channel), becomes 2 once channels exist, 0 when the local file is
        // found, and 3 if the forced download then fails.
        int code = 1;
        LegacyVCIDetector det = applicationContext.getLegacyVCIDetector();
        List<VCIChannelImpl> channelImpls = det.getAvailableChannels();
        if (channelImpls != null && channelImpls.size() != 0) {
            VCIInformation info = getVCIInfo();
            code = 2;
            // getVCIInfo never returns null here, but vciName stays empty if no earlier call ever
            // filled it, leaving code at 2.
            if (info != null && !TextUtils.isEmpty(info.vciName)) {
                String com = DeviceCompat.getSerialNo(context);
                boolean ret = false;
                if (!FileUtils.fileExists(info.vciLocalFilePath)) {
                    MyExport.setDownloadFirmwareState(com, false);
                } else {
                    ret = true;
                    code = 0;
                }
                if (ret) {
                    // Download state is cleared before the forced download and set to its result
                    // afterwards, keyed by the device serial number.
                    MyExport.setDownloadFirmwareState(com, false);
                    ret = MyExport.shareForceDownloadVci(info.vciType, info.vciLocalFilePath);
                    MyExport.setDownloadFirmwareState(com, ret);
                    if (!ret) {
                        Log.e(TAG, "download vci firmware failed, code: " + (code = 3));
                    }
                }
                else {
                    Log.e(TAG, "download vci firmware failed, code: " + code);
                }
            }
        } else
            Log.e(TAG, "download vci firmware failed, code: " + (code = 1));

        // Reached on every path, so each queued message produces exactly one listener
        // notification.
        postResult(code);
    }

    private void postResult(int code) {
        synchronized (listeners) {
            for (IVCIFirmwareUpgradeEventListener l : listeners) {
                // A throwing listener is only printed, so the remaining listeners are still
                // notified.
                try {
                    l.onFirmwareUpgradeResult(code);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }
}
