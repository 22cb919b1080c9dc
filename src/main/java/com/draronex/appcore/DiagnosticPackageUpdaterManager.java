/*
 * Tracks the list of remote diagnostic package updates for the current culture, drives each
 * package through download and install, and reports progress to registered callbacks.
 * addDiagnosisPackages filters the remote list against the installed package cache and builds a
 * state map keyed by CodeNo. It then starts a queue channel on a one-thread executor and a thread
 * that polls download notifications. Download notifications arrive through notifyDownloadProgress,
 * are processed on that thread and start the install; installer results come back through
 * notifyInstallResult, which resolves dependency waits and marks packages processed. Every state
 * carries the currentDominator token, so results belonging to a replaced list are ignored.
 */
package com.draronex.appcore;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.dpack.PackageCacheFactory;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AdvanceQueue;
import com.draronex.diagnostic.fwcom.AdvanceQueueReader;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.json.DraronexJson;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;
import com.draronex.settings.UIPackage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the listener interface so the nested UpdateStateNotificationQueueChannel can hand
 * queued states back here, where they are fanned out to a snapshot of the registered callbacks.
 */
public class DiagnosticPackageUpdaterManager implements IUpdateStateNotificationListener {
    /**
     * ERR_OK (0) is the success value stored in RemotePackageState.errorCode;
     * completeRemotePackageProcess treats it as a successful install, and the reset paths write it
     * back when a package is re-queued.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_EXT_BASE = 10;
    public static final int ERR_DOWNLOAD_CANCELLED = 1;
    public static final int ERR_DOWNLOAD_FAILED = 2;
    public static final int ERR_INSTALL_CANCELLED = 3;
    public static final int ERR_INSTALL_FAILED = 4;
    public static final int ERR_INSTALL_PENDING = 5;

    /**
     * notifyDownloadProgress drops every notification whose service name differs from this value,
     * and downloadRemotePackage tags its requests with the same literal string.
     */
    public static final String DOWNLOAD_SERVICE_NAME = "downloadDiagnosisPackage";

    private static final String TAG = "DiagPackUpdManager";

    /**
     * Directory where packages are downloaded; getPackagePath joins it with the remote FileName,
     * and its free space is checked before a READY package starts downloading.
     */
    private String downloadCacheDir;
    private ApplicationContext applicationContext;
    /**
     * Set in the constructor to the external root in debug environments and to the internal root
     * otherwise, then passed to every install request.
     */
    private String installRoot;
    /**
     * Unfiltered list from the last addDiagnosisPackages call; addPackageToUpgradeCache searches
     * it to bring back a package that filtering dropped or that was never added.
     */
    private List<UpdateSoftWithSecurity> lastRemotePackages;

    /**
     * Current update list keyed by CodeNo; null until a list is built, replaced as a whole by
     * addDiagnosisPackages, and cleared and nulled by clearState. Only getRemotePackageStates and
     * clearState hold the instance monitor while touching it.
     */
    private Map<String, RemotePackageState> remotePackageStates = null;

    /**
     * Successfully installed packages by CodeNo; created in addDiagnosisPackages, filled by
     * completeRemotePackageProcess, pruned by notifyUninstallResult and discarded by reset, always
     * under lastRemotePackageStatesLock.
     */
    private Map<String, RemotePackageState> lastRemotePackageStates;
    private Object lastRemotePackageStatesLock;

    /**
     * Package → the CodeNos it still waits for; an entry is removed once its list becomes empty
     * and the package is started again.
     */
    private ConcurrentHashMap<String, List<String>> dependenciesByPackage;
    /**
     * Dependency → the packages waiting for it; the reverse of dependenciesByPackage, so one
     * install result can find every waiter.
     */
    private ConcurrentHashMap<String, List<String>> dependentsByPackage;
    /**
     * Held while either dependency map is changed, so that both maps are updated together as one
     * step.
     */
    private Object dependenceOperationSync;

    /**
     * Filled by notifyDownloadProgress and drained by DownloadNotificationRunnable, both under
     * downloadNotificationSyncroot.
     */
    private AdvanceQueue<DownloadNotification> downloadNotifications;
    private Object downloadNotificationSyncroot;
    /**
     * Keeps the polling thread alive; set when the thread starts and cleared by stopSchedule,
     * after which the thread exits at the next loop check.
     */
    private AtomicBoolean isBusy;
    /**
     * Created lazily with a single thread and used only to run
     * updateStateNotificationQueueChannel.
     */
    private EventExecutorGroup eventExecutors;
    private UpdateStateNotificationQueueChannel updateStateNotificationQueueChannel;

    // 标识：当前升级列表所属的文化。
    private String currentDominator;
    /**
     * Guarded by synchronizing on the list itself; notification paths copy it first, so callbacks
     * may add or remove listeners while being called.
     */
    private List<IDiagnosticPackageUpdaterManagerCallback> callbacks;

    /**
     * Number of packages completed with ERR_OK since the last list was built; isProcessCompleted
     * compares it with the map size.
     */
    private AtomicInteger processNum;

    /**
     * True while a list is being processed; set by addDiagnosisPackages and cleared by
     * whenProcessCompleted.
     */
    private AtomicBoolean working = new AtomicBoolean(false);

    /**
     * When the UI supports conditional push, batched states are delivered only while this flag is
     * set by careUpgradeState.
     */
    private AtomicBoolean isClientListening;

    /**
     * The channel built here reads the UI package version once, so the batch and conditional push
     * modes stay fixed for this manager's lifetime. currentDominator starts empty so that the
     * first addDiagnosisPackages call generates a token.
     */
    public DiagnosticPackageUpdaterManager(ApplicationContext context, String downloadCacheDir) {
        this.applicationContext = context;
        this.downloadCacheDir = downloadCacheDir;

        processNum = new AtomicInteger(0);
        callbacks = new ArrayList<IDiagnosticPackageUpdaterManagerCallback>();

        if (applicationContext.getEnvironmentBuilder().getEnvironment().isDebug()) {
            installRoot = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context.getContext());
        } else {
            installRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(applicationContext.getContext());
        }
        updateStateNotificationQueueChannel = new UpdateStateNotificationQueueChannel(this, context);
        dependenciesByPackage = new ConcurrentHashMap<String, List<String>>();
        dependentsByPackage = new ConcurrentHashMap<String, List<String>>();
        dependenceOperationSync = new Object();

        downloadNotifications = new AdvanceQueue<DownloadNotification>();
        downloadNotificationSyncroot = new Object();
        isBusy = new AtomicBoolean(false);

        currentDominator = "";

        isClientListening = new AtomicBoolean(false);

        lastRemotePackageStatesLock = new Object();
    }

    /**
     * Reports the working flag only when the profile's previous culture is non-empty and equal to
     * the current culture. For example, a previous culture of "en" with a current one of "de"
     * returns false even while working; an empty previous culture also returns false.
     */
    public boolean isWorking() {
        if (!TextUtils.isEmpty(applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getPreCulture())) {
            if (TextUtils.equals(applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getPreCulture(),
                    applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture())) {
                return working.get();
            }
            return false;
        } else {
            return false;
        }

    }

    /**
     * Returns a new list in HashMap order, not in index order, leaving out packages already
     * installed successfully and packages the config manager reports as deleted. Returned states
     * that carry error 30002 are reset to 0 in place, which changes the shared objects as well.
     */
    public synchronized List<RemotePackageState> getRemotePackageStates() {
        List<RemotePackageState> packageStates = new ArrayList<RemotePackageState>();
        if (remotePackageStates != null && remotePackageStates.size() > 0) {
            Iterator iterator = remotePackageStates.values().iterator();
            while (iterator.hasNext()) {
                RemotePackageState value = (RemotePackageState) iterator.next();
                if ((value.getErrorCode() == 0 && value.getState() == RemotePackageState.PROCESSED) || applicationContext.getDiagnosticConfigManager().checkIsDelPackage(value.getRemotePackage().CodeNo)) {
                    //  do nothing
                } else {
                    if (value.getErrorCode() == 30002) {
                        value.setErrorCode(0);
                    }
                    packageStates.add(value);
                }
            }
        }
        return packageStates;
    }

    /**
     * Hands out the live map itself, which may be null; clearState empties that same instance.
     */
    public Map<String, RemotePackageState> getAllRemotePackageStates() {
        return remotePackageStates;
    }

    /**
     * Calls downloadAndInstall for every state, pausing briefly between calls. Only READY or
     * WAIT_DEPENDENCE states start a download; a state whose file is already cached goes straight
     * to install.
     */
    public void downloadAndInstallAll() {
        UMengHelper.onEvent(UMengEvent.UpdateAll);
        if (remotePackageStates == null || remotePackageStates.size() == 0) {
            return;
        }
        Iterator iterator = remotePackageStates.values().iterator();
        while (iterator.hasNext()) {
            RemotePackageState packageState = (RemotePackageState) iterator.next();
            downloadAndInstall(packageState);
            MiscUtils.sleep(2);
        }
    }


    public void downloadAndInstall(String appId) {
        if (remotePackageStates == null || remotePackageStates.size() == 0 || TextUtils.isEmpty(appId)) {
            return;
        }
        RemotePackageState packageState = remotePackageStates.get(appId);
        if (packageState == null) {
            packageState = new RemotePackageState();
            packageState.setErrorCode(30104);
            DiagnosticPackageMenuNode menuRoot = applicationContext.getLocalPackageCache().getCacheObject();
            UpdateSoftWithSecurity orPkg = new UpdateSoftWithSecurity();
            orPkg.CodeNo = appId;
            packageState.setRemotePackage(orPkg);
        } else {
            // A known package is started first. Then each dependency listed by its locally
            // installed entry is also started when that dependency is in the remote list and is
            // either not installed or installed with a version name different from the remote
            // Version; for example, local B 1.0 against remote B 1.1 starts B.
            downloadAndInstall(packageState);
            DiagnosticPackageMenuNode menuRoot = applicationContext.getLocalPackageCache().getCacheObject();
            DiagnosticPackageInfo orPkg = DiagnosticPackageMenuNode.findDiagnosticPackage(menuRoot, packageState.getRemotePackage().CodeNo);
            if (orPkg != null && orPkg.getDependencies() != null) {
                for (String item : orPkg.getDependencies()) {
                    DiagnosticPackageInfo localPackageInfo = DiagnosticPackageMenuNode.findDiagnosticPackage(menuRoot, item);
                    RemotePackageState dependencyState = remotePackageStates.get(item);
                    if (dependencyState != null && (localPackageInfo == null || !localPackageInfo.getVersionName().equals(dependencyState.getRemotePackage().Version))) {
                        downloadAndInstall(dependencyState);
                    }
                }
            }
        }
    }

    /**
     * The result is whatever the download service's cancelAll returns for this id.
     */
    public boolean downloadCancel(String appId) {
        return applicationContext.getDownloadService().cancelAll(appId);
    }

    /**
     * A READY package is refused when free space is known (not -1) and below 50 MB: it stays
     * READY, gets error 10154 and is reported. For example, 30 MB free sets 10154 and no download
     * is sent.
     */
    public void downloadAndInstall(RemotePackageState remotePackageState) {
        if (remotePackageState.getState() == RemotePackageState.READY) {
            long size = FileUtils.queryStorageAvailableSpace(downloadCacheDir);
            if (size != -1 && FileUtils.ConvertSize(size, FileUtils.FileUnits.MB) < 50) {
                remotePackageState.setState(RemotePackageState.READY);
                remotePackageState.setProgress(0);
                remotePackageState.setErrorCode(10154);
                triggerStateChangeCallbacks(remotePackageState);

                return;
            }
        }

        if (remotePackageState != null) {
            // A non-empty file already at the package path is installed directly unless a download
            // or install is in progress, which reuses an earlier download. Without a file, only
            // READY or WAIT_DEPENDENCE states download; INSTALLING and PROCESSED states are left
            // unchanged.
            if (remotePackageState.getState() != RemotePackageState.DOWNLOADING && remotePackageState.getState() != RemotePackageState.INSTALLING
                    && existsLocalFile(getPackagePath(remotePackageState))) {
                remotePackageState.setState(RemotePackageState.INSTALLING);
                installRemotePackage(remotePackageState);
            } else {
                if (remotePackageState.getState() == RemotePackageState.READY || remotePackageState.getState() == RemotePackageState.WAIT_DEPENDENCE) {
                    downloadRemotePackage(remotePackageState);
                }
            }
        }
    }


    /**
     * Stops the polling thread at its next check, lets the channel drain its queue and stop, then
     * drops the current list.
     */
    public void stopSchedule() {
        isBusy.set(false);
        updateStateNotificationQueueChannel.close();

        clearState();
    }

    /**
     * 设置客户端正在关注安装状态
     */
    public void careUpgradeState() {
        // Idempotent; while set, batched states are pushed even in conditional mode.
        if (isClientListening.get()) {
            return;
        }
        isClientListening.set(true);
    }

    /**
     * 设置客户端不再关注安装状态，不通知安装状态到调用者
     */
    public void donotCareUpgradeState() {
        // Idempotent; when conditional push is active, batches are still cleared on schedule but
        // not delivered.
        if (!isClientListening.get()) {
            return;
        }
        isClientListening.set(false);
    }

    /**
     * On a culture change, downloads are cancelled and a new dominator token is generated before
     * the new list is requested, so late results for the old list fail the dominator checks.
     * Processing is always stopped and the record of successful installs is discarded.
     */
    public void reset(boolean cultureChanged) {
        if (cultureChanged) {
            cancelCurrentDownloadTasks();

            changeDominator();
        }

        whenProcessCompleted();

        synchronized (lastRemotePackageStatesLock) {
            if (lastRemotePackageStates != null) {
                lastRemotePackageStates.clear();
                lastRemotePackageStates = null;
            }
        }

        if (cultureChanged)
            pullRemoteUpdateList();
    }

    private void cancelCurrentDownloadTasks() {
        // Cancels through the download service with this fixed id string.
        String cancelInvokeId = "cancel_invoke_id";
        downloadCancel(cancelInvokeId);
    }

    /**
     * Re-adds one package from the unfiltered last list by CodeNo, skipping null entries. An
     * existing PROCESSED state is reset to a clean READY; an existing state in any other phase is
     * left unchanged.
     */
    public void addPackageToUpgradeCache(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }

        if (lastRemotePackages == null || lastRemotePackages.size() == 0) {
            return;
        }

        UpdateSoftWithSecurity updateSoft = null;
        for (int i = 0; i < lastRemotePackages.size(); i++) {
            if (lastRemotePackages.get(i) == null) {

            } else if (lastRemotePackages.get(i).CodeNo.equals(appId)) {
                updateSoft = lastRemotePackages.get(i);
                break;
            }
        }

        if (updateSoft == null) {
            return;
        }

        RemotePackageState rps = findRemotePackageState(appId);
        if (rps != null) {
            if (rps.getState() == RemotePackageState.PROCESSED) {
                rps.setState(RemotePackageState.READY);
                rps.setProgress(0);
                rps.setErrorText("");
                rps.setErrorCode(ERR_OK);
            }

            return;
        }

        if (remotePackageStates == null) {
            remotePackageStates = new HashMap<String, RemotePackageState>();
        }

        // A new state gets the current map size as its index; for example, with three states
        // present the added one has index 3.
        rps = RemotePackageState.createAndInitFromRemotePackage(remotePackageStates.size(), updateSoft, currentDominator);

        remotePackageStates.put(rps.getRemotePackage().CodeNo, rps);
    }

    //region method callback handle

    /**
     * 获取客户端注册的回调接口
     *
     * @return 客户端注册的回调接口列表
     */
    public List<IDiagnosticPackageUpdaterManagerCallback> getCallbacks() {
        // Returns the live list; a caller iterating it should synchronize on the list, as this
        // class does.
        return callbacks;
    }

    /**
     * 添加升级管理器状态监听器
     *
     * @param callback 监听器
     */
    public void addStateListener(IDiagnosticPackageUpdaterManagerCallback callback) {
        // Null callbacks and callbacks already registered are ignored.
        synchronized (callbacks) {
            if (callback == null) return;
            if (callbacks.contains(callback)) return;
            callbacks.add(callback);
        }
    }

    public void removeStateListener(IDiagnosticPackageUpdaterManagerCallback callback) {
        synchronized (callbacks) {
            if (callback == null) return;
            if (!callbacks.contains(callback)) return;
            callbacks.remove(callback);
        }
    }

    /**
     * Goes through the channel queue rather than calling the callbacks directly; the state is
     * dropped when the channel is not running or is already queued.
     */
    private void triggerStateChangeCallbacks(RemotePackageState packageState) {
        updateStateNotificationQueueChannel.enqueue(packageState);
    }

    /**
     * Called synchronously on the caller's thread with a copy of the listeners; an exception from
     * one callback is swallowed so the others still run.
     */
    private void triggerStateListPreparedCallbacks(List<RemotePackageState> packageStateList) {
        List<IDiagnosticPackageUpdaterManagerCallback> snapshot;
        synchronized (callbacks) {
            snapshot = new ArrayList<IDiagnosticPackageUpdaterManagerCallback>(callbacks);
        }
        for (IDiagnosticPackageUpdaterManagerCallback cb : snapshot) {
            try {
                cb.updaterStateListPrepared(packageStateList);
            } catch (Exception exp) {
            }
        }
    }

    /**
     * Runs on the channel thread for each state when batch push is off.
     */
    @Override
    public void onUpdateStateNotification(RemotePackageState state) {
        List<IDiagnosticPackageUpdaterManagerCallback> snapshot;
        synchronized (callbacks) {
            snapshot = new ArrayList<IDiagnosticPackageUpdaterManagerCallback>(callbacks);
        }
        for (IDiagnosticPackageUpdaterManagerCallback cb : snapshot) {
            try {
                cb.updaterStateChange(state);
            } catch (Exception exp) {
            }
        }
    }

    /**
     * Runs on the channel thread with the current batch; the same list is cleared after delivery,
     * so callbacks should copy it if they keep it.
     */
    @Override
    public void onUpdateStatesNotification(List<RemotePackageState> state) {
        List<IDiagnosticPackageUpdaterManagerCallback> snapshot;
        synchronized (callbacks) {
            snapshot = new ArrayList<IDiagnosticPackageUpdaterManagerCallback>(callbacks);
        }
        for (IDiagnosticPackageUpdaterManagerCallback cb : snapshot) {
            try {
                cb.updaterBatchStateChange(state);
            } catch (Exception exp) {
            }
        }
    }

    //endregion

    private boolean checkLanguage(List<UpdateSoftWithSecurity> remotePackages) {
        // True when either side is empty; otherwise it compares the LanguageCode of the first
        // state in map order with that of the first remote package. For example, a map in "en" and
        // a new list in "de" returns false, which forces a rebuild.
        if (remotePackageStates != null && remotePackageStates.values() != null && remotePackageStates.values().size() != 0) {
            if (remotePackages != null && remotePackages.size() != 0) {
                for (RemotePackageState rps : remotePackageStates.values()) {
                    return rps.getRemotePackage().LanguageCode.equals(remotePackages.get(0).LanguageCode);
                }
            }
        }
        return true;
    }

    public void addDiagnosisPackages(List<UpdateSoftWithSecurity> remotePackages) {
        if (TextUtils.isEmpty(currentDominator)) {
            changeDominator();
        }
        List<RemotePackageState> checkStatusRemotePackageStates = new ArrayList<RemotePackageState>();
        // An empty list, or any list that arrives while working, only re-reports the existing
        // states as long as the languages match and a map exists; a different language falls
        // through and rebuilds the list.
        if (remotePackages == null || remotePackages.size() == 0 || working.get()) {
            if (checkLanguage(remotePackages)) {
                if (remotePackageStates != null) {
                    checkStatusRemotePackageStates.addAll(remotePackageStates.values());
                    triggerStateListPreparedCallbacks(checkStatusRemotePackageStates);
                    checkStatusRemotePackageStates.clear();
                    return;
                }
            }
        }
        // Drops the previous map and raw list before the new list is stored.
        clearState();
        synchronized (lastRemotePackageStatesLock) {
            if (lastRemotePackageStates == null) {
                lastRemotePackageStates = new HashMap<String, RemotePackageState>();
            }
        }

        if (lastRemotePackages != null)
            lastRemotePackages.clear();

        if (remotePackages == null) {
            Log.e(TAG, ">>>>>>>>>>Request to an empty list(remotePackages)");
            remotePackages = new ArrayList<UpdateSoftWithSecurity>();
        }

        // 保留原始列表，供 addPackageToUpgradeCache 使用。
        lastRemotePackages = remotePackages;

        remotePackages = filterRemotePackages(remotePackages);
        // With nothing to upgrade, the prepared callbacks receive an empty list, because
        // clearState has just dropped the map.
        if (remotePackages == null || remotePackages.size() == 0) {
            if (remotePackageStates != null) {
                checkStatusRemotePackageStates.addAll(remotePackageStates.values());
            }
            triggerStateListPreparedCallbacks(checkStatusRemotePackageStates);
            return;
        }

        // Reset before the new map exists so that completion is counted against the new list's
        // size.
        processNum.set(0);
        // Entries that are null or have an empty FilePath are skipped, so the map can be smaller
        // than the filtered list.
        remotePackageStates = RemotePackageState.createAndInitFromRemotePackages(remotePackages, currentDominator);

        checkStatusRemotePackageStates.addAll(remotePackageStates.values());
        triggerStateListPreparedCallbacks(checkStatusRemotePackageStates);

        // The channel's run returns at once if it is already running, and the polling thread is
        // started only when it is not busy.
        if (remotePackageStates != null && remotePackageStates.size() > 0) {
            working.set(true);
            if (eventExecutors == null) {
                eventExecutors = new DefaultEventExecutorGroup(1);
            }
            eventExecutors.submit(updateStateNotificationQueueChannel);
            processDownloadNotificationIfNecessary();

            /*如果配置了自动下载和安装其他应用升级包*/
            if (applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().isAutoDownloadAndInstallAvailableNewPackages()) {
                downloadAndInstallAll();
            }
        }
    }

    public void notifyDownloadProgress(DownloadNotification dn) {
        // Rejects null notifications, notifications without a URL, notifications from other
        // services and START events; the rest are queued for the polling thread.
        if (dn == null || TextUtils.isEmpty(dn.getUrl()) || !DOWNLOAD_SERVICE_NAME.equals(dn.getServiceName())) {
            return;
        }

        if (dn.getState().equals("START")) {
            return;
        }

        synchronized (downloadNotificationSyncroot) {
            downloadNotifications.enqueue(dn);
        }
    }

    /**
     * @return 当前实例不能处理时返回false，否则返回true。
     */
    public boolean notifyInstallResult(String tempPackageFile, boolean success, int errCode, String errText) {
        // The state is matched by the file name of the installer's temporary path. On success the
        // local cache is told the package is installed even when the state belongs to an older
        // list.
        RemotePackageState rps = findRemotePackageStateByFileName(new File(tempPackageFile).getName());
        if (rps == null) {
            return false;
        }

        if (success) {
            applicationContext.getLocalPackageCache().packageInstalled(rps.getRemotePackage().CodeNo);
        }

        // Returning false tells the caller that this manager did not take the result, either
        // because the file is unknown or because the state belongs to a replaced list.
        if (!rps.getDominator().equals(currentDominator)) {
            /*这些通知不是当前页面的，直接无视掉。*/
            return false;
        }

        String appId = rps.getRemotePackage().CodeNo;
        if (!success) {
            // Error code 1 with a text means the installer lists the missing dependencies as a
            // JSON array of CodeNo strings. Both maps are recorded: dependenciesByPackage maps this
            // package to what it waits for, and dependentsByPackage maps each dependency back to
            // its waiters. For example, if A needs B and C, the maps hold A→[B,C], B→[A] and
            // C→[A].
            if (errCode == 1 && !TextUtils.isEmpty(errText)) {
                rps.setState(RemotePackageState.WAIT_DEPENDENCE);
                List<String> dependencies = JSON.parseArray(errText, String.class);
                synchronized (dependenceOperationSync) {
                    addToTraceList(dependenciesByPackage, appId, dependencies);
                    for (String item : dependencies) {
                        addToTraceList(dependentsByPackage, item, appId);
                    }
                }
                // Dependencies are started outside the lock through downloadAndInstall(String),
                // which also handles their own dependencies.
                for (String item : dependencies) {
                    downloadAndInstall(item);
                }

                errText = "dependencies not ready";
                // Code 10152 is not one of the final codes in completeRemotePackageProcess, so the
                // state stays WAIT_DEPENDENCE and is only reported, not counted as processed.
                rps.setErrorCode(10152);
            } else {
                // 安装失败时，依赖它的升级包也一起标记为失败。
                rps.setErrorCode(10153);
                synchronized (dependenceOperationSync) {
                    if (dependentsByPackage.containsKey(appId)) {
                        List<String> dependents = dependentsByPackage.get(appId);
                        if (dependents != null && dependents.size() > 0) {
                            for (String item : dependents) {
                                RemotePackageState aliasState = findRemotePackageState(item);
                                if (aliasState == null) {
                                    continue;
                                }
                                aliasState.setErrorCode(10153);
                                completeRemotePackageProcess(aliasState);
                            }

                            errText = "one or more alias packages install failed.";
                        }
                    }
                }
            }

            rps.setErrorText(errText);
        } else {
            // Each waiter drops this package from its pending list and is started once the list is
            // empty. For example, with A→[B,C], B succeeding leaves A→[C]; C succeeding then
            // empties the list, removes A and starts it again.
            List<String> waitingInstallList = new ArrayList<String>();
            synchronized (dependenceOperationSync) {
                if (dependentsByPackage.containsKey(appId)) {
                    List<String> dependents = dependentsByPackage.get(appId);
                    if (dependents != null && dependents.size() > 0) {
                        for (String item : dependents) {
                            List<String> dependencies = dependenciesByPackage.get(item);
                            if (dependencies == null || dependencies.size() == 0) {
                                dependenciesByPackage.remove(item);
                                waitingInstallList.add(item);
                            } else {
                                dependencies.remove(appId);
                                if (dependencies.size() == 0) {
                                    dependenciesByPackage.remove(item);
                                    waitingInstallList.add(item);
                                }
                            }
                        }
                    }

                    // The package no longer has waiters after this pass, so its reverse entry is
                    // removed.
                    dependentsByPackage.remove(appId);
                }
            }
            if (waitingInstallList.size() > 0) {
                for (String item : waitingInstallList) {
                    downloadAndInstall(item);
                }
            }
            waitingInstallList.clear();
            rps.setErrorCode(ERR_OK);
            rps.setErrorText("");
        }

        // Both outcomes end here, so the state is reported and counted toward completion.
        completeRemotePackageProcess(rps);

        return true;
    }

    /**
     * Forgets a recorded successful install; unknown ids or a missing record change nothing.
     */
    public void notifyUninstallResult(String appId) {
        synchronized (lastRemotePackageStatesLock) {
            try {
                if (lastRemotePackageStates != null && lastRemotePackageStates.containsKey(appId)) {
                    lastRemotePackageStates.remove(appId);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Starts at most one polling thread; a later call while the flag is set does nothing.
     */
    private void processDownloadNotificationIfNecessary() {
        if (isBusy.get()) {
            return;
        }

        isBusy.set(true);
        DownloadNotificationRunnable runnable = new DownloadNotificationRunnable(this);
        new Thread(runnable).start();
    }

    private void processDownloadNotification(DownloadNotification notification) {
        RemotePackageState state;
        // The user state carries the CodeNo set in downloadRemotePackage; without it the state is
        // found by its full URL.
        if (TextUtils.isEmpty(notification.getUserState())) {
            state = findRemotePackageStateByUrl(notification.getUrl());
        } else {
            state = remotePackageStates != null ? remotePackageStates.get(notification.getUserState()) : null;
        }

        if (state == null) {
            return;
        }

        // Notifications for states that are not DOWNLOADING, or that belong to an older list, are
        // ignored.
        if (state.getState() != RemotePackageState.DOWNLOADING)
            return;

        if (!state.getDominator().equals(currentDominator)) {
            /*这些通知不是当前页面的，直接无视掉。*/
            return;
        }

        if (notification.isCanceled() || notification.isHasError()) {
            // A cancel is stored as 10150, any other error as the notification's own code, and
            // both complete the package.
            state.setErrorCode(notification.isCanceled() ? 10150 : notification.getErrorCode());

            state.setErrorText(notification.getErrorText());

            completeRemotePackageProcess(state);

            Log.d(TAG, "download error for " + notification.getUrl());

            if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                Log.d(TAG, "network invalid,reset UpdaterManager...");
            }
        } else if (notification.getState().equals("START")) {

        } else if (notification.getState().equals("PROGRESS")) {
            state.setProgress(notification.getProgress());
            triggerStateChangeCallbacks(state);
        } else if (notification.getState().equals("FINISH")) {

        } else if (notification.getState().equals("END")) {
            // The file is checked up to three times, 100 ms apart. If it appears, the state
            // becomes INSTALLING at 100% and the install is requested; if it never appears, the
            // state is left DOWNLOADING.
            for (int workPos = 3; workPos > 0; workPos--) {
                if (new File(notification.getTargetPath()).exists()) {
                    Log.d(TAG, "download end for " + notification.getUrl());

                    notification.setInstall(true);
                    state.setState(RemotePackageState.INSTALLING);
                    state.setProgress(100);
                    triggerStateChangeCallbacks(state);  /*下载完成后即将触发安装，所以此处立刻设置为"安装中"状态。*/

                    installRemotePackage(state);

                    return;
                }

                /*通知可能先于文件到达，稍等后重试。*/
                Log.d(TAG, "file download ok,but not exist." + notification.getTargetPath());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exp) {
                }
            }
        }
    }


    private RemotePackageState findRemotePackageState(String appId) {
        if (remotePackageStates == null)
            return null;

        return remotePackageStates.get(appId);
    }

    /**
     * Linear scan by FileName; an exception during the scan is printed and null is returned.
     */
    private RemotePackageState findRemotePackageStateByFileName(String fileName) {
        if (remotePackageStates == null)
            return null;

        RemotePackageState result = null;
        try {
            Iterator iterator = remotePackageStates.values().iterator();
            RemotePackageState rps;
            while (iterator.hasNext()) {
                rps = (RemotePackageState) iterator.next();
                if (rps.getRemotePackage().FileName.equals(fileName)) {
                    result = rps;
                    break;
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return result;
    }

    /**
     * Rebuilds each URL as FilePath + FileName, the same concatenation downloadRemotePackage
     * sends, so a notification with only a URL maps back to its state.
     */
    private RemotePackageState findRemotePackageStateByUrl(String url) {
        if (remotePackageStates == null)
            return null;

        RemotePackageState result = null;
        try {
            Iterator iterator = remotePackageStates.values().iterator();
            RemotePackageState rps;
            UpdateSoftWithSecurity rpInfo;
            String page;
            while (iterator.hasNext()) {
                rps = (RemotePackageState) iterator.next();
                rpInfo = rps.getRemotePackage();
                page = rpInfo.FilePath + rpInfo.FileName;
                if (page.equals(url)) {
                    result = rps;
                    break;
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return result;
    }


    //region check&copy&rename

    private void downloadRemotePackage(RemotePackageState remotePackage) {
        // Set before the request so that a repeated downloadAndInstall call does not send a second
        // download for this package.
        remotePackage.setState(RemotePackageState.DOWNLOADING);

        DownloadParameter downloadParameter = new DownloadParameter();
        downloadParameter.setServiceName(("downloadDiagnosisPackage"));
        downloadParameter.setUrls(new String[]{remotePackage.getRemotePackage().FilePath + remotePackage.getRemotePackage().FileName});
        downloadParameter.setTargetDir(downloadCacheDir);
        downloadParameter.setShowProgress(true);
        // The CodeNo travels as the user state so that processDownloadNotification can find the
        // state by key.
        downloadParameter.setUserState(remotePackage.remotePackage.CodeNo);

        FileUtils.createDir(downloadParameter.getTargetDir()); /*防止目录不存在*/
        applicationContext.getDownloadService().download(downloadParameter);
    }

    /**
     * Marks the package INSTALLING at 100%, then asks the package manager to install the cached
     * file into installRoot. The result is handled in notifyInstallResult, which finds this state
     * by file name.
     */
    private void installRemotePackage(RemotePackageState remotePackage) {
        if (remotePackage == null) {
            return;
        }

        remotePackage.setState(RemotePackageState.INSTALLING);

        if (remotePackage.getProgress() < 100) {
            remotePackage.setProgress(100);
        }

        // When the diagnostic service is available, the running program is checked first on the
        // real or the dummy service; if its id equals this CodeNo, the package completes with
        // 10151 and its file is kept for a later attempt.
        if (applicationContext.getEnvironmentBuilder().getEnvironment().isDavmServiceAvailable()) {
            DiagnosticPackageInfo runningDp;
            if (!applicationContext.isUseDummyDavm()) {
                runningDp = applicationContext.getDavmService().getRunningPackage();    /*安装前检查该诊断程序是否正在运行。*/
            } else {
                runningDp = applicationContext.getDavmDummyService().getRunningPackage();
            }
            if (runningDp != null) {
                if (runningDp.getApplicationId().equals(remotePackage.getRemotePackage().CodeNo)) {
                    remotePackage.setErrorCode(10151);
                    remotePackage.setErrorText("diagnosis program is running.");

                    completeRemotePackageProcess(remotePackage);

                    return;
                }
            }
        } else {
            Log.d(TAG, "davm service not available for check package running." + remotePackage.getRemotePackage().CodeNo);
        }

        Log.d(TAG, "request to install " + getPackagePath(remotePackage));

        String installFullPath = getPackagePath(remotePackage);

        applicationContext.getDiagnosticPackageManager().install(
                installFullPath, installRoot, false, remotePackage.toInstallUserData());
    }

    /**
     * A file whose size from FileUtils.getFileSize(path, 2) is below 1 is deleted and treated as
     * absent, so the package downloads again instead of installing an empty file.
     */
    private boolean existsLocalFile(String fileFullPath) {
        if (FileUtils.getFileSize(fileFullPath, 2) < 1) {
            FileUtils.deleteFile(fileFullPath);
            return false;
        }

        return FileUtils.fileExists(fileFullPath);
    }

    /**
     * Adds a separator only when needed; for example "/cache" and "A.zip" give "/cache/A.zip", and
     * so does "/cache/".
     */
    private String getPackagePath(RemotePackageState remotePackageState) {
        return downloadCacheDir.endsWith("/") ? (downloadCacheDir + remotePackageState.getRemotePackage().FileName) :
                (downloadCacheDir + "/" + remotePackageState.getRemotePackage().FileName);
    }

    //endregion

    private boolean isProcessCompleted() {
        // 判断所有的升级包是否全部处理完毕。
        return !working.get() || remotePackageStates == null ||
                remotePackageStates.size() == 0 || processNum.get() >= remotePackageStates.size();
    }

    /**
     * Clears working first, then stops the polling thread and channel and drops the current list.
     */
    private void whenProcessCompleted() {
        working.set(false);

        stopSchedule();
    }

    /**
     * Does nothing for PROCESSED states, so a package is counted at most once. Success increments
     * processNum and records the state among successful installs.
     */
    private void completeRemotePackageProcess(RemotePackageState state) {
        if (state.getState() == RemotePackageState.PROCESSED) {
            return;
        }

        int errCode = state.getErrorCode();

        if (errCode == ERR_OK) {
            processNum.incrementAndGet();

            synchronized (lastRemotePackageStatesLock) {
                try {
                    lastRemotePackageStates.put(state.remotePackage.CodeNo, state);//保存升级信息
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Only these codes make the state PROCESSED; others such as 10152 keep the current state
        // and are only reported.
        if (errCode == ERR_OK ||
                errCode == 10153 ||
                errCode == 10150 ||
                errCode == 30002 ||
                errCode == 30003 ||
                errCode == 30004 ||
                errCode == 10151) {

            state.setState(RemotePackageState.PROCESSED);

            if (errCode != 10151 && errCode != 30003 &&
                    errCode != 30002) {  /*安装程序在合适的时机可以进行二次安装，这里不能删除安装文件。*/
                // 删除下载的实体包文件。
                try {
                    String tmpd = getPackagePath(state);
                    // For example "/cache/A.ZIP" becomes "/cache/A.zip" before the file is
                    // deleted.
                    if (tmpd.endsWith(".ZIP")) {
                        tmpd = tmpd.replaceFirst("\\.ZIP", ".zip");
                    }
                    FileUtils.deleteFile(tmpd);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }

        triggerStateChangeCallbacks(state);
        Log.d(TAG, "processed number :" + processNum.get());
        // processNum counts only successes; for example, with three packages where one fails, it
        // stops at 2 and this check is not met on this path.
        if (isProcessCompleted()) {
            Log.d(TAG, "process completed.");
            whenProcessCompleted();
        }
    }


    /**
     * Builds a file-based package cache for the profile culture and keeps each remote package that
     * is not installed for that culture or whose installed version is older.
     */
    private List<UpdateSoftWithSecurity> filterRemotePackages(List<UpdateSoftWithSecurity> remotePackages) {
        Log.d(TAG, "The cache is empty and local filtering is used");
        List<UpdateSoftWithSecurity> results = new ArrayList<UpdateSoftWithSecurity>();
        String culture = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        IPackageCache packageCache = PackageCacheFactory.buildFilePackageCacheEx(culture, ContextHolder.getContext());
        DiagnosticPackageInfo installedPackage;

        for (int i = 0; i < remotePackages.size(); i++) {
            installedPackage = packageCache.filterByCulture(culture, remotePackages.get(i).CodeNo);
            // Both versions are lowercased so that a leading "V" is handled the same way as "v" in
            // isNeedUpgrade.
            if (installedPackage == null || isNeedUpgrade(installedPackage.getVersionName().toLowerCase(), remotePackages.get(i).Version.toLowerCase())) {
                // 未安装或版本低于升级包时加入列表。
                results.add(remotePackages.get(i));
            }
        }

        return results;
    }

    /**
     * Empty versions, and comparisons that throw, count as needing an upgrade. A leading "v" is
     * stripped from the one side that has it: "v1.2" against "1.3" compares "1.2" with "1.3";
     * "1.2" against "v1.3" compares "1.2" with "1.3"; when both have "v", both keep it.
     */
    private boolean isNeedUpgrade(String installedVersion, String packageVersion) {
        if (TextUtils.isEmpty(installedVersion) || TextUtils.isEmpty(packageVersion)) {
            return true;
        }

        if (installedVersion.startsWith("v")) {
            installedVersion = packageVersion.startsWith("v") ? installedVersion : installedVersion.substring(1);
        } else if (packageVersion.startsWith("v")) {
            packageVersion = packageVersion.substring(1);
        }

        try {
            return MiscUtils.numericVersionCompare(installedVersion, packageVersion) < 0;
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return true;
    }

    /**
     * Static, so it reaches the manager only through the given reference. It takes at most one
     * notification per loop under the lock and processes it outside the lock, so
     * notifyDownloadProgress is never blocked by a slow install request.
     */
    private static class DownloadNotificationRunnable implements Runnable {
        private DiagnosticPackageUpdaterManager diagnosticPackageUpdaterManager;

        public DownloadNotificationRunnable(DiagnosticPackageUpdaterManager manager) {
            diagnosticPackageUpdaterManager = manager;
        }

        @Override
        public void run() {
            DownloadNotification data;
            Log.d(TAG, "start download notification thread " + Thread.currentThread().getId());
            while (diagnosticPackageUpdaterManager.isBusy.get()) {
                synchronized (diagnosticPackageUpdaterManager.downloadNotificationSyncroot) {
                    data = diagnosticPackageUpdaterManager.downloadNotifications.dequeue();
                }

                if (data != null) {
                    diagnosticPackageUpdaterManager.processDownloadNotification(data);
                }

                MiscUtils.sleep(2);
            }

            Log.d(TAG, "end download notification thread " + Thread.currentThread().getId());
        }
    }

    /**
     * Non-static inner class: it reads the outer isClientListening flag. The run flag is set only
     * inside run, so states enqueued before the executor starts the channel are rejected.
     */
    public class UpdateStateNotificationQueueChannel implements Runnable {
        private AtomicBoolean isRunning;
        private AdvanceQueue<RemotePackageState> queue;
        private IUpdateStateNotificationListener listener;
        private boolean supportBatchPush;
        private boolean supportConditionalPush;
        private long lastBatchPushTime;
        private List<RemotePackageState> batchStates;
        private ApplicationContext applicationContext;

        public UpdateStateNotificationQueueChannel(IUpdateStateNotificationListener listener, ApplicationContext applicationContext) {
            isRunning = new AtomicBoolean(false);
            queue = new AdvanceQueue<RemotePackageState>();
            this.listener = listener;

            lastBatchPushTime = System.currentTimeMillis();
            batchStates = new ArrayList<RemotePackageState>();
            this.applicationContext = applicationContext;

            supportBatchPush = this.uiSupportBatchPush();
            supportConditionalPush = this.uiSupportConditionalPush();
        }

        public void close() {
            isRunning.set(false);
        }

        /**
         * RemotePackageState does not override equals, so the check is by identity; a state
         * already queued is not added twice, and its latest fields are read when it is dequeued.
         */
        public boolean enqueue(RemotePackageState o1) {
            if (!isRunning.get())
                return false;

            if (!queue.contains(o1)) {
                queue.enqueue(o1);
                return true;
            }

            return false;
        }

        @Override
        public void run() {
            // Guards against a second run on the same channel; the loop keeps going after close()
            // until the queue is empty.
            if (isRunning.get() || queue == null)
                return;

            isRunning.set(true);

            AdvanceQueueReader<RemotePackageState> reader = queue.getReader();

            RemotePackageState packageState;
            while (isRunning.get() || !queue.isEmpty()) {
                try {
                    packageState = reader.read();
                    if (packageState != null) {
                        if (!supportBatchPush) {
                            // A failed final state is shown as READY at 0% but keeps its error
                            // code for the callback; afterwards the error is cleared as well, so
                            // downloadAndInstall, which only downloads READY states, can retry it.
                            boolean isResolveError = packageState.isDownloadAndInstallFailed();/*升级包安装失败需要重置状态，便于重新安装。*/
                            if (listener != null) {
                                if (isResolveError) {
                                    packageState.setState(RemotePackageState.READY);
                                    packageState.setProgress(0);
                                }
                                listener.onUpdateStateNotification(packageState);
                            }

                            if (isResolveError) {
                                /*升级包安装失败需要重置状态，便于重新安装。*/
                                packageState.setState(RemotePackageState.READY);
                                packageState.setErrorCode(0);
                                packageState.setErrorText("");
                                packageState.setProgress(0);
                            }
                        } else {
                            // In batch mode states are collected and pushed on the timer rather
                            // than one by one.
                            if (!batchStates.contains(packageState)) {
                                batchStates.add(packageState);
                            }
                            pushBatchStatesIfNecessary(false);
                        }

                        MiscUtils.sleep(2);
                    } else {
                        if (supportBatchPush) {
                            // Flushes when the queue is idle, so a small batch is not held until
                            // more states arrive.
                            pushBatchStatesIfNecessary(false); /*刚刚好仅仅有少数的项目时。*/
                        }

                        MiscUtils.sleep(100);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            if (supportBatchPush) {
                // The final push is forced so states collected before shutdown are not lost.
                pushBatchStatesIfNecessary(true);
            }

            // Clears the queue and the run flag so a later executor submission can start the
            // channel again.
            queue.clear();
            isRunning.set(false);

        }

        /**
         * Pushes at most every 700 ms unless forced; for example, after a push at 0 ms, states
         * collected at 500 ms are held until a call at 700 ms or later. Failed items are reset to
         * READY before delivery and fully cleared after it.
         */
        private void pushBatchStatesIfNecessary(boolean force) {
            if (force || System.currentTimeMillis() - lastBatchPushTime >= 700) {
                if (batchStates.size() == 0) {
                    return;
                }

                for (RemotePackageState item : batchStates) {
                    if (item.isDownloadAndInstallFailed()) {
                        item.setState(RemotePackageState.READY);
                        item.setProgress(0);
                    }
                }

                // In conditional mode the batch goes out only while a client listens; otherwise it
                // is still cleared and its failed items reset, so those states are not delivered
                // later.
                if (supportConditionalPush && isClientListening.get()) {
                    listener.onUpdateStatesNotification(batchStates);
                } else if (!supportConditionalPush) {
                    listener.onUpdateStatesNotification(batchStates);                                      /*没有条件的支持向UI批量刷射数据。不区分是否正在关注升级包。*/
                }

                for (RemotePackageState item : batchStates) {
                    if (item.isDownloadAndInstallFailed()) {
                        /*升级包安装失败需要重置状态，便于重新安装。*/
                        item.setState(RemotePackageState.READY);
                        item.setErrorCode(0);
                        item.setErrorText("");
                        item.setProgress(0);
                    }
                }


                lastBatchPushTime = System.currentTimeMillis();
                batchStates.clear();
            }
        }

        /**
         * Batch push needs a UI package version above 5.54 and conditional push needs one above
         * 5.55; for example, 5.55 enables only batch push, while 5.56 enables both. A missing UI
         * package disables both.
         */
        private boolean uiSupportBatchPush() {
            UIPackage uiPackage = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
            if (uiPackage == null) return false;
            return MiscUtils.numericVersionCompare(uiPackage.getVersionName(), "5.54") > 0 ? true : false;
        }

        private boolean uiSupportConditionalPush() {
            UIPackage uiPackage = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
            if (uiPackage == null) return false;
            return MiscUtils.numericVersionCompare(uiPackage.getVersionName(), "5.55") > 0 ? true : false;
        }
    }

    /**
     * updaterStateListPrepared runs on the caller's thread; the two change callbacks run on the
     * channel thread.
     */
    public interface IDiagnosticPackageUpdaterManagerCallback {
        void updaterStateChange(RemotePackageState remotePkgState);

        void updaterBatchStateChange(List<RemotePackageState> remotePkgState);

        void updaterStateListPrepared(List<RemotePackageState> states);
    }

    /**
     * Serializable state for one remote package. The dominator token is excluded from JSON, so
     * serialized states do not show which list they belong to.
     */
    public static class RemotePackageState implements Serializable {
        /**
         * Normal flow is READY, DOWNLOADING, INSTALLING, PROCESSED; WAIT_DEPENDENCE is set while
         * missing dependencies install, and failed PROCESSED states are put back to READY by the
         * channel.
         */
        public static final byte READY = 0;
        public static final byte DOWNLOADING = 1;
        public static final byte INSTALLING = 2;
        public static final byte PROCESSED = 3; // 在升级停止前的最终状态。
        public static final byte WAIT_DEPENDENCE = 4;
        private UpdateSoftWithSecurity remotePackage;
        private byte state;
        private double progress;
        private int errorCode;
        private String errorText;
        @JSONField(serialize = false, deserialize = false)
        private String dominator;
        /**
         * Position in the remote list the state was built from, or the map size for states added
         * by addPackageToUpgradeCache.
         */
        private int index;

        public RemotePackageState() {
        }

        public UpdateSoftWithSecurity getRemotePackage() {
            return remotePackage;
        }

        public void setRemotePackage(UpdateSoftWithSecurity remotePackage) {
            this.remotePackage = remotePackage;
        }

        public byte getState() {
            return state;
        }

        public void setState(byte state) {
            this.state = state;
        }

        public double getProgress() {
            return progress;
        }

        public void setProgress(double progress) {
            this.progress = progress;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorText() {
            return errorText;
        }

        public void setErrorText(String errorText) {
            this.errorText = errorText;
        }

        public String getDominator() {
            return dominator;
        }

        public void setDominator(String dominator) {
            this.dominator = dominator;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Produces a clean READY state with no error, 0% progress and the given token.
         */
        public static RemotePackageState createAndInitFromRemotePackage(
                int index, UpdateSoftWithSecurity remotePackage, String dominator) {
            RemotePackageState result = new RemotePackageState();
            result.setErrorCode(0);
            result.setErrorText("");
            result.setProgress(0);
            result.setRemotePackage(remotePackage);
            result.setState(RemotePackageState.READY);
            result.setDominator(dominator);
            result.setIndex(index);

            return result;
        }

        /**
         * Keys the states by CodeNo, so a duplicate CodeNo keeps the last entry. Each index is the
         * position in the input list, skipped entries included; for example, entries [no FilePath,
         * X] give a single state for X with index 1.
         */
        public static Map<String, RemotePackageState> createAndInitFromRemotePackages(
                List<UpdateSoftWithSecurity> remotePackages, String dominator) {
            if (remotePackages == null || remotePackages.size() == 0) {
                return new HashMap<String, RemotePackageState>(0);
            }

            Map<String, RemotePackageState> results = new HashMap<String, RemotePackageState>();

            RemotePackageState rps;
            for (int i = 0; i < remotePackages.size(); i++) {
                if (remotePackages.get(i) != null && !TextUtils.isEmpty(remotePackages.get(i).FilePath)) {
                    rps = RemotePackageState.createAndInitFromRemotePackage(i, remotePackages.get(i), dominator);
                    results.put(remotePackages.get(i).CodeNo, rps);
                }
            }

            return results;
        }

        /**
         * Copies the remote package fields the installer needs; remotePackage must be set first.
         */
        public InstallUserData toInstallUserData() {
            InstallUserData userData = new InstallUserData();
            userData.AddTime = this.remotePackage.AddTime;
            userData.CategoryName = this.remotePackage.CategoryName;
            userData.CCID = this.remotePackage.CCID;
            userData.CID = this.remotePackage.CID;
            userData.CodeNo = this.remotePackage.CodeNo;
            userData.FileName = this.remotePackage.FileName;
            userData.FilePath = this.remotePackage.FilePath;
            userData.LanguageCode = this.remotePackage.LanguageCode;
            userData.ProductSN = this.remotePackage.ProductSN;
            userData.ProductSNFixed = this.remotePackage.ProductSNFixed;
            userData.ProKeyword = this.remotePackage.ProKeyword;
            userData.SelName = this.remotePackage.SelName;
            userData.SNID = this.remotePackage.SNID;
            userData.TypeId = this.remotePackage.TypeId;
            userData.Version = this.remotePackage.Version;

            return userData;
        }

        /**
         * True only for PROCESSED states with one of the final failure codes; a state waiting on
         * dependencies (10152) is never PROCESSED and so never matches.
         */
        private boolean isDownloadAndInstallFailed() {
            return (getErrorCode() == 10153 ||
                    getErrorCode() == 10150 ||
                    getErrorCode() == 30002 ||
                    getErrorCode() == 30003 ||
                    getErrorCode() == 30004 ||
                    getErrorCode() == 10151) && getState() == RemotePackageState.PROCESSED;
        }

        /**
         * Builds a JSON-like string by hand; double quotes in the error text become apostrophes so
         * the text field stays quoted.
         */
        @Override
        public String toString() {
            return "{" +
                    "\"remotePackage\":" + (remotePackage == null ? "null" : remotePackage.toShortString()) +
                    ", \"state\":" + state +
                    ", \"progress\":" + progress +
                    ", \"errorCode\":" + errorCode +
                    ", \"errorText\":\"" + (!TextUtils.isEmpty(errorText) ? errorText.replace("\"", "'") : "") + '\"' +
                    ", \"index\":" + index +
                    '}';
        }

        /**
         * The builder starts with a capacity of the list size when that is over 16. Null items are
         * written as null, the trailing comma is removed, and a null or empty list gives "[]".
         */
        public static synchronized String toArrayString(List<RemotePackageState> states) {
            int initSize = 16;
            if (states != null && states.size() > 16) {
                initSize = states.size();
            }
            StringBuilder packageStates = new StringBuilder(initSize);
            packageStates.append("[");
            if (states != null && states.size() != 0) {
                for (RemotePackageState item : states) {
                    if (item == null) {
                        packageStates.append("null");
                    } else {
                        packageStates.append(item.toJsonString());
                    }
                    packageStates.append(",");
                }
                packageStates.replace(packageStates.length() - 1, packageStates.length(), "");
            }
            packageStates.append("]");
            String result = packageStates.toString();
            packageStates.delete(0, packageStates.length());

            return result;
        }

        public synchronized String toJsonString() {
            return DraronexJson.toJsonString(this);
        }

        /**
         * An empty parameter becomes a pair of quote characters; any other text is wrapped in
         * quotes without escaping.
         */
        private String checkParam(String param) {
            return TextUtils.isEmpty(param) ? "\"\"" : ("\"" + param + "\"");
        }

        /**
         * A null package stays null; any other package is serialized with its own toJsonString.
         */
        private String checkParam(UpdateSoftWithSecurity param) {
            return param == null ? null : param.toJsonString();
        }

    }

    /**
     * A new key stores the given list object itself, so later merges add to that list. An existing
     * non-empty list gains only the items it lacks; for example, B→[A] plus [A,D] becomes B→[A,D].
     * Callers hold dependenceOperationSync.
     */
    private void addToTraceList(ConcurrentHashMap<String, List<String>> traceList, String key, List<String> value) {
        if (!traceList.containsKey(key)) {
            traceList.put(key, value);
        } else {
            List<String> existing = traceList.get(key);
            if (existing == null || existing.size() == 0) {
                traceList.put(key, value);
            } else {
                for (String item : value) {
                    if (!existing.contains(item)) {
                        existing.add(item);
                    }
                }
            }
        }
    }

    /**
     * Wraps one value in a new list so that the merge rules above apply.
     */
    private void addToTraceList(ConcurrentHashMap<String, List<String>> traceList, String key, String value) {
        List<String> temp = new ArrayList<String>();
        temp.add(value);
        addToTraceList(traceList, key, temp);
    }

    /**
     * 判断本地诊断包是否可用；SchemaV1 格式且安装路径不含 Vehicles 的包也视为可用。
     */
    public static boolean isLocalPackageValid(DiagnosticPackageInfo dp) {
        // Falls back when the base check fails: a package with an install path is still valid when
        // its schema is "SchemaV1" and the path does not contain "Vehicles"; for example
        // "SchemaV1" under ".../Apps/X" is valid.
        boolean result = DiagnosticPackageInfo.isLocalPackageValid(dp);
        if (!result && dp != null && !TextUtils.isEmpty(dp.getInstallPath())) {
            result = dp.getSchema().equals("SchemaV1") && dp.getInstallPath().indexOf("Vehicles") < 0;
        }

        return result;
    }

    /**
     * A fresh random UUID; states built later carry it, and download and install results for
     * states with an older token are ignored.
     */
    private void changeDominator() {
        currentDominator = UUID.randomUUID().toString();
    }

    /**
     * Does nothing without network. Without a usable session (missing, no result, or a positive
     * error code) it only logs in; otherwise it asks the updater to check for new versions.
     */
    private void pullRemoteUpdateList() {
        if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
            return;
        }

        OperatingResult session = applicationContext.getSessionManager().getCurrentSession();
        if (session == null || session.Result == null || session.ErrorCode > 0) {
            applicationContext.getSessionManager().login();
        } else {
            applicationContext.getDiagnosticPackageUpdater().checkNewVersion();
        }
    }

    /**
     * Shares the instance monitor with getRemotePackageStates. The map is emptied before being
     * nulled, so callers still holding it from getAllRemotePackageStates see it empty; the raw
     * list is only unreferenced, leaving the caller's list intact.
     */
    private synchronized void clearState() {
        if (remotePackageStates != null) {
            remotePackageStates.clear();
            remotePackageStates = null;
        }

        if (lastRemotePackages != null)
            lastRemotePackages = null;
    }
}
