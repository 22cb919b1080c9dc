/*
 * Bridges Java to the native diagnostic library "draronex": most members are native entry points,
 * and the private static methods are handlers that route into a shared MyExportEnvironment. The
 * environment must be installed with setEnvironment before the native side relies on it, because
 * every handler that needs it falls back to null, false, a no-op or an error state while it is
 * unset. Two pieces of static state are shared across calls: environment, and connectState, which
 * copyDataFile and getStartAddressByVciType set and clearConnectState resets. Loading a scan
 * library goes through loadDynamic, which rewrites the library files in place before choosing the
 * 32- or 64-bit native loader.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.Configurations;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ProGuard;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStorage;
import com.draronex.settings.VCIProfile;
import com.draronex.settings.VCIProfileStorage;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxDownloader;

public class MyExport {
    static {
        // Runs once when the class is first initialized, so every native method below can be
        // resolved; if the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("draronex");

    }

    /**
     * Communication type codes; the values are not consecutive (0, 1, 2, 3, 4 and 6), so callers
     * must use the constants rather than assume a range.
     */
    public static final int COMM_TYPE_WIFI = 2;
    public static final int COMM_TYPE_BT = 0;
    public static final int COMM_TYPE_TTY = 1;
    public static final int COMM_TYPE_USB = 3;
    public static final int COMM_TYPE_VDISOCKET = 4;
    /**
     * File names that fixFile rewrites and that loadDynamic tests for inside the library
     * directory.
     */
    public static final String libscan = "libscan.so";
    public static final String libscan_x64 = "libscan_x64.so";
    /**
     * Guards the native setContext call so that it happens at most once per process, however many
     * times setEnvironment runs.
     */
    private static boolean IssetContext = false;

    //Serial port parity
    public static final String TTY_PARITY_NONE = "NONE";
    public static final String TTY_PARITY_ODD = "ODD";
    public static final String TTY_PARITY_EVEN = "EVEN";
    public static final int COMM_TYPE_SOCKET = 6;
    /**
     * Target of every handler below; while it is null, those handlers return null or false, or do
     * nothing.
     */
    private static MyExportEnvironment environment;
    /**
     * Reset to false on every getDownloadFirmwareState call and set to true only when vci.txt
     * holds exactly "1".
     */
    private static boolean ignoreFirmware;

    public static int CURRENT_CONNECT_TYPE = MyExport.COMM_TYPE_BT;
    /**
     * Only error states are written by getStartAddressByVciType, so a stale error stays until
     * clearConnectState or a successful copyDataFile resets it.
     */
    public static ConnectState connectState = ConnectState.ERROR_NONE;
    public static String TAG = "MyExport";

    /**
     * Thin public entry to the private native initComm; the result is passed back unchanged.
     */
    public static boolean initConnect(final int type, final String para) {

        return initComm(type, para);
    }

    public static void clearConnectState() {
        connectState = ConnectState.ERROR_NONE;

    }

    /**
     * The ARM64 library is used only when all three hold: the stored profile enables ARM64
     * support, the device is ARM64, and libscan_x64.so exists in path; otherwise the 32-bit loader
     * gets the same path.
     */
    public static boolean loadDynamic(String path) {

        boolean x64 = false;
        // A missing profile or model profile simply rules out the ARM64 branch rather than
        // failing.
        ApplicationProfile profile = ApplicationProfileStorage.load(ContextHolder.getContext(), true);
        // Rewriting runs before the existence check and the load, so the loader always opens the
        // already rewritten files.
        fixFile(path);

        // Example: profile supports ARM64, device is ARM64, but only libscan.so is present, so x64
        // stays false and loadDynamicLibrary is called.
        if(profile!=null&&profile.getModelProfile()!=null&&profile.getModelProfile().getSupportArm64()&&MiscUtils.isArm64()){
            String dir = path;
            // Normalizes the directory so the file name is appended after a separator, for example
            // "/data/lib" becomes "/data/lib/".
            if (!dir.endsWith(File.separator)) {
                dir = dir + File.separator;
            }

            if (new File(dir + libscan_x64).exists()) {
                Log.d(TAG, "loadDynamic " + libscan_x64);
                x64 = true;
            }

        }


        return x64 ? loadDynamicLibraryX64(path) : loadDynamicLibrary(path);


    }

    /**
     * A separator is added to path when it lacks one, and then the libscan names are appended.
     * Each file present is renamed to a backup name, ProGuard.fixPro writes the result back under
     * the original name, and then the backup is deleted. This order leaves only the rewritten file
     * under the name the loader reads.
     */
    private static void fixFile(String path) {
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        String sourceName = path + libscan;
        String backName = path + "/libscan_s.so";
        if (new File(sourceName).exists()) {
            FileUtils.renameFile(sourceName, backName);
            ProGuard.fixPro(backName, sourceName);
            FileUtils.deleteFile(backName);

        }

        String sourceName2 = path + libscan_x64;
        String backName2 = path + "/libscan_x64_s.so";
        if (new File(sourceName2).exists()) {

            FileUtils.renameFile(sourceName2, backName2);
            ProGuard.fixPro(backName2, sourceName2);
            FileUtils.deleteFile(backName2);


        }
    }

    /**
     * Logs, then delegates to the private native closeDynamicLibrary; completion is reported back
     * through onCloseDynamicLibraryComplete.
     */
    public static void CloseDynamicLibrary() {

        Log.d(TAG, ">>>>>>>>>CloseDynamicLibrary");
        closeDynamicLibrary();

    }

    /**
     * Native methods declared here have no Java body and bind to the library loaded in the static
     * block; calling one before that library is present fails with UnsatisfiedLinkError.
     */
    public static native void shareInit(final char length);

    public static native void shareTerminate();

    public static native byte shareGetVciType();

    public static native short shareGetVciVersion();

    public static native void shareResetPtr();

    public static native void shareIncCount();

    public static native void shareLock();

    public static native void shareUnlock();

    public static native boolean shareIsLocked();

    public static native void shareSetTitle(final String title);

    public static native void shareSetInfo(final String info);

    public static native void shareSetTotal(final long total);

    public static native void shareSetCount(final int count);

    public static native void shareSetIndex(final int index);

    public static native void shareSetFocus(final int focus);

    public static native void shareSetSel(final int sel);

    public static native int shareShow();

    public static native void shareSetState(final char state);

    public static native void shareSetMark(final char mark);

    public static native void shareSetFlag(final char flag);

    public static native void shareSetButton(final char buttonCodes);

    public static native String shareGetTitle();

    public static native String shareGetInfo();

    public static native long shareGetTotal();

    public static native int shareGetCount();

    public static native int shareGetIndex();

    public static native int shareGetSel();

    public static native int shareGetFocus();

    public static native char shareGetType();

    public static native char shareGetState();

    public static native char shareGetMark();

    public static native char shareGetFlag();

    public static native char shareGetButton();

    public static native void shareSetAppName(final String appName);

    public static native boolean shareSwitchVciSpeed(int speed);

    public static native boolean shareForceDownloadVci(byte type, String file);

    public static native boolean shareSwtichCommSpeed(int speed);

    public static native int shareGetVciMaxSpeed();

    public static native HashMap<String, String> initBox();

    public static native void setConsole(final String message);

    public static native String getLogPath();

    public static native String getDiagPath(final String language);

    public static native void setContext(final Context context, final AssetManager manager);

    public static native void setComm(final int commType);

    public static native void closeComm(final int commType);

    public static native void startLog(final String path);

    public static native void endLog();

    public static native void clearCheckAutoResult();

    public static native void afterDiagUpdate();

    public static native void shareAfterDiagUpdate();

    public static native void parseCheckAutoErrCode();

    public static native void parseCheckAutoTroubleCode();

    public static native String getCheckAutoResult();

    /**
     * Kept private so that Java callers reach it only through initConnect.
     */
    private static native boolean initComm(final int commType, final String para);

    public static native boolean initZoo(final java.lang.String path);

    /**
     * Private loaders reached only through loadDynamic, which prepares the files first.
     */
    private static native boolean loadDynamicLibrary(final String path);

    private static native boolean loadDynamicLibraryX64(final String path);

    private static native void closeDynamicLibrary();

    //--------------------------------------------------QUERY DATA----------------------------------------------------
    public static native void SaveDynamicCallHandle(final byte[] buffer);

    public static native void DeleteDynamicCallHandle(final byte[] buffer);

    public static native byte[] shareGetBinary();

    public static native char shareGetChar();

    public static native long shareGetDWord();

    public static native float shareGetFloat();

    public static native int shareGetWord();

    public static native String shareGetString();

    public static native void shareAddChar(final char value);

    public static native void shareAddDWord(final long value);

    public static native void shareAddFloat(final float value);

    public static native void shareAddWord(final int value);

    public static native void shareAddBinary(final byte[] buffer);

    public static native boolean shareOpenSmartEnter();

    public static native boolean shareSmartEnterOnce();

    public static native boolean shareCloseSmartEnter();

    public static native short[] shareReadPinVoltage();

    private static native int shareReadVehicleVoltage();

    private static native void shareRestoreFromData(final byte[] buffer);

    private static native byte[] shareSaveToData();

    /**
     * Public wrappers over the private natives, so callers get the raw state buffer without
     * touching the native names.
     */
    public static byte[] saveToData() {
        return shareSaveToData();
    }

    public static void restoreFromData(final byte data[]) {
        shareRestoreFromData(data);
    }

    /**
     * The native int packs two fields: any nonzero bit in the upper 16 bits gives the Boolean, and
     * the lower 16 bits give the voltage value.
     */
    public static Pair<Boolean, Short> readVehicleVoltage() {
        final int result = shareReadVehicleVoltage();
        // Example: result 0x00013039 keeps 0x00010000 here, which is nonzero, so the flag is true.
        final int height = result & ~0xffff;
        // Same example: the low bits 0x3039 become 12345; low values above 0x7FFF come out
        // negative as a short, for example 0xFFFF gives -1.
        final short low = (short) (result & 0x000000000000ffffL);
        final short volt = (short) (low & 0xffff);
        return new Pair<>(height != 0, volt);
    }
    //--------------------------------------------------QUERY DATA----------------------------------------------------

    public static native void ignoreDownloadVci(final boolean ignore);

    public static native void feedbackScanResult(final String vin, final String type, final String date, final String software_version, long vci_type,
                                                 final String country, final String model);
    //--------------------------------------------------CALL BACK-----------------------------------------------------

    private static void performDiagUpdateInMainThread() {
        // Unlike the other handlers, this one catches and prints any exception from the
        // environment instead of letting it propagate to the caller.
        if (environment != null) {
            try {
                environment.triggerNativeMessagePrepared();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the value through unchanged; with no environment set, the call does nothing.
     */
    private static void performDownloadFirmwareUpdateInMainThread(final int newVci) {
        if (environment != null) {
            environment.triggerVCIFirmwareUpgradeProgressChanged(newVci);
        }
    }

    private static void performUserMessageInMainThread(final int code, final byte[] content) {
        if (environment != null) {
            environment.triggerNativeUserMessage(code, content);
        }
    }

    private static void performDownloadZooUpdateInMainThread(final int newVci) {
        if (environment != null) {
            environment.triggerZooFirmwareUpgradeProgressChanged(newVci);
        }
    }

    /**
     * Decides whether firmware counts as already downloaded for the given serial, with three
     * sources in rising priority: the environment's record, a vci.txt override file under the
     * external root, and a configured download path.
     */
    private static boolean getDownloadFirmwareState(String sn) {

        File file = new File(DiagnosticPackageFileManager.getExternalRoot(ContextHolder.getContext()) + "vci.txt");

        String content = FileUtils.readAllText(file, null);
        boolean result = false;
        // Cleared first so that a previous call's override does not carry over.
        ignoreFirmware = false;
        // Only the exact text "1" counts; "1\n" or " 1" falls through to the environment's record.
        if (!TextUtils.isEmpty(content) && content.equals("1")) {

            Log.e(TAG, "--------------------getDownloadFirmwareState:外部因素，不用下载固件");
            result = true;
            ignoreFirmware = true;
        } else {
            if (environment != null) {
                result = environment.isVCIFirmwareDownloaded(sn);
            }
        }

        // A configured download path forces true regardless of the two checks above.
        if (!TextUtils.isEmpty(Configurations.getInstance().getDownloadVciPath())) {
            Log.d(TAG, "Forcibly downloading firmware.........");
            result = true;
        }


        Log.d(TAG, ">>>>>>>>>getDownloadFirmwareState:" + result);
        return result;
    }

    /**
     * Logged even when no environment is set, in which case nothing is stored.
     */
    public static void setDownloadFirmwareState(String sn, boolean isDownloaded) {
        Log.d(TAG, "--------------------setDownloadFirmwareState:" + sn + "," + isDownloaded);
        if (environment != null) {
            environment.setVCIFirmwareDownloaded(sn, isDownloaded);
        }
    }

    /**
     * Null when no environment is set.
     */
    private static String getDynamicLibraryPath() {
        if (environment != null) {

            return environment.getExecutablePackageAssembly();
        }
        return null;
    }

    /**
     * Resolves a firmware file name to an absolute path and records in connectState whether the
     * file is present; with no environment, it returns null with ERROR_NO_BIN.
     */
    private static String copyDataFile(final String relative) {
        Log.d(TAG, "copyDataFile:" + relative);

        if (environment != null) {
            // Default location: <filesDir>/bins/<relative>, for example <filesDir>/bins/vci38.bin.
            String value = environment.getContext().getFilesDir().getPath() + File.separator + "bins" + File.separator + relative;

            // The configured download file replaces the bundled one only for the three names
            // accepted by checkoldVCI; it is copied to <filesDir>/vci.bin and the returned value
            // of copyFile becomes the result.
            if (!TextUtils.isEmpty(Configurations.getInstance().getDownloadVciPath()) && checkoldVCI(relative)) {
                String source = Configurations.getInstance().getDownloadVciPath();
                Log.d(TAG, "Firmware Download address:" + source);
                String vci = environment.getContext().getFilesDir().getPath();
                String dir = vci;
                if (!dir.endsWith(File.separator)) {
                    dir = dir + File.separator;
                }
                dir = dir + "vci.bin";
                value = FileUtils.copyFile(source, dir);
                Log.d(TAG, "copy result Firmware Download address:" + value);

            }
            Log.d(TAG, value);
            File file = new File(value);
            // An empty result or a path that does not exist gives ERROR_NO_BIN; otherwise the
            // state is reset to ERROR_NONE.
            if (TextUtils.isEmpty(value) || !file.exists()) {
                connectState = ConnectState.ERROR_NO_BIN;
            } else {
                connectState = ConnectState.ERROR_NONE;
            }
            return value;
        }
        connectState = ConnectState.ERROR_NO_BIN;
        return null;
    }


    /**
     * Exact, case-sensitive match against three names; "VCI.bin" or "bins/vci.bin" returns false.
     */
    private static boolean checkoldVCI(String fileName) {
        if (Arrays.asList(new String[]{"vci38.bin", "vci.bin", "vci3c.bin"}).contains(fileName)) {
            return true;
        } else {
            return false;
        }
    }

    private static String getWritablePath() {
        if (environment != null) {
            return environment.getTempFileDirectory();
        }
        return null;
    }

    private static String getDefaultStoragePath() {
        if (environment != null) {
            return environment.getExternalStorageDirectory();
        }
        return null;
    }

    /**
     * Both handlers write native messages to the "NativeLevel" log tag; catchCrash skips null or
     * empty text.
     */
    private static void writeConsole(final String conflictMessage) {
        Log.i("NativeLevel", conflictMessage);
    }

    private static void catchCrash(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Log.i("NativeLevel", message);

    }


    /**
     * Exceptions from the environment are caught and printed so they do not propagate to the
     * caller.
     */
    public static void onCloseDynamicLibraryComplete() {
        Log.d(TAG, ">>>>>>>>>>>>>onCloseDynamicLibraryComplete");

        if (environment != null) {
            try {
                environment.triggerCloseDynamicLibraryCompleted();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    //--------------------------------------------------CALL BACK-----------------------------------------------------


    //--------------------------------------------------INTERNAL USE -------------------------------------------------
    public static short getVciFileVersion(String relative) {
        short version;
        // Same rule as copyDataFile: for the three names checkoldVCI accepts, a configured
        // download path wins, and the version is read from that file instead of through the
        // environment.
        if (!TextUtils.isEmpty(Configurations.getInstance().getDownloadVciPath()) && checkoldVCI(relative)) {
            String value = Configurations.getInstance().getDownloadVciPath();
            version = MyExportEnvironment.getVciFirmwareVersionforPath(value);
        } else {
            // Dereferences environment without a check, so setEnvironment must have run with a
            // non-null value first.
            version = environment.getVciFirmwareVersion(relative);
        }
        Log.d(TAG, "download Vci version:" + version);
        return version;
    }

    public static short getVciFileVersionforAssets(String relative) {
        // Also dereferences environment directly, so an environment must be installed first.
        return environment.getVciFirmwareVersionforAssets(relative);
    }

    /**
     * Maps a VCI type to a start address and a fixed length of 1024. The listed type codes use
     * hard-coded addresses; any other code is looked up in the VCI profile, and the default
     * address is kept when that lookup fails.
     */
    private static Pair<Integer, Short> getStartAddressByVciType(final int vci) {
        int address = 0x08002000;
        short length = 1024;
        // Only the low byte selects the case, so 0x122 and 0x22 both give 0x08002000.
        switch (vci & 0xff) {
            case 0x22:
            case 0x38:
            case 0x3C:
            case 0x83:
                address = 0x08002000;
                break;
            case 0x4A:
            case 0x4B:
            case 0x3A:
            case 0x3E:
            case 0x40:
            case 0x7C:
            case 0x81:
            case 0x82:
                address = 0x08004000;
                break;
            case 0x85:
                address = 0x08008000;
                break;
            case 0x9C:
            case 0x9D:
            case 0x78:
            case 0x7A:
            case 0x7E:
            case 0x8E:
            case 0x98:
            case 0x9A:
            case 0x84:
            case 0x86:
            case 0x87:
            case 0x88:
            case 0x89:
            case 0x8A:
            case 0x8B:
            case 0x8C:
            case 0x90:
            case 0x91:
            case 0x92:
                address = 0x08010000;
                break;
            default:
                /**
                 * Look up the address in the VCI profile
                 */
                VCIProfile vciProfile = VCIProfileStorage.getVCIProfile();
                // With no profile, the result keeps the default address and connectState becomes
                // ERROR_NO_CONFIG.
                if (vciProfile == null) {
                    connectState = ConnectState.ERROR_NO_CONFIG;
                    break;
                } else {
                    int profileAddress = vciProfile.getVCIStartAddress(vci & 0xff);
                    // A value of -1 means the profile has no entry for this type; the default
                    // address is kept and ERROR_NO_CONFIG is recorded.
                    if (profileAddress == -1) {
                        connectState = ConnectState.ERROR_NO_CONFIG;
                        break;
                    }
                    address = profileAddress;
                }
                break;
        }
        // The length is the same 1024 in every branch; only the address varies.
        return new Pair<>(address, length);
    }

    public static MyExportEnvironment getEnvironment() {
        return environment;
    }

    /**
     * Replaces the environment on every call, and passing null turns the handlers above into
     * no-ops.
     */
    public static void setEnvironment(final MyExportEnvironment value) {
        environment = value;
        if (value != null && value.getContext() != null) {
            // The native context is registered only for the first non-null environment that has a
            // context; later environments do not re-register.
            if (!IssetContext) {
                IssetContext = true;
                Log.d("DRARONEX debug", "setContext--->setEnvironment");
                setContext(value.getContext(), value.getContext().getAssets());
            }

            // Unlike the native context, the downloader receives the context on every call that
            // has one.
            Cocos2dxDownloader.setContext(value.getContext());
        }
    }


    //--------------------------------------------------INTERNAL USE -------------------------------------------------
}
