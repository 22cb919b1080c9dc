/*
 * Gives native diagnostic code an Android-side environment. It provides app directory paths and a
 * private preferences store of per-serial firmware flags. It also copies assets into the files
 * directory, reads firmware versions, and passes native events to registered listeners. Setting
 * the package info derives the diagnosis assembly path, and that sets the executable path to the
 * same file name under the files directory. So setPackageInfo or setDiagnosisPackageAssembly must
 * run before getExecutablePackageAssembly returns non-null. Firmware version reads prefer a copy
 * under files/bins, fall back to the bundled asset, and parse both with the same two-byte reader.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-context paths, the "DRARONEX" preferences and the native-event callbacks. Only the
 * callback list is guarded by callbackSyncroot; the other fields are not synchronized.
 */
public class MyExportEnvironment {

	private DiagnosticPackageInfo packageInfo;
	/**
	 * Written only by setDiagnosisPackageAssembly; stays null until a package or assembly is set.
	 */
	private String executablePackageAssembly;
	private String diagnosisPackageAssembly;
	private SharedPreferences sharedPreferences;
	/**
	 * Absolute path of the app's internal files directory, taken once at construction; every
	 * copied asset and translated assembly path is built under it.
	 */
	private String tempFileDirectory;
	private Context context;
	/**
	 * Read and changed only while holding callbackSyncroot; kept free of duplicates by
	 * addCallback, in registration order.
	 */
	private List<DiagnosisNativeCallback> callbacks;
	private Object callbackSyncroot;

	public MyExportEnvironment(Context context) {
		this.sharedPreferences = context.getSharedPreferences("DRARONEX",
				Context.MODE_PRIVATE);
		this.tempFileDirectory = context.getFilesDir().getAbsolutePath();
		this.context = context;
		callbacks = new ArrayList<DiagnosisNativeCallback>();
		callbackSyncroot = new Object();
	}

	public Context getContext() {
		return context;
	}

	public String getTempFileDirectory() {
		return this.tempFileDirectory;
	}

	public String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * contains uses equals, so adding the same listener twice still gives one notification per
	 * event.
	 */
	public void addCallback(DiagnosisNativeCallback callback) {
		synchronized (callbackSyncroot) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	/**
	 * Removing a listener that was never added does nothing.
	 */
	public void removeCallback(DiagnosisNativeCallback callback) {
		synchronized (callbackSyncroot) {
			if (callbacks.contains(callback)) {
				callbacks.remove(callback);
			}
		}
	}

	/**
	 * Listeners run on the caller's thread while the lock is held, so addCallback or
	 * removeCallback from another thread waits until dispatch ends; an exception from one listener
	 * is printed and the rest still get the event.
	 */
	public void triggerNativeMessagePrepared() {
		synchronized (callbackSyncroot) {
			for (DiagnosisNativeCallback nativeCallback : callbacks) {
				try {
					nativeCallback.onNativeMessagePrepared();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same dispatch pattern as triggerNativeMessagePrepared, passing ratio through unchanged.
	 */
	public void triggerVCIFirmwareUpgradeProgressChanged(int ratio) {
		synchronized (callbackSyncroot) {
			for (DiagnosisNativeCallback nativeCallback : callbacks) {
				try {
					nativeCallback.onVCIFirmwareUpgradeProgressChanged(ratio);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void triggerZooFirmwareUpgradeProgressChanged(int ratio) {
		synchronized (callbackSyncroot) {
			for (DiagnosisNativeCallback nativeCallback : callbacks) {
				try {
					nativeCallback.onZooFirmwareUpgradeProgressChanged(ratio);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, with no payload.
	 */
	public void triggerCloseDynamicLibraryCompleted() {
		synchronized (callbackSyncroot) {
			for (DiagnosisNativeCallback nativeCallback : callbacks) {
				try {
					nativeCallback.onCloseDynamicLibraryCompleted();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every listener receives the same content array reference, so a listener that changes it
	 * affects those called after it.
	 */
	public void triggerNativeUserMessage(int code, byte[] content) {
		synchronized (callbackSyncroot) {
			for (DiagnosisNativeCallback nativeCallback : callbacks) {
				try {
					nativeCallback.onNativeUserMessage(code, content);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public DiagnosticPackageInfo getPackageInfo() {
		return packageInfo;
	}

	/**
	 * A null package leaves both assembly paths as they were. With no entry assembly, libscan.so
	 * in the install path is used; for example, install path /data/pkg gives /data/pkg/libscan.so
	 * and an executable path of <files dir>/libscan.so.
	 */
	public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
		this.packageInfo = packageInfo;
		if (null != packageInfo) {
			if (TextUtils.isEmpty(this.packageInfo.getEntryAssembly())) {
				this.setDiagnosisPackageAssembly(this.packageInfo
						.getInstallPath() + "/libscan.so");
			} else {
				this.setDiagnosisPackageAssembly(this.packageInfo
						.getEntryAssembly());
			}
		}
	}

	public String getDiagnosisPackageAssembly() {

		return this.diagnosisPackageAssembly;
	}

	/**
	 * Recomputes the executable path on every set, so the two values always change together.
	 */
	public void setDiagnosisPackageAssembly(String assemblyPathName) {
		this.diagnosisPackageAssembly = assemblyPathName;
		this.executablePackageAssembly = this.translateAssemblyPath();
	}

	public String getExecutablePackageAssembly() {
		return this.executablePackageAssembly;
	}

	/**
	 * Joins the files directory with the file name FileUtils.getFileName takes from the diagnosis
	 * path, so the directory part of the source path is dropped.
	 */
	public String translateAssemblyPath() {
		return this.tempFileDirectory + "/"
				+ FileUtils.getFileName(this.diagnosisPackageAssembly);
	}

	/**
	 * Returns the destination path on success. It returns an empty string when the name is empty,
	 * the asset cannot be opened, or saveStream returns empty.
	 */
	public String copyAssetResourceFileToReadableDirectory(String assetFileName) {
		if (TextUtils.isEmpty(assetFileName)) {
			return "";
		}
		String saveFilePath = "";
		InputStream inputStream = null;
		try {
			AssetManager assets = this.context.getAssets();
			inputStream = assets.open(assetFileName);
			saveFilePath = this.tempFileDirectory + "/" + assetFileName;
			String result = FileUtils.saveStream(inputStream, saveFilePath);
			if (TextUtils.isEmpty(result)) {
				saveFilePath = "";
			}
			// Closed here on the normal path; the catch below closes it when open or save throws.
			inputStream.close();
		} catch (IOException ex) {
			saveFilePath = "";
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return saveFilePath;
	}
	/**
	 * The requested name is matched case-insensitively against the root asset listing, and the
	 * asset's own spelling is used for the copy. For example, VCI_A.BIN copies asset vci_a.bin to
	 * <files dir>/vci_a.bin. Any miss falls back to vci.bin.
	 */
	public String copyAssetResourceFileToReadableDirectoryVCI(String assetFileName) {
		if (TextUtils.isEmpty(assetFileName)) {
			return "";
		}
		String saveFilePath = "";
		InputStream inputStream = null;
		try {
			AssetManager assets = this.context.getAssets();

			// fall back to the default firmware image when no asset matches (case-insensitive)
			String[] fileList = assets.list("");
			boolean find=false;
			for (String f: fileList) {
				if(f.toLowerCase().equals(assetFileName.toLowerCase())) {
					assetFileName=f;
					find=true;
					break;
				}
			}
			if(!find)
			{
				// If vci.bin cannot be opened either, open throws before saveFilePath is set, so
				// the method returns an empty string.
				assetFileName="vci.bin";
			}

			inputStream = assets.open(assetFileName);
			saveFilePath = this.tempFileDirectory + "/" + assetFileName;
			// A failed save closes the stream and returns an empty path at once.
			try {
				String result = FileUtils.saveStream(inputStream, saveFilePath);
				if (TextUtils.isEmpty(result)) {
					saveFilePath = "";
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				saveFilePath = "";
				inputStream.close();
				return saveFilePath;
			}

			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saveFilePath;
	}


	/**
	 * Flags are keyed by the serial number itself in the "DRARONEX" preferences. An empty serial
	 * always reads as not downloaded.
	 */
	public boolean isVCIFirmwareDownloaded(String vciSeriesNumber) {
		if (TextUtils.isEmpty(vciSeriesNumber)) {
			return false;
		}
		return this.sharedPreferences.getBoolean(vciSeriesNumber, false);
	}

	/**
	 * Unlike the read, an empty serial is not rejected here. apply() writes to disk
	 * asynchronously, but later reads in this process see the new value at once.
	 */
	public void setVCIFirmwareDownloaded(String vciSeriesNumber, boolean flag) {
		SharedPreferences.Editor editor = this.sharedPreferences.edit();
		editor.putBoolean(vciSeriesNumber, flag);
		editor.apply();
	}

	/**
	 * Removes every key in the "DRARONEX" preferences, including all firmware-downloaded flags.
	 * apply() writes asynchronously.
	 */
	public void clear() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.apply();
	}

	/**
	 * Returns 0 when there is no context or when any step fails, so 0 also means unreadable. A
	 * file at files/bins/<vciType> wins over the bundled asset of the same name.
	 */
	public short getVciFirmwareVersion(String vciType)
	{
		if (this.context == null)
			return (short)0;
		short version=0;
		InputStream readIn = null;
		try
		{
			// The bins directory comes from ContextHolder's context, not this.context.
			String binPath = ContextHolder.getContext().getFilesDir().getPath() + File.separator + "bins" + File.separator + vciType;
			File binFile = new File(binPath);
			if (binFile.exists()) {
				version=getVciFirmwareVersionforPath(binPath);
			} else {
				readIn = this.context.getAssets().open(vciType);
				version=getVciFirmwareCode(readIn);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(readIn != null)
			{
				try {
					readIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return version;
	}


	/**
	 * Reads only the bundled asset and ignores any copy under files/bins.
	 */
	public short getVciFirmwareVersionforAssets(String vciType)
	{
		if (this.context == null)
			return (short)0;
		short version=0;
		InputStream readIn = null;
		try
		{

			readIn = this.context.getAssets().open(vciType);
			version=getVciFirmwareCode(readIn);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(readIn != null)
			{
				try {
					readIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return version;
	}

    /**
     * Static, so it needs no instance. Returns 0 when ContextHolder has no context or the file
     * cannot be opened.
     */
    public static short getVciFirmwareVersionforPath(String binPath) {
        if (ContextHolder.getContext() == null)
            return (short) 0;
        short version = 0;
        InputStream readIn = null;
        try {
            readIn = new FileInputStream(binPath);
            version = getVciFirmwareCode(readIn);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (readIn != null) {
                try {
                    readIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return version;
    }

	// reads the little-endian version word stored at offset 4098 and closes the stream
	private static short getVciFirmwareCode(InputStream bi) {
        // Example: bytes 0x34 and 0x12 at offsets 4098 and 4099 give 0x1234.
        byte[] buf = new byte[2];
        short result=0;
        try {
            bi.skip(4098);
            bi.read(buf);
            // The 0xff masks keep each byte unsigned before shifting, but the result is a short,
            // so values of 0x8000 and above come back negative.
            result = (short) (((short) (buf[1] & 0xff)) << 8);
            result |= ((short) (buf[0] & 0xFF));
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (null != bi) {
                try {
                    bi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
