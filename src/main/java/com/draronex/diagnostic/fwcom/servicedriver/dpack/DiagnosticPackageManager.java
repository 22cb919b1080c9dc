package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.dpack.DiagnosticPackageServiceImpl;
import com.draronex.diagnostic.dpack.InstallerUserState;
import com.draronex.diagnostic.fwcom.ClientContainer;
import com.draronex.diagnostic.fwcom.ClientInfo;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationQueueManager;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationSchedulerManager;
import com.draronex.settings.ApplicationSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Client of the package service, which it runs in this process (DiagnosticPackageServiceImpl).
 * Requests return at once; the answers come to the callbacks later, on the service's delivery
 * thread, except onPMReady, which comes on the main thread once the manager is built.
 * <p>
 * Install results: an archive install ends in onPMInstallCompleted(archive path, ...), success
 * meaning no error and one package installed; a folder (copy) install reports
 * onPMBatchInstallPreparing, onPMBatchInstallProgress per package and onPMBatchInstallCompleted.
 * An uninstall reports onPMUninstallCompleted for each requested id.
 */
public class DiagnosticPackageManager implements ClientInfo.INotificationReceiver {
    private static final String TAG = "DiagnosticPackageManager";
    private static final String RUN_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String CATEGORY_COPY_UDISK = "INSTALL_UDISK";
    private static final String CATEGORY_COPY_COMPATIBLE = "INSTALL_COMPATIBLE";

    /**
     * How a package names the packages it depends on: link.txt or link.json in its version folder.
     */
    public enum LinkTypes {
        TXT,
        JSON
    }

    public static class DiagnosticPackageLinkInfo {
        public final LinkTypes linkType;

        public DiagnosticPackageLinkInfo(LinkTypes linkType) {
            this.linkType = linkType;
        }
    }

    private final IDiagnosticPackageManagerCallbacks callbacks;
    private final ServiceInvokeNotificationSchedulerManager schedulerManager;
    private final DiagnosticPackageServiceImpl service;
    private final ClientInfo client;
    private volatile boolean disposed;

    public DiagnosticPackageManager(Context context, final IDiagnosticPackageManagerCallbacks callbacks) {
        this.callbacks = callbacks;
        String culture = ApplicationSettings.getInstance(context).getUserProfile().getCulture();
        if (TextUtils.isEmpty(culture)) {
            culture = Locale.getDefault().getLanguage();
        }
        schedulerManager = new ServiceInvokeNotificationSchedulerManager();
        service = new DiagnosticPackageServiceImpl(context, culture, new ClientContainer(),
                new ServiceInvokeNotificationQueueManager(), schedulerManager);
        client = service.register(this);

        // Like a bound service: ready is told on the main thread, after the constructor returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    callbacks.onPMReady();
                }
            }
        });
    }

    /**
     * Disconnects from the service; later requests return false.
     */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        service.unregister(client.getId());
        service.getPackageInstaller().removeEventListener(service);
        schedulerManager.shutdown();
        callbacks.onPMDisconnect();
    }

    public boolean setCulture(String culture) {
        return invoke(DiagnosticPackageServiceImpl.SERVICE_API_SET_CULTURE, culture, culture);
    }

    /**
     * Installs an archive (.zip), or with a "SchemaV1://" prefix copies and installs the packages
     * of a folder, under the root. userData, when given, lets the installer skip a package already
     * installed in that version.
     */
    public boolean install(String path, String installRoot, boolean force, InstallUserData userData) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String request = path + "," + (installRoot == null ? "" : installRoot) + "," + (force ? "1" : "0");
        String encoded = InstallerUserState.encodeUserData(userData);
        if (encoded != null) {
            request += "," + encoded;
        }
        return invoke(DiagnosticPackageServiceImpl.SERVICE_API_INSTALL, request, path);
    }

    /**
     * Uninstalls a package, or several given as "a,b".
     */
    public boolean uninstall(String applicationId) {
        return invoke(DiagnosticPackageServiceImpl.SERVICE_API_UNINSTALL, applicationId, applicationId);
    }

    /**
     * The answer comes to onPMGetPackageInfo with this invoke id.
     */
    public boolean getPackageInfo(String applicationId, String invokeId) {
        return invoke(DiagnosticPackageServiceImpl.SERVICE_API_GET_PACKAGE, applicationId, invokeId);
    }

    /**
     * The menu tree of the installed packages comes to onPMGetPackageTree with this invoke id.
     */
    public boolean getPackageTree(String invokeId) {
        return invoke(DiagnosticPackageServiceImpl.SERVICE_API_GET_PACKAGE_TREE, "", invokeId);
    }

    /**
     * Counts a launch of the package and marks it running.
     */
    public boolean registerPackageLaunched(String applicationId) {
        String time = new SimpleDateFormat(RUN_TIME_FORMAT, Locale.US).format(new Date());
        return invoke(DiagnosticPackageServiceImpl.SERVICE_API_RUN, applicationId + "," + time, applicationId);
    }

    public boolean registerPackageStopped(String applicationId) {
        return invoke(DiagnosticPackageServiceImpl.SERVICE_API_STOP, applicationId, applicationId);
    }

    /**
     * How the package links its dependencies; null when it has no link file.
     */
    public static DiagnosticPackageLinkInfo getLinkInfo(DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null || TextUtils.isEmpty(packageInfo.getInstallPath())
                || TextUtils.isEmpty(packageInfo.getVersionName())) {
            return null;
        }
        File versionDir = new File(packageInfo.getInstallPath(), packageInfo.getVersionName());
        if (new File(versionDir, "link.txt").isFile()) {
            return new DiagnosticPackageLinkInfo(LinkTypes.TXT);
        }
        if (new File(versionDir, "link.json").isFile()) {
            return new DiagnosticPackageLinkInfo(LinkTypes.JSON);
        }
        return null;
    }

    private boolean invoke(String serviceName, String request, String invokeId) {
        if (disposed) {
            return false;
        }
        return service.invoke(client.getId(), serviceName, request, invokeId);
    }

    @Override
    public void onNotification(ServiceInvokeNotification notification) {
        if (disposed || !(notification instanceof DiagnosticPackageServiceNotification)) {
            return;
        }
        DiagnosticPackageServiceNotification n = (DiagnosticPackageServiceNotification) notification;
        String serviceName = n.getServiceName();
        if (DiagnosticPackageServiceImpl.SERVICE_API_GET_PACKAGE.equals(serviceName)) {
            callbacks.onPMGetPackageInfo(n.getPackageInfo(), n);
        } else if (DiagnosticPackageServiceImpl.SERVICE_API_GET_PACKAGE_TREE.equals(serviceName)) {
            callbacks.onPMGetPackageTree(n.getTree(), n);
        } else if (DiagnosticPackageServiceImpl.SERVICE_API_INSTALL.equals(serviceName)) {
            onInstallEvent(n);
        } else if (DiagnosticPackageServiceImpl.SERVICE_API_UNINSTALL.equals(serviceName)) {
            onUninstallEvent(n);
        } else {
            Log.d(TAG, "unexpected notification " + serviceName);
        }
    }

    private void onInstallEvent(DiagnosticPackageServiceNotification n) {
        DiagnosticPackageInstallerEventArguments args = n.getEventArguments();
        if (args == null) {
            return;
        }
        String category = args.getCategory();
        if (CATEGORY_COPY_UDISK.equals(category) || CATEGORY_COPY_COMPATIBLE.equals(category)) {
            if ("PREPARING".equals(args.getActionStatus())) {
                callbacks.onPMBatchInstallPreparing(args);
            } else if ("PROGRESS".equals(args.getActionStatus())) {
                callbacks.onPMBatchInstallProgress(args);
            } else {
                callbacks.onPMBatchInstallCompleted(args);
            }
            return;
        }
        callbacks.onPMInstallCompleted(args.getUri(), !n.isHasError() && args.getSuccess() > 0,
                n.getErrorCode(), n.getErrorText());
    }

    private void onUninstallEvent(DiagnosticPackageServiceNotification n) {
        DiagnosticPackageInstallerEventArguments args = n.getEventArguments();
        if (args == null) {
            return;
        }
        if (!"UninstallBatch".equals(args.getAction())) {
            callbacks.onPMUninstallCompleted(args.getPackageId(), !n.isHasError(), n.getErrorCode(), n.getErrorText());
            return;
        }
        // A batch names only the packages it removed; every requested id gets its answer.
        Set<String> removed = new HashSet<String>();
        if (!TextUtils.isEmpty(args.getPackageId())) {
            removed.addAll(Arrays.asList(args.getPackageId().split(",")));
        }
        List<String> requested = TextUtils.isEmpty(n.getInvokeId())
                ? Arrays.asList(removed.toArray(new String[0])) : Arrays.asList(n.getInvokeId().split(","));
        for (String id : requested) {
            callbacks.onPMUninstallCompleted(id, !n.isHasError() && removed.contains(id), n.getErrorCode(), n.getErrorText());
        }
    }
}
