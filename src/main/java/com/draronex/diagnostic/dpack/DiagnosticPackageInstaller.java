/*
 * Installs and uninstalls diagnostic packages on one background queue and reports each outcome to
 * registered listeners. The public install and uninstall calls only classify the request and post
 * a message. handleMessage turns that message into an InstallerOperation, enqueues it under
 * queueSyncroot and, when no runner is active, hands an OperationRunner to the thread pool. The
 * runner drains the queue through doOperation, which routes to copy install, archive install,
 * single uninstall or batch uninstall; each of these ends in triggerEvent. Installed package
 * records live in a culture-specific package cache, which setCulture rebuilds whenever the culture
 * changes.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AdvanceQueue;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ICultureObject;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ProGuard;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.ThreadPoolUtil;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends ScheduleMachine, whose handler receives the messages posted by install and uninstall.
 * The ICultureObject accessors choose which package cache every operation reads and writes.
 */
public class DiagnosticPackageInstaller extends ScheduleMachine implements ICultureObject {

    /**
     * Tag for most Log calls here; a few unzip and non-diagnosis messages log under "install"
     * instead.
     */
    private static final String TAG = "AdvHttpDown";

    // region singleton

    private static DiagnosticPackageInstaller instance;

    /**
     * Creates the single instance on the first call, using that call's context. Later calls ignore
     * the context and only pass the culture on; setCulture rebuilds the cache only when the
     * culture differs. The method is synchronized on the class, so two first calls cannot build
     * two instances.
     */
    public synchronized static DiagnosticPackageInstaller getInstance(Context context, String culture) {
        if (instance == null) {
            instance = new DiagnosticPackageInstaller(context, culture);
        } else {
            instance.setCulture(culture);
        }
        return instance;
    }

    // endregion singleton

    // schema v1
    private final static String ARCHIVE_EXTENSION_V1 = ".zip";
    /**
     * The upper-case form is matched separately in install. doPackageInstallV1 renames an archive
     * ending in .ZIP to .zip before unzipping it.
     */
    private final static String ARCHIVE_EXTENSION_V1_UP = ".ZIP";

    // schema v2
    private final static String ARCHIVE_EXTENSION_V2 = ".dpp";
    /**
     * The lower-cased check in install lets .dpp in any casing select SchemaV2.
     */
    private final static String ARCHIVE_EXTENSION_V2_UP = ".DPP";

    // install category copyInstall：拷贝安装模式 install：压缩包安装模式
    private static final String INSTALL_CATEGORY_COPY = "copyInstall";
    private static final String INSTALL_CATEGORY_INSTALL = "install";

    // region fields

    private Context context;

    /**
     * Selects the package cache and is passed to the parser as the version code. It is also
     * compared with a cached package's selected culture when deciding whether to skip a repeat
     * install.
     */
    private String culture;

    /**
     * Guarded by the instance monitor. addEventListener keeps the list free of duplicates, and
     * triggerEvent iterates over a copy of it.
     */
    private ArrayList<IDiagnosticPackageInstallerListener> listeners;

    /**
     * Replaced by setCulture for each new culture, so an operation works on whichever cache is
     * current at the moment it runs.
     */
    private IPackageCache packageCache;

    // region schedule jobs

    private AdvanceQueue<InstallerOperation> operations;

    /**
     * Lock held for every enqueue and dequeue on operations, which both the handler thread and the
     * runner's pool thread touch.
     */
    private Object queueSyncroot;

    /**
     * Set to true when startOperationThreadIfNecessary submits a runner, and cleared by that
     * runner once it finds the queue empty. While it is set, new operations are only queued, so a
     * second runner never starts alongside a draining one.
     */
    private AtomicBoolean isBusy;

    // endregion schedule jobs

    // endregion fields

    // region constructors

    DiagnosticPackageInstaller(Context context, String culture) {
        // start() is called last, so the machine begins handling messages only after the queue,
        // lock, listener list and cache exist.
        super("PackIns$1");

        operations = new AdvanceQueue<InstallerOperation>();
        queueSyncroot = new Object();
        isBusy = new AtomicBoolean(false);

        this.context = context;
        this.listeners = new ArrayList<>();
        // Runs while this.culture is still null, so the early return in setCulture is skipped and
        // the first cache is always built here.
        this.setCulture(culture);
        this.start();
    }

    // endregion constructors

    // region properties

    public IPackageCache getPackageCache() {
        return packageCache;
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public String getCulture() {
        return this.culture;
    }

    @Override
    public void setCulture(String value) {
        // Returns early only when a culture is already set and equals the new one. For example,
        // "en" followed by "en" keeps the current cache, while "en" followed by "fr" builds a new
        // file cache.
        if (!TextUtils.isEmpty(this.culture) && value.equals(this.culture)) {
            return;
        }

        this.culture = value;
        this.packageCache = PackageCacheFactory.buildFilePackageCacheEx(this.culture, this.context);
    }

    // endregion properties

    // region events and eventargs

    public synchronized void addEventListener(IDiagnosticPackageInstallerListener listener) {
        // Null listeners and listeners that are already registered are ignored, so each listener
        // is notified once per event.
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public synchronized void removeEventListener(IDiagnosticPackageInstallerListener listener) {
        if (listener != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Copies the list under the lock and calls the listeners outside it, so a listener may add or
     * remove listeners without deadlock or ConcurrentModificationException. The calls run on
     * whichever thread performed the operation, which is the pool thread for queued work.
     */
    private void triggerEvent(DiagnosticPackageInstallerEventArguments args) {
        List<IDiagnosticPackageInstallerListener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (IDiagnosticPackageInstallerListener l : snapshot) {
            try {
                // Only the action "Install" goes to onPackageInstallCompleted. "Uninstall" and
                // "UninstallBatch" go to onPackageUninstallCompleted. An exception from one
                // listener is printed and the remaining listeners are still called.
                if (args.getAction().equals("Install")) {
                    l.onPackageInstallCompleted(args);
                } else {
                    l.onPackageUninstallCompleted(args);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    // endregion events and eventargs

    // region schedule handlers

    private static class InstallerOperation implements Serializable {
        /**
         * Installs fill archiveFile through category. Uninstalls set only appId and userData, and
         * isInstallOperation tells doOperation which set of fields to read.
         */
        public boolean isInstallOperation;
        public String archiveFile;
        public String installRoot;
        public String schema;
        public String userData;
        public Boolean forced;
        public Boolean isCopyInstall;
        public String category;
        public String appId;
    }

    /**
     * Counters filled by doCopyInstallV1 and read by doCopyInstall afterwards, so counts reached
     * before an exception still appear in the final event.
     */
    private static class BatchOperationNumbers {
        int successNum;
        int failedNum;
        int total;

        public BatchOperationNumbers() {
            successNum = 0;
            failedNum = 0;
            total = 0;
        }
    }

    /**
     * Drains the shared queue on a pool thread, one operation at a time, so installs and
     * uninstalls never overlap.
     */
    private static class OperationRunner implements Runnable {

        private DiagnosticPackageInstaller installer;

        public OperationRunner(DiagnosticPackageInstaller installer) {
            this.installer = installer;
        }

        @Override
        public void run() {
            InstallerOperation operation;

            // The loop stops when the machine stops running or when a dequeue under the lock
            // returns null, which means the queue is empty.
            while (this.installer.isRunning()) {
                synchronized (this.installer.queueSyncroot) {
                    operation = this.installer.operations.dequeue();
                }
                if (operation == null) {
                    break;
                }

                this.installer.doOperation(operation);
            }
            // isBusy is cleared before MSG_IDLE is posted. An operation enqueued after the last
            // dequeue but before this line saw isBusy still true and started nothing, so the
            // MSG_IDLE handler re-checks the queue and starts a new runner for it.
            this.installer.isBusy.set(false);

            if (this.installer.isRunning()) {
                Message msg = Message.obtain();
                msg.what = MSG_IDLE;
                try {
                    // A failed send is swallowed; the queued work then waits until the next
                    // install or uninstall message starts a runner.
                    this.installer.getScheduleHandler().sendMessage(msg);
                } catch (Exception e) {
                }
            }
        }
    }

    // endregion schedule handlers

    // region public methods

    public boolean install(String archiveFile, String installRoot, String userData, boolean forced) {
        // Returns true once the request is posted, not when the install finishes. The outcome
        // arrives later through the listeners.
        if (TextUtils.isEmpty(archiveFile)) {
            return false;
        }
        Log.d(TAG, "install request for " + archiveFile);

        String schema = "";
        String category = INSTALL_CATEGORY_COPY;
        // Starts a fresh diagnostic text for this install. Later install steps append to sb, and
        // the text is handed to LogCollectionUtils on failures.
        sb.setLength(0);
        sb.append(">>>>>>>>>>>>>>install zip=").append(archiveFile).append("\n");
        if (archiveFile.startsWith("SchemaV1")) {
            schema = "SchemaV1";
            archiveFile = archiveFile.replace("SchemaV1://", "");
        } else if (archiveFile.startsWith("SchemaV2")) {
            schema = "SchemaV2";
            archiveFile = archiveFile.replace("SchemaV2://", "");
        } else if (archiveFile.toLowerCase().endsWith(ARCHIVE_EXTENSION_V1) || archiveFile.endsWith(ARCHIVE_EXTENSION_V1_UP)) {
            schema = "SchemaV1";
            category = INSTALL_CATEGORY_INSTALL;
        } else if (archiveFile.toLowerCase().endsWith(ARCHIVE_EXTENSION_V2) || archiveFile.toLowerCase().endsWith(ARCHIVE_EXTENSION_V2_UP)) {
            schema = "SchemaV2";
            category = INSTALL_CATEGORY_INSTALL;
        } else {
            // Paths with neither a schema prefix nor a known extension are rejected without
            // posting anything.
            Log.d(TAG, "install request :return false-> " + archiveFile);
            return false;
        }
        Log.d(TAG, "install request :result -> " + archiveFile + ",schema=" + schema);
        // Every request field travels in the Bundle so that handleMessage, on the schedule thread,
        // can rebuild the operation.
        Message msg = Message.obtain();
        msg.what = MSG_INSTALL;
        Bundle data = new Bundle();
        data.putString("archiveFile", archiveFile);
        data.putString("schema", schema);
        data.putString("userData", userData);
        data.putBoolean("forced", forced);
        data.putString("installRoot", installRoot);
        data.putString("category", category);
        msg.setData(data);

        try {
            this.getScheduleHandler().sendMessage(msg);
            return true;
        } catch (Exception ee) {
            return false;
        }
    }

    /**
     * appId may be a comma-separated list such as "a,b", which doUninstall handles as a batch.
     */
    public boolean uninstall(String appId, String userData) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }

        Message msg = Message.obtain();
        msg.what = MSG_UNINSTALL;
        Bundle data = new Bundle();
        data.putString("appId", appId);
        data.putString("userData", userData);
        msg.setData(data);

        try {
            this.getScheduleHandler().sendMessage(msg);
            return true;
        } catch (Exception ee) {
            return false;
        }
    }

    // endregion

    // region private methods

    private void startOperationThreadIfNecessary() {
        // Called only from handleMessage, so this check-then-set runs on one thread; only the
        // runner clears the flag.
        if (this.isBusy.get()) {
            Log.d(TAG, "busy,current operations has enqueued.");
            return;
        }
        this.isBusy.set(true);

        ThreadPoolUtil.execute(new OperationRunner(this));
    }

    /**
     * Codes for the what field of messages sent to the schedule handler.
     */
    private static final int MSG_INSTALL = 0;
    private static final int MSG_UNINSTALL = 1;
    private static final int MSG_IDLE = 2;

    @Override
    protected void handleMessage(Message msg) {
        try {
            Bundle data = msg.getData();
            switch (msg.what) {
                case MSG_INSTALL:
                    InstallerOperation operation = new InstallerOperation();
                    operation.isInstallOperation = true;
                    operation.archiveFile = data.getString("archiveFile");
                    operation.installRoot = data.getString("installRoot");
                    operation.schema = data.getString("schema");
                    operation.userData = data.getString("userData");
                    operation.forced = data.getBoolean("forced");
                    // Derived from category, which install() always sets to one of the two
                    // category constants.
                    operation.isCopyInstall = data.getString("category").equals(INSTALL_CATEGORY_COPY);
                    operation.category = data.getString("category");

                    synchronized (this.queueSyncroot) {
                        this.operations.enqueue(operation);
                    }
                    this.startOperationThreadIfNecessary();
                    break;
                case MSG_UNINSTALL:
                    operation = new InstallerOperation();
                    operation.isInstallOperation = false;
                    operation.userData = data.getString("userData");
                    operation.appId = data.getString("appId");

                    synchronized (this.queueSyncroot) {
                        this.operations.enqueue(operation);
                    }
                    this.startOperationThreadIfNecessary();
                    break;
                case MSG_IDLE:
                    // Starts a runner only if work remains, which covers operations enqueued while
                    // the previous runner was finishing.
                    if (this.operations.size() > 0) {
                        this.startOperationThreadIfNecessary();
                    }
                    break;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Dispatches one dequeued operation on the runner thread.
     */
    private void doOperation(InstallerOperation operation) {
        if (operation == null) {
            return;
        }

        if (operation.isInstallOperation) {
            this.doInstall(operation.archiveFile, operation.installRoot, operation.schema, operation.userData, operation.forced, operation.isCopyInstall);
        } else {
            this.doUninstall(operation.appId, operation.userData);
        }
    }

    private void doInstall(String archiveFile, String installRoot, String schema, String userData, boolean forced, boolean isCopyInstall) {
        Log.d(TAG, "doInstall :isCopyInstall -> " + isCopyInstall);
        if (isCopyInstall) {
            this.doCopyInstall(archiveFile, installRoot, schema, userData, forced);
        } else {
            this.doPackageInstall(archiveFile, installRoot, schema, userData, forced);
        }
    }

    public void doUninstall(String appId, String userData) {
        // The request is a batch only when a comma appears after the first character: "a,b" goes
        // to doBatchUninstall, while "a" and ",a" (comma at index 0) go to doSingleUninstall.
        boolean isBatchOperation = appId.indexOf(',') > 0;
        if (isBatchOperation) {
            this.doBatchUninstall(appId, userData);
        } else {
            this.doSingleUninstall(appId, userData);
        }
    }

    /**
     * Removes the record from the cache first and deletes its install folder only if a record
     * existed. The event fires either way, with counts of 1 total, 1 succeeded and 0 failed. When
     * nothing was cached, the event carries a null path and the id itself as the text.
     */
    public void doSingleUninstall(String appId, String userData) {
        DiagnosticPackageInfo pi = this.packageCache.remove(appId);
        DiagnosticPackageInstallerEventArguments arguments = new DiagnosticPackageInstallerEventArguments("Uninstall", "uninstall", pi == null ? null : pi.getInstallPath(), appId, pi, 0, null, userData, 1, (pi == null ? appId : pi.getText()), "COMPLETED", 1, 0);

        if (pi != null) {
            FileUtils.deleteDirectory(pi.getInstallPath());
        }
        this.triggerEvent(arguments);
    }

    /**
     * Ids that are not in the cache are skipped without error. The paths, ids and texts of removed
     * packages are joined with commas and the trailing comma is cut. For example, with ids "a,b"
     * and only a cached, the event lists pathA and a, with total and success both 1. When nothing
     * was removed, all three lists are null.
     */
    public void doBatchUninstall(String appIds, String userData) {
        if (TextUtils.isEmpty(appIds)) {
            return;
        }

        DiagnosticPackageInfo pi;
        String[] ids = appIds.split(",");

        String installPaths = "";
        String pis = "";
        String texts = "";
        int succCount = 0;
        for (String id : ids) {
            pi = this.packageCache.remove(id);
            if (pi != null) {
                installPaths += pi.getInstallPath() + ",";
                pis += id + ",";
                texts += pi.getText() + ",";
                succCount++;

                FileUtils.deleteDirectory(pi.getInstallPath());
            }
        }

        DiagnosticPackageInstallerEventArguments arguments = new DiagnosticPackageInstallerEventArguments("UninstallBatch", "uninstall", TextUtils.isEmpty(installPaths) ? null : installPaths.substring(0, installPaths.length() - 1), TextUtils.isEmpty(pis) ? null : pis.substring(0, pis.length() - 1), null, 0, null, userData, succCount, TextUtils.isEmpty(texts) ? null : texts.substring(0, texts.length() - 1), "COMPLETED", succCount, 0);
        this.triggerEvent(arguments);
    }

    /**
     * Wraps doCopyInstallV1 and fires a single COMPLETED Install event in every case. The event
     * kind is INSTALL_COMPATIBLE when the source equals the install root (reuse) and INSTALL_UDISK
     * otherwise.
     */
    private void doCopyInstall(String archiveFile, String installRoot, String schema, String userData, boolean isForce) {
        boolean isUISK = isLegacyInstallCategory(archiveFile, installRoot);
        if (isUISK) {
            Log.d(TAG, "Reusing legacy packages installation from " + archiveFile + " to " + installRoot);
        } else {
            Log.d(TAG, "Copying external packages installation from " + archiveFile + " to " + installRoot);
        }

        String errors = "";
        int errCode = 0;
        BatchOperationNumbers numbers = new BatchOperationNumbers();
        try {
            // Only SchemaV1 trees are processed; for any other schema the counts stay 0 and no
            // error is reported.
            if (schema.equals("SchemaV1")) {
                this.doCopyInstallV1(archiveFile, installRoot, userData, isForce, numbers);
            }
        } catch (DependencyNotReadyException e) {
            // DependencyNotReadyException maps to code 10156 and any other exception to 10155; the
            // exception message becomes the error text.
            errCode = 10156;
            errors = e.getMessage();
        } catch (Exception e) {
            errCode = 10155;
            errors = e.getMessage();
        }

        DiagnosticPackageInstallerEventArguments arguments = new DiagnosticPackageInstallerEventArguments("Install", isUISK ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK", archiveFile, null, null, errCode, errors, userData, numbers.total, "", "COMPLETED", numbers.successNum, numbers.failedNum);
        this.triggerEvent(arguments);
    }

    /**
     * Shared log buffer: install resets it, the install steps append to it, and its text is handed
     * to LogCollectionUtils at failure and licensing checkpoints.
     */
    private StringBuilder sb = new StringBuilder();

    /**
     * Installs one archive and fires one COMPLETED event. Error code 0 means success, 1 means
     * dependencies are missing (the package info from the exception is kept), 2 means another
     * failure, and 3 means an IOException whose message contains ENOSPC, the no-space-left errno
     * name. The success count is 1 whenever info is set, which includes the dependency case.
     */
    private void doPackageInstall(String archiveFile, String installRoot, String schema, String userData, boolean forced) {
        // 如果installRoot为空,则默认使用外部安装根目录
        String installPathBase = TextUtils.isEmpty(installRoot) ? DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context) : installRoot;

        DiagnosticPackageInfo info = null;
        int errCode = 0;
        String error = "";
        Log.d(TAG,"doPackageInstall:" + archiveFile);

        try {
            if (schema.equals("SchemaV1")) {
                info = doPackageInstallV1(archiveFile, installPathBase, forced, userData);
            }
        } catch (DependencyNotReadyException dnre) {
            sb.append(">>>>>>>>>>>>>>install error=").append(dnre.getMessage()).append("\n");
            info = dnre.getPackageInfo();
            errCode = 1;
            error = JSON.toJSONString(dnre.getNotReadyDependencies());
        } catch (IOException io) {
            errCode = 2;
            if (!TextUtils.isEmpty(io.getMessage()) && io.getMessage().indexOf("ENOSPC") > -1) {
                errCode = 3;
            }
            error = io.getMessage();
            sb.append(">>>>>>>>>>>>>>install,errorCode = 3, error info=").append(error).append("\n");
        } catch (Exception ee) {
            errCode = 2;
            error = ee.getMessage();
            sb.append(">>>>>>>>>>>>>>install,errorCode = 2, error info=").append(error).append("\n");
        }
        if(errCode!=0){
            sb.append(">>>>>>>>>>>>>>install,errorCode!=0").append(error).append("\n");
            LogCollectionUtils.getInstance().addLog(sb.toString());
        }

        // The kind is INSTALL_LOCAL when the archive sits directly in the external package root,
        // and INSTALL_NORMAL otherwise.
        boolean isLocal = isLocalInstallCategory(archiveFile);
        DiagnosticPackageInstallerEventArguments arguments = new DiagnosticPackageInstallerEventArguments("Install", isLocal ? "INSTALL_LOCAL" : "INSTALL_NORMAL", archiveFile, info == null ? null : info.getApplicationId(), info, errCode, error, userData, 1, info == null ? null : info.getText(), "COMPLETED", info == null ? 0 : 1, info == null ? 1 : 0);
        this.triggerEvent(arguments);
    }

    /**
     * Removes, in place, each folder whose parent holds no file that FileUtils.isCfgFile accepts;
     * folders whose parent cannot be listed stay. It returns the same list object, so the caller's
     * list is modified. For example, Make/V10.1 is kept only if Make contains such a file.
     */
    private List<File> filterCfg(List<File> dirs) {
        Iterator<File> iterator = dirs.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            String parent = file.getParent();
            File parentFile = new File(parent);
            File[] files = parentFile.listFiles();
            if (files != null) {
                boolean isExistCfg = true;
                for (int i = 0; i < files.length; i++) {
                    if (FileUtils.isCfgFile(files[i])) {
                        isExistCfg = false;
                    }
                }
                if (isExistCfg) {
                    iterator.remove();
                }
            }
        }

        return dirs;
    }

    /**
     * Copies a folder tree (or reuses it in place), then installs each version folder found in it.
     * It fires a PREPARING event first and a PROGRESS event per package, and fills the counters
     * that doCopyInstall reports.
     */
    private void doCopyInstallV1(String archiveFile, String installRoot, String userData, boolean forced, BatchOperationNumbers numbers) throws Exception {
        // 这里遇到了一个大坑，得到的installRoot路径后面有一个/Vehicles，要想得到正确的路径，必须得去掉。
        installRoot = installRoot.replace("/Vehicles", "");
        // archiveFile可能是个外部路径，可能是安装包路径   installRoot是安装路径

        boolean isUISK = archiveFile.toLowerCase().equals(installRoot.toLowerCase());
        // The same archive-equals-root comparison as isLegacyInstallCategory decides between reuse
        // and copy, after /Vehicles is removed from the root.
        DiagnosticPackageInstallerEventArguments arguments = new DiagnosticPackageInstallerEventArguments("Install", isUISK ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK", archiveFile, null, null, 0, "preparing...", userData, 0, "", "PREPARING", 0, 0);
        this.triggerEvent(arguments);

        if (isUISK) {
            Log.d(TAG, "reuse legacy app diagnosis packages.");
        } else {
            Log.d(TAG, "start copying diagnosis packages from " + archiveFile + " to " + installRoot);
            FileUtils.copyFolder(archiveFile, installRoot);
            Log.d(TAG, "copying diagnosis packages from " + archiveFile + " to " + installRoot + " completed.");
        }

        // Folders are listed from the source tree, and each path is then mapped into installRoot;
        // in reuse mode the two trees are the same.
        List<File> dirs = FileUtils.getDirs(archiveFile, null);
        // When no folders are found, zero counts are returned, and doCopyInstall still reports
        // completion without an error.
        if (dirs == null || dirs.size() == 0) {
            Log.d(TAG, "copying install find 0 dirs.");
            numbers.total = 0;
            numbers.failedNum = 0;
            numbers.successNum = 0;
            return;
        }

        Log.d(TAG, "copying install find " + dirs.size() + " dirs.");

        List<File> validPackages = filterCfg(dirs);
        List<File> packages = new ArrayList<File>();

        for (File dir : validPackages) {
            // A package folder is named v or V followed by text that Float.parseFloat accepts,
            // such as V10.25 or v2. "vehicles" is excluded explicitly, and a name like "vendor"
            // fails the parse and is skipped.
            if (dir.getName().toLowerCase().startsWith("v") && !dir.getName().toLowerCase().equals("vehicles")) {
                try {
                    Float.parseFloat(dir.getName().substring(1));

                } catch (Exception e) {
                    continue;
                }
                packages.add(dir);
            }
        }
        numbers.total = packages.size();

        Log.d(TAG, "copying install find " + packages.size() + " packages.");

        List<File> failedPackages = new ArrayList<File>();
        for (File dir : packages) {
            // Maps a source folder to its installed parent. For example, with archiveFile /mnt/usb
            // and installRoot /sdcard/diag, /mnt/usb/Make/V1.2 becomes /sdcard/diag/Make, which is
            // installed with version V1.2.
            String dirPath = dir.getPath();
            dirPath = dirPath.replace(archiveFile, installRoot);
            dirPath = dirPath.substring(0, dirPath.lastIndexOf(File.separator));
            Log.d(TAG, "copying install v1 package " + dirPath);

            String ver = dir.getName();
            DiagnosticPackageInfo pi = null;
            Exception error = null;
            try {
                // Forced mode skips the dependency check, so packages copied in any order all
                // install; the only failures come from licensing, parsing or empty text.
                pi = this.doInstallSchemaV1(dirPath, ver, true, this.culture);
                numbers.successNum++;
            } catch (Exception ex) {
                error = ex;
                numbers.failedNum++;
                failedPackages.add(dir);
            }

            // Each package reports error code 0 on success or 2 on failure, along with the running
            // success and failure counts.
            arguments = new DiagnosticPackageInstallerEventArguments("Install", isUISK ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK", dirPath, pi == null ? null : pi.getApplicationId(), pi, error == null ? 0 : 2, error == null ? "" : error.getMessage(), userData, numbers.total, pi == null ? null : pi.getText(), "PROGRESS", numbers.successNum, numbers.failedNum);
            this.triggerEvent(arguments);
        }


        //重新安装失败的包
        for (File failedPackage : failedPackages) {
            // Each failed package is tried once more with the same mapped path. The existence
            // check looks at the source parent folder, and retry results neither change the
            // counters nor fire events.
            String dirPath = failedPackage.getParent();
            File m_dirPath = new File(dirPath);
            if (!m_dirPath.exists()) {
                Log.e(TAG, ">>>>>>>>>>>>>>>>>file does not exist");
                continue;
            } else {
                Log.e(TAG, ">>>>>>>>>>>>>>>>>Retry the installation :" + m_dirPath.getName());

            }
            String ver = failedPackage.getName();
            try {
                dirPath = failedPackage.getPath();
                dirPath = dirPath.replace(archiveFile, installRoot);
                dirPath = dirPath.substring(0, dirPath.lastIndexOf(File.separator));
                this.doInstallSchemaV1(dirPath, ver, true, this.culture);
            } catch (Exception ex) {
                //失败跳过，直接读下一个
                Log.e(TAG, ">>>>>>>>>>>>>>>>>Retry the installation failed:" + ex.getMessage());
                continue;
            }
        }
    }

    /**
     * Installs a zip archive, returning either the parsed package or the cached record when a
     * repeat install is skipped. Exceptions, including DependencyNotReadyException, propagate to
     * doPackageInstall.
     */
    private DiagnosticPackageInfo doPackageInstallV1(String archiveFile, String installRoot, boolean forced, String userData) throws Exception {
        // 安装之前判断一下，如果本地已有，则不再安装，防止重复安装
        InstallerUserState data = InstallerUserState.fromString(userData);
        if (data != null && data.getRemotePackageInfo() != null) {
            // userData may carry the remote package description; its CodeNo is the key used to
            // look up an existing local record.
            DiagnosticPackageInfo local = this.packageCache.get(data.getRemotePackageInfo().CodeNo);

            if (local != null && local.isValid()) {
                String versionName = local.getVersionName().toLowerCase();
                String remoteVersionName = data.getRemotePackageInfo().Version.toLowerCase();
                // Strips a leading v from one side only when the other side lacks it, so "v10.2"
                // against "10.1" compares "10.2" with "10.1", while "v10.2" against "v10.1" keeps
                // both prefixes.
                if (versionName.startsWith("v")) {
                    if (!remoteVersionName.startsWith("v")) {
                        versionName = versionName.substring(1);
                    }
                } else if (remoteVersionName.startsWith("v")) {
                    remoteVersionName = remoteVersionName.substring(1);
                }
                // The install is skipped only if the installed folder still exists, the local
                // version is at least the remote one, and the local package uses the current
                // culture; the caller then reports the cached record as a success.
                if (FileUtils.fileExists(local.getInstallPath()) && MiscUtils.numericVersionCompare(versionName, remoteVersionName) >= 0 && local.getSelectedCulture().equals(this.culture)) {
                    Log.d(TAG, "ignore repeat install package " + local.getApplicationId() + ":" + local.getVersionName());
                    return local;
                }
            }
        }

        String src = archiveFile;
        String dest = "";
        // Archives are unpacked into the root above a trailing /Vehicles segment.
        installRoot = installRoot.replace("/Vehicles", "");
        Log.d(TAG,"doPackageInstallV1:" + archiveFile + "," + "\ninstallPath:"+installRoot);

        // The archive is renamed on disk from .ZIP to .zip before unzipping, and later steps use
        // the new name.
        if (archiveFile.endsWith(ARCHIVE_EXTENSION_V1_UP)) {
            File f1 = new File(archiveFile);
            src = archiveFile.substring(0, archiveFile.length() - ARCHIVE_EXTENSION_V1_UP.length()) + ARCHIVE_EXTENSION_V1;
            boolean isSucc =f1.renameTo(new File(src));
            Log.d(TAG,"doPackageInstallV1:文件重命名 succ ->"+ isSucc);
            archiveFile = src;
        }

        try {
            sb.append(">>>>>>>>>>>>>>install,start unzipFile=").append(archiveFile).append("\n");
            Log.d(TAG,"doPackageInstallV1:开始解压->"+ archiveFile);
            // Returns the extracted files and folders, which are scanned next for version folders
            // and .mdb names.
            List<File> dirs = ZipUtils.unzipFile(new File(archiveFile), new File(installRoot));
            Log.d(TAG,"doPackageInstallV1:解压完成,文件数量:->"+ (dirs!=null?dirs.size():0));

            List<File> packages = new ArrayList<File>();

            // Version folders are collected and any .mdb files directly inside them are renamed to
            // .MDB; .mdb entries elsewhere in the list are renamed as well.
            for (File dir : dirs) {
                String dirName = dir.getName().toLowerCase(Locale.ENGLISH);
                if (dirName.startsWith("v") && !dirName.equals("vehicles")) {
                    try {
                        Float.parseFloat(dir.getName().substring(1));
                    } catch (Exception e) {
                        continue;
                    }
                    packages.add(dir);
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().endsWith(".mdb")) {
                                String newFileName = f.getPath().replace(".mdb", ".MDB");
                                FileUtils.renameFile(f.getPath(), newFileName);
                            }
                        }
                    }
                } else {
                    if (dirName.endsWith(".mdb")) {
                        String newFileName = dir.getPath().replace(".mdb", ".MDB");
                        FileUtils.renameFile(dir.getPath(), newFileName);
                    }
                }
            }

            // Only the first version folder whose parent holds a cfg file is installed from an
            // archive.
            List<File> valids = this.filterCfg(packages);
            if (valids != null && valids.size() != 0) {
                File dir = valids.get(0);
                String ver = dir.getName();
                // The version code defaults to the current culture. A cfg file beside the version
                // folder overrides it with its base name before the last dot, lower-cased, so a
                // file named EN.x gives "en".
                String version = this.culture;
                int len = dirs.size();
                for (int i = 0; i < len; i++) {
                    File file = dirs.get(i);
                    if (file.getParent().equals(dir.getParent())) {
                        if (FileUtils.isCfgFile(dirs.get(i))) {
                            version = file.getName().substring(0, file.getName().lastIndexOf(".")).toLowerCase();
                            break;
                        }
                    }
                }


                // The parent of the version folder is the package root that the parser and the
                // license step work on.
                return this.doInstallSchemaV1(dir.getParent(), ver, forced, version);
            } else {
                // Without a diagnostic version folder, the first directory extracted directly
                // under installRoot is treated as a non-diagnostic package; if none is found, dest
                // stays empty.
                for (File file : dirs) {
                    if (!file.getPath().equals(installRoot)) {
                        if (installRoot.endsWith(File.separator)) {
                            installRoot = installRoot.substring(0, installRoot.length() - 1);
                        }
                        if (file.isDirectory() && file.getParent().equals(installRoot)) {
                            dest = file.getPath();
                            break;
                        }

                    }
                }

                return this.doInstallSchemaV1NonDiagnosis(dest, installRoot, data);
            }
        } catch (IOException e) {
            Log.e("install",">>>>>>>>>>>>unzip file failed:" + src);
            Log.e("install",">>>>>>>>>>>>unzip file failed:" + e.getMessage());
            LogCollectionUtils.getInstance().addLog(sb.toString());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Called with the top-level extracted folder as source and the install root as dest. It
     * records a package only when userData carries remote info and returns null otherwise, and a
     * null result is reported as a failed install.
     */
    private DiagnosticPackageInfo doInstallSchemaV1NonDiagnosis(String source, String dest, InstallerUserState data) {
        if(dest.endsWith("/")){
            dest = dest.substring(0,dest.length()-1);
        }
        String destPid = "";
        DiagnosticPackageParserV1 parser = new DiagnosticPackageParserV1(dest, DeviceCompat.getModel(this.context), this.culture, "");
        DiagnosticPackageInfo pi = null;

        if (data != null) {
            pi = parser.getNonDiagnosticPackageInfo(data.getRemotePackageInfo());
            // When the parser gives no usable install path, the extracted folder under the root is
            // used, for example root/Folder.
            if (TextUtils.isEmpty(pi.getInstallPath()) || !(new File(pi.getInstallPath()).exists())) {
                pi.setInstallPath((!dest.endsWith(File.separator) ? dest + File.separator : destPid) + new File(source).getName());
            }
            Log.d("install", "packageCache add(non-diagnosis) :" + pi.getText()+","+pi.getApplicationId());
            this.packageCache.add(pi);
        }

        return pi;
    }

    private String[] getPermissions() {
        return new String[]{
                "diagnostic.permission.WRITE_STORAGE",
                "diagnostic.permission.ACCESS_NETWORK"
        };
    }

    /**
     * 真实安装过程,保存包信息等等
     */
    private DiagnosticPackageInfo doInstallSchemaV1(String path, String version, boolean isForce, String versionCode) throws Exception {

        // 安装前检查一下,如果有*.mdb文件后缀变小写,手动修改为大写
        try {
            // Failures in fixMdbFileName are only printed, so a rename problem never blocks the
            // install.
            fixMdbFileName(path);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        Log.d(TAG,"doInstallSchemaV1:path:->"+path);
        // A license is required only when isNeedGenerateLicenseFile says so. A failed generation
        // throws, which doPackageInstall reports as code 2 and copy install counts as a failed
        // package.
        if (isNeedGenerateLicenseFile()) {
            boolean result = this.generateLicenseFileForV1(path, version);
            if (!result) {
                Log.d(TAG,"generate license file failed:" + path);
                sb.append("generate license file failed:" + path).append("\n");
                throw new Exception("generate license file failed.");
            }
        } else {
            Log.d(TAG,"isNeedGenerateLicenseFile==false");
            LogCollectionUtils.getInstance().addLog(sb.toString());
        }

        // The parser receives the package root, the device model, the version code (culture or cfg
        // name) and the version folder name.
        DiagnosticPackageParserV1 parser = new DiagnosticPackageParserV1(path, DeviceCompat.getModel(this.context), versionCode, version);
        DiagnosticPackageInfo pi = parser.getPackageInfo();

        // A parsed package without display text is rejected before it reaches the cache.
        if (pi != null && TextUtils.isEmpty(pi.getText())) {
            Log.e(TAG,"package " + pi.getApplicationId() + " has no text.");
            sb.append("package " + pi.getApplicationId() + " has no text.").append("\n");
            throw new Exception("package invalid, text is empty.");
        }
        Log.d(TAG,">>>>>>>>>>开始同步诊断包信息");
        // In the normal mode, every dependency must already be cached for the package's culture;
        // otherwise DependencyNotReadyException carries the missing ids and the parsed info.
        // Forced mode skips the check and may borrow an entry assembly from a cached dependency.
        if (!isForce) {
            List<String> dependens = checkDependencies(pi);
            if (dependens == null || dependens.size() == 0) {
                // Dependents are updated before the package is cached, so they pick up its entry
                // assembly in the same step.
                this.updateThemDependenceMe(pi);
                this.packageCache.add(pi);
                Log.d(TAG,"安装完成!!!");
            } else {
                throw new DependencyNotReadyException("dependencies not ready", dependens, pi);
            }

        } else {
            this.updateThemDependenceMe(pi);
            this.fixDependencyIfNecessary(pi);
            this.packageCache.add(pi);
            Log.d(TAG,">>>>>>>>>>安装完成!!!:forceInstall"+isForce);
        }
        return pi;
    }

    /**
     * 手动修复依赖关系,对老版本的车型厂商诊断包进行依赖注册
     */
    private void fixDependencyIfNecessary(DiagnosticPackageInfo value) {
        // Fills an empty entry assembly from the first listed dependency that is cached and has
        // one. For example, with dependencies [A, B], where A is cached without an entry assembly
        // and B has libB, the package receives libB.
        if (value == null) {
            return;
        }

        String[] dependencies = value.getDependencies();
        if (dependencies == null || dependencies.length == 0) {
            return;
        }

        DiagnosticPackageInfo parent = null;
        for (String pid : dependencies) {
            DiagnosticPackageInfo dp = this.packageCache.get(pid);
            if (dp == null || TextUtils.isEmpty(dp.getEntryAssembly())) {
                continue;
            }

            parent = dp;
            break;
        }

        if (parent == null) {
            return;
        }

        if (TextUtils.isEmpty(value.getEntryAssembly())) {
            value.setEntryAssembly(parent.getEntryAssembly());
        }
    }

    /**
     * Returns the dependency ids that are missing from the cache for the package's selected
     * culture. The list is empty when the package has no dependencies, has no link info, or is
     * linked by JSON.
     */
    private List<String> checkDependencies(DiagnosticPackageInfo value) {
        List<String> result = new ArrayList<String>();

        if (value == null) {
            return result;
        }

        // return empty when current package had no dependencies.
        String[] dependencies = value.getDependencies();
        if (dependencies == null || dependencies.length == 0) {
            return result;
        }

        // return empty when the package has no link info or is linked by JSON
        DiagnosticPackageManager.DiagnosticPackageLinkInfo linkInfo = DiagnosticPackageManager.getLinkInfo(value);
        if (linkInfo == null || linkInfo.linkType == DiagnosticPackageManager.LinkTypes.JSON) {
            return result;
        }

        boolean isAllCached = true;
        for (String pid : dependencies) {
            DiagnosticPackageInfo dp = this.packageCache.filterByCulture(value.getSelectedCulture(), pid);
            if (dp == null) {
                result.add(pid);
                isAllCached = false;
            }
        }

        // Once all dependencies are present, an empty entry assembly is taken from the first
        // dependency as found by an unfiltered cache lookup.
        if (isAllCached) {
            if (TextUtils.isEmpty(value.getEntryAssembly())) {
                value.setEntryAssembly(this.packageCache.get(dependencies[0]).getEntryAssembly());
            }
        }

        return result;
    }

    /**
     * For every package of the current culture that lists this package as a dependency, it
     * replaces the dependent's entry assembly when that assembly is empty or contains this
     * package's id after its first character, and then updates the dependent in the cache.
     */
    private void updateThemDependenceMe(DiagnosticPackageInfo value) {
        Log.d(TAG,"updateThemDependenceMe ("+value.getApplicationId()+")");

        if (value == null || TextUtils.isEmpty(value.getEntryAssembly())) {
            return;
        }

        DiagnosticPackageInfo[] dependents = this.packageCache.filterByCulture(this.culture);

        if (dependents == null || dependents.length == 0) {
            return;
        }

        for (int i = 0; i < dependents.length; i++) {
            DiagnosticPackageInfo pi = dependents[i];
            if (pi == null) {
                continue;
            }

            String[] dependencies = pi.getDependencies();
            if (dependencies == null || dependencies.length == 0) {
                continue;
            }

            for (String pid : dependencies) {
                if (pid.equals(value.getApplicationId())) {
                    if (!TextUtils.isEmpty(pi.getEntryAssembly()) && pi.getEntryAssembly().indexOf(value.getApplicationId()) > 0) {
                        Log.d(TAG,"upgrade " + pi.getApplicationId() + " so path.");
                        pi.setEntryAssembly(value.getEntryAssembly());
                    } else if (TextUtils.isEmpty(pi.getEntryAssembly())) {
                        Log.d(TAG,"set " + pi.getApplicationId() + " so path.");
                        pi.setEntryAssembly(value.getEntryAssembly());
                    }

                    this.packageCache.update(pi, false);
                    break;
                }
            }
        }
    }

    /**
     * Prepares the licensing files of a package root. Returns false only when license.dat is
     * absent after generation; a missing serial number or a non-executable package returns true
     * without doing anything.
     */
    private boolean generateLicenseFileForV1(String primaryRoot, String ver) {
        String version = ver;
        File dir = new File(primaryRoot);
        File[] fl = dir.listFiles();
        String subVer = primaryRoot + File.separator + version;

        // With no version given, the folder with the highest number after its leading v is chosen,
        // so V1.5 and V2.0 give V2.0.
        if (TextUtils.isEmpty(version) && fl != null) {
            for (File f : fl) {
                if (!f.isFile() && f.getName().toLowerCase().startsWith("v")) {
                    if (TextUtils.isEmpty(version)) {
                        subVer = f.getAbsolutePath();
                        version = f.getName();
                    } else {
                        float v = Float.parseFloat(version.substring(1));
                        float nv = Float.parseFloat(f.getName().substring(1));

                        if (v < nv) {
                            subVer = f.getAbsolutePath();
                            version = f.getName();
                        }
                    }
                }
            }
        }

        if (subVer != null) {

            // 申请授权文件
            String SerialNo = DeviceCompat.getSerialNo(this.context);
            // Falls back to the application-wide context when this context yields no serial
            // number.
            if (TextUtils.isEmpty(SerialNo)) {
                sb.append(">>>>>>>>>>>>>this context Can't get SerialNo").append("\n");
                SerialNo = DeviceCompat.getSerialNo(ContextHolder.getContext());
            }
            if (TextUtils.isEmpty(SerialNo)) {
                return true;
            }

            // Only folders that contain a scan library or a link file need a license.
            boolean isExe = this.isExecutablePackage(subVer);
            if (!isExe) {
                return true;
            }

            boolean exist = false;
            File execute = new File(subVer + "/license.dat");

            // Any existing license.dat is deleted so that it is regenerated for the current serial
            // number.
            if (execute.exists()) {
                // 删除已有的授权文件,以便重新生成
                try {
                    execute.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!execute.exists()) {
                sb.append(">>>>>>>>>>>>>this Generate License SerialNo").append(SerialNo).append("\n");
                // When generation fails it is tried once more; when it succeeds but validation
                // fails it is generated again, and both paths log the outcome.
                if (!PackageTool.GenerateLicense(subVer, SerialNo)) {
                    boolean resultGL = PackageTool.GenerateLicense(subVer, SerialNo);
                    sb.append(">>>>>>>>>>>>>  Generate License result=").append(resultGL).append("\n");
                    LogCollectionUtils.getInstance().addLog(sb.toString());
                } else if (!PackageTool.ValidateLicense(subVer, SerialNo)) {
                    PackageTool.GenerateLicense(subVer, SerialNo);
                    sb.append(">>>>>>>>>>>>>The authorization file authentication failed. Procedure").append(SerialNo).append("\n");
                    LogCollectionUtils.getInstance().addLog(sb.toString());
                }
            }

            //加壳libscan
            String f = subVer + "/libscan.so";
            String fe = subVer + "/libscan_s.so";

            // Each binary present is renamed to an _s name, processed by ProGuard.fixPro back into
            // the original name, and the temporary copy is then deleted; the same three steps run
            // for libscan_x64.so and zoo.bin.
            File originalscan = new File(f);
            if (originalscan.exists()) {
                FileUtils.renameFile(f, fe);
                ProGuard.fixPro(fe, f);
                FileUtils.deleteFile(fe);
            }

            //加壳libscan_x64
            f = subVer + "/libscan_x64.so";
            fe = subVer + "/libscan_x64_s.so";

            File originalscanx64 = new File(f);
            if (originalscanx64.exists()) {
                FileUtils.renameFile(f, fe);
                ProGuard.fixPro(fe, f);
                FileUtils.deleteFile(fe);
            }

            //加壳zoo.bin
            f = subVer + "/zoo.bin";
            fe = subVer + "/zoo_s.bin";

            File originalZoo = new File(f);
            if (originalZoo.exists()) {
                FileUtils.renameFile(f, fe);
                ProGuard.fixPro(fe, f);
                FileUtils.deleteFile(fe);
            }

            // The result reflects only whether license.dat exists at this point.
            if (execute.exists()) {
                exist = true;
            }

            if (!exist) {
                // 申请失败
                return false;
            }
        }
        return true;
    }

    /**
     * 是否申请激活文件
     */
    private boolean isNeedGenerateLicenseFile() {
        // Decides whether the install must generate a license file. Activated devices always need
        // one, devices whose type is not Normal never do, and other devices need one only if the
        // last sync was recent.
        sb.append(">>>>>>>>>>>>isNeedGenerateLicenseFile").append("\n");
        Context mContext = context;
        // Falls back to the application-wide context when this context yields no device id.
        if (TextUtils.isEmpty(DeviceCompat.getDeviceID(mContext))) {
            mContext = ContextHolder.getContext();
        }
        // 是否已激活用户
        boolean isAct = DeviceCompat.isActivated(mContext);
        sb.append(">>>>>>>>>>>>isNeedGenerateLicenseFile").append("\n");
        sb.append(">>>>>>>>>>>>getSerialNo").append(DeviceCompat.getSerialNo(mContext)).append("\n");
        sb.append(">>>>>>>>>>>>getDeviceID").append(DeviceCompat.getDeviceID(mContext)).append("\n");
        sb.append(">>>>>>>>>>>>isActivated").append(isAct).append("\n");
        if (isAct) {
            return true;
        }
        // 只有Normal类型的设备可以申请授权码
        DeviceCompat.DeviceType deviceType = DeviceCompat.getDeviceType(mContext);
        if (deviceType != DeviceCompat.DeviceType.Normal) {
            return false;
        }

        try {
            // A missing setting counts as never synced and returns false. For example, a sync
            // three days ago gives 259,200,000 ms, which is under the 604,800,000 ms limit, so the
            // result is true.
            Long lastSyncTime = Settings.System.getLong(mContext.getContentResolver(), "draronex_lastsynctime");
            long timeDiff = Long.valueOf(new Date().getTime() - lastSyncTime);
            // 距上次同步不超过7天才申请授权
            return timeDiff < 86400000 * 7;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the folder directly contains libscan.so, libscan_x64.so, link.txt or link.json, in
     * any letter case; an unreadable or missing folder gives false.
     */
    private boolean isExecutablePackage(String path) {
        File dir = new File(path);
        String[] list = dir.list(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        String lcaseName = name.toLowerCase();

                        if (lcaseName.equals("libscan.so")) {
                            return true;
                        }

                        if (lcaseName.equals("link.txt")) {
                            return true;
                        }

                        if (lcaseName.equals("link.json")) {
                            return true;
                        }

                        return lcaseName.equals("libscan_x64.so");
                    }
                });

        return list != null && list.length > 0;
    }

    /**
     * 修复mdb文件扩展名,.mdb文件修改为.MDB
     */
    private void fixMdbFileName(final String subVer) {
        // Looks one level down: in each subfolder of the given root, any .mdb file whose name is
        // not fully upper-case is renamed to the upper-cased name, so data.mdb and Data.Mdb both
        // become DATA.MDB.
        if (TextUtils.isEmpty(subVer)) {
            return;
        }

        File[] subDirs = new File(subVer).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (subDirs == null || subDirs.length == 0) {
            return;
        }

        for (int i = 0; i < subDirs.length; i++) {
            // 如果有*.mdb文件后缀变小写,手动修改为大写
            File[] mdbFiles = subDirs[i].listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.toLowerCase().endsWith(".mdb");
                        }
                    });

            if (mdbFiles == null || mdbFiles.length == 0) {
                continue;
            }

            for (File f : mdbFiles) {
                if (!f.getName().equals(f.getName().toUpperCase())) {
                    FileUtils.renameFile(f.getPath(), f.getParent() + "/" + f.getName().toUpperCase());
                }
            }
        }
    }

    /**
     * True when the archive's parent folder equals the external package root with /Vehicles
     * removed. A path without a parent throws in the comparison, which is caught and yields false.
     */
    private boolean isLocalInstallCategory(String archiveFile) {
        String externalRoot = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context);
        externalRoot = externalRoot.replace("/Vehicles", "");
        File file = new File(archiveFile);
        try {
            return file.getParent().equals(externalRoot);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Case-insensitive equality after /Vehicles is removed from the root, so /sdcard/Diag and
     * /sdcard/diag/Vehicles count as the same tree and the packages are reused in place.
     */
    private boolean isLegacyInstallCategory(String archiveFile, String installRoot) {
        installRoot = installRoot.replace("/Vehicles", "");
        return archiveFile.toLowerCase().equals(installRoot.toLowerCase());
    }

    // endregion
}
