package com.draronex.appcore.localpack;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Packages installed outside the package service. Packages left in the other package root (the
 * secure partition's or the app's own, whichever is not in use) by an earlier installation are
 * copied into the root in use and installed, once per source; the listener hears
 * COPY_INSTALL_START and COPY_INSTALL_STOP (with the error code) for each source. Archives
 * installed make the package list reload.
 */
public class LocalPackageManager extends MachineBase {
    private static final String TAG = "LocalPackageManager";
    private static final String PREFERENCES = "LocalPackageManager";
    private static final String EVENT_START = "COPY_INSTALL_START";
    private static final String EVENT_STOP = "COPY_INSTALL_STOP";

    /**
     * Listener of copy installs.
     */
    public interface ILocalPackageManageListener {
        void onLocalPackageCopyInstallStateChanged(LocalPackageManageEvent event);
    }

    /**
     * A copy install started or stopped.
     */
    public static class LocalPackageManageEvent {
        private final String event;
        private final String copySource;
        private final int errorCode;

        public LocalPackageManageEvent(String event, String copySource, int errorCode) {
            this.event = event;
            this.copySource = copySource;
            this.errorCode = errorCode;
        }

        public String getEvent() {
            return event;
        }

        public String getCopySource() {
            return copySource;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final ApplicationContext applicationContext;
    private final ILocalPackageManageListener listener;
    private final Set<String> copying = new HashSet<String>();

    public LocalPackageManager(ApplicationContext applicationContext, ILocalPackageManageListener listener) {
        super("LocalPackageManager");
        this.applicationContext = applicationContext;
        this.listener = listener;
    }

    /**
     * Starts copy installs from the package root not in use, when it holds packages not copied yet.
     */
    public void scanLegacyAppInstalledPackagesIfNecessary() {
        DiagnosticPackageManager manager = applicationContext.getDiagnosticPackageManager();
        if (!isRunning() || manager == null) {
            return;
        }
        Context context = applicationContext.getContext();
        String installRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(context);
        String[] roots = new String[]{
                DiagnosticPackageFileManager.getInstalledPackageSecureRoot(),
                DiagnosticPackageFileManager.getInstalledPackageInternalRoot(context)};
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (String source : roots) {
            if (source.equals(installRoot) || !new File(source, "Vehicles").isDirectory()
                    || preferences.getBoolean(source, false)) {
                continue;
            }
            synchronized (copying) {
                if (!copying.add(source)) {
                    continue;
                }
            }
            Log.i(TAG, "copying packages of " + source + " to " + installRoot);
            notifyListener(new LocalPackageManageEvent(EVENT_START, source, 0));
            if (!manager.install("SchemaV1://" + source, installRoot, true, null)) {
                synchronized (copying) {
                    copying.remove(source);
                }
                notifyListener(new LocalPackageManageEvent(EVENT_STOP, source, 10155));
            }
        }
    }

    /**
     * The end of a copy install; true when this manager started it.
     */
    public boolean notifyInstallResult(DiagnosticPackageInstallerEventArguments args) {
        String source = args.getUri();
        synchronized (copying) {
            if (source == null || !copying.remove(source)) {
                return false;
            }
        }
        if (args.getErrorCode() == 0) {
            applicationContext.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putBoolean(source, true).apply();
        }
        notifyListener(new LocalPackageManageEvent(EVENT_STOP, source, args.getErrorCode()));
        return true;
    }

    /**
     * The end of an archive install. An archive installed makes the package list reload; the
     * result is left to the other listeners (false).
     */
    public boolean notifyInstallResult(String path, boolean successed, int errorCode, String errorText) {
        if (successed && path != null) {
            applicationContext.getLocalPackageCache().invalidate();
        }
        return false;
    }

    private void notifyListener(LocalPackageManageEvent event) {
        if (listener == null) {
            return;
        }
        try {
            listener.onLocalPackageCopyInstallStateChanged(event);
        } catch (Exception e) {
            Log.e(TAG, "onLocalPackageCopyInstallStateChanged failed: " + e.getMessage(), e);
        }
    }
}
