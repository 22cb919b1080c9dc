/*
 * Exposes diagnostic package operations as named service calls. doInvoke dispatches each known
 * service name to install, uninstall, package lookup, menu-tree build, run/stop bookkeeping or
 * culture change, and replies reach the caller as a DiagnosticPackageServiceNotification on that
 * client's notification queue. Install and uninstall go to the shared DiagnosticPackageInstaller
 * together with a serialized InstallerUserState holding the service name, client id and invoke id.
 * When the installer fires its completion callbacks, that string is parsed back to find which
 * client and invocation to notify. Menu-tree requests run on a two-thread executor through one
 * reusable PackageTreeRunner guarded by its busy flag, while lookup, run and stop use the package
 * cache on the calling thread.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.ClientContainer;
import com.draronex.diagnostic.fwcom.ClientInfo;
import com.draronex.diagnostic.fwcom.ServiceImplBase;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationQueueManager;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationSchedulerManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiagnosticPackageServiceImpl extends ServiceImplBase implements IDiagnosticPackageInstallerListener {
    private static final String TAG = "DiagPackServiceImpl";
    /**
     * Service names matched in doInvoke; the layout of the request string differs per name and is
     * parsed there.
     */
    public static final String SERVICE_API_INSTALL = "draronex.dpack.install";
    public static final String SERVICE_API_UNINSTALL = "draronex.dpack.uninstall";
    public static final String SERVICE_API_GET_PACKAGE = "draronex.dpack.getpackage";
    public static final String SERVICE_API_GET_PACKAGE_TREE = "draronex.dpack.getpackagetree";
    public static final String SERVICE_API_RUN = "draronex.dpack.run";
    public static final String SERVICE_API_STOP = "draronex.dpack.stop";
    public static final String SERVICE_API_SET_CULTURE = "draronex.dpack.setculture";
    private Context context;
    private String culture;
    private DiagnosticPackageInstaller packageInstaller;
    private PackageTreeRunner packageTreeRunner;
    /**
     * Two-thread Netty executor group, used here only to run menu-tree builds off the calling
     * thread.
     */
    private EventExecutorGroup executors;

    public DiagnosticPackageInstaller getPackageInstaller() {
        return packageInstaller;
    }

    public DiagnosticPackageServiceImpl(Context context,
                                        String culture,
                                        ClientContainer clientContainer,
                                        ServiceInvokeNotificationQueueManager serviceInvokeNotificationQueueManager,
                                        ServiceInvokeNotificationSchedulerManager serviceInvokeNotificationSchedulerManager) {
        super(clientContainer, serviceInvokeNotificationQueueManager, serviceInvokeNotificationSchedulerManager);
        this.context = context;
        this.culture = culture;

        // The installer comes from the static getInstance for this context and culture, and this
        // service registers as its listener, so install and uninstall completions arrive at
        // onPackageInstallCompleted and onPackageUninstallCompleted.
        packageInstaller = DiagnosticPackageInstaller.getInstance(context, culture);
        packageInstaller.addEventListener(this);

        // One runner instance serves every tree request; its busy flag lets only one build be in
        // flight at a time.
        packageTreeRunner=new PackageTreeRunner(packageInstaller);
        executors=new DefaultEventExecutorGroup(2);
    }

    @Override
    protected void onRegistered(ClientInfo client) {
        // 注册用户状态
        client.setUserState(this);
    }

    @Override
    protected boolean doInvoke(ClientInfo client, String serviceName, String request, String invokeId) {
        boolean ret = false;

        switch (serviceName) {
            case SERVICE_API_SET_CULTURE: {
                ret = this.setCulture(request);
                break;
            }
            case SERVICE_API_STOP: {
                ret = this.stop(request);
                break;
            }
            case SERVICE_API_GET_PACKAGE: {
                ret = this.getPackageInfo(client, serviceName, request, invokeId);
                break;
            }
            case SERVICE_API_RUN: {
                // The run request is "applicationId,timestamp", where the timestamp must fit the
                // yyyy-MM-dd HH:mm:ss pattern parsed in run.
                String[] args = request.split(",");
                ret = this.run(args[0], args[1]);
                break;
            }
            case SERVICE_API_UNINSTALL: {
                ret = this.uninstall(client, serviceName, request, invokeId);
                break;
            }
            case SERVICE_API_GET_PACKAGE_TREE: {
                ret = this.getPackageTree(client, serviceName, invokeId);
                break;
            }
            case SERVICE_API_INSTALL: {
                String[] args = request.split(",");//filePath,installRootDir,force[,userData]
                String userData = args.length > 3 ? args[3] : null;
                // Only a third field of exactly "1" turns on forced install, and any other value
                // means false; for "a.zip,/root,1" force is true and userData is null because
                // there is no fourth field.
                ret = this.install(client, serviceName, args[0], args[1], args[2].equals("1"), invokeId, userData);
                break;
            }
            // Unknown service names fall through here and make doInvoke return false.
            default:
                break;
        }

        return ret;
    }

    @Override
    protected void onUnregister(ClientInfo client) {

    }

    /**
     * Returns false at once for an empty path, and also when building the user state or calling
     * the installer throws; otherwise it returns the installer's own result, and the outcome is
     * reported through onPackageInstallCompleted.
     */
    public boolean install(ClientInfo client, String serviceName, String filePath, String installRootDir, boolean forceInstall, String invokeId, String userData) {
        if (TextUtils.isEmpty(filePath))
            return false;

        try {
            // Packs the service name, client id, invoke id and userData into one string so the
            // completion callback can find the requesting client and invocation.
            String userState = InstallerUserState.build(serviceName, client.getId(), invokeId, userData).toString();

            return packageInstaller.install(filePath, installRootDir, userState, forceInstall);

        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return false;
    }

    /**
     * Mirrors install: an empty id returns false, and the result is reported through
     * onPackageUninstallCompleted using the packed user state.
     */
    public boolean uninstall(ClientInfo client, String serviceName, String applicationId, String invokeId) {
        if (TextUtils.isEmpty(applicationId))
            return false;

        try {
            String userState = InstallerUserState.build(serviceName, client.getId(), invokeId, null).toString();

            return packageInstaller.uninstall(applicationId, userState);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return false;
    }

    @Override
    public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments eventArgs) {
        String userData = eventArgs.getUserState();
        // Recovers the client id, service name and invoke id packed by install; the user state is
        // then cleared on the event arguments so the packed string is not forwarded inside the
        // notification.
        InstallerUserState userState = InstallerUserState.fromString(userData);
        eventArgs.setUserState(null);
        DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
        notification.setEventArguments(eventArgs);
        notification.setPackageInfo(null);
        notification.setTree(null);
        notification.setCanceled(false);
        notification.setClientId(userState.getClientId());
        notification.setErrorCode(eventArgs.getErrorCode());
        notification.setErrorText(eventArgs.getErrorText());
        // Only a positive error code counts as an error; zero and negative codes give hasError
        // false.
        notification.setHasError(eventArgs.getErrorCode() > 0 ? true : false);
        notification.setServiceName(userState.getServiceName());
        notification.setInvokeId(userState.getInvokeId());

        // Routes the notification to the client that made the original request, looked up by the
        // id stored in the user state.
        ClientInfo clientInfo = getClientContainer().getClient(userState.getClientId());
        clientInfo.getNotificationQueue().enqueue(notification);
    }

    @Override
    public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments eventArgs) {
        String userData = eventArgs.getUserState();
        InstallerUserState userState = InstallerUserState.fromString(userData);
        eventArgs.setUserState(null);
        DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
        notification.setEventArguments(eventArgs);
        notification.setPackageInfo(null);
        notification.setTree(null);
        notification.setCanceled(false);
        notification.setClientId(userState.getClientId());
        notification.setErrorCode(eventArgs.getErrorCode());
        notification.setErrorText(eventArgs.getErrorText());
        notification.setHasError(eventArgs.getErrorCode() > 0 ? true : false);
        notification.setServiceName(userState.getServiceName());
        notification.setInvokeId(userState.getInvokeId());

        ClientInfo clientInfo = getClientContainer().getClient(userState.getClientId());

        clientInfo.getNotificationQueue().enqueue(notification);
    }

    /**
     * Enqueues whatever the cache returns for the id as a success notification to the caller; it
     * returns true unless an exception is thrown, in which case nothing is enqueued.
     */
    private boolean getPackageInfo(ClientInfo client, String serviceName, String applicationId, String invokeId) {
        try {
            DiagnosticPackageInfo packageInfo = packageInstaller.getPackageCache().get(applicationId);
            DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
            notification.setEventArguments(null);
            notification.setPackageInfo(packageInfo);
            notification.setTree(null);
            notification.setCanceled(false);
            notification.setClientId(client.getId());
            notification.setErrorCode(0);
            notification.setErrorText(null);
            notification.setHasError(false);
            notification.setServiceName(serviceName);
            notification.setInvokeId(invokeId);
            client.getNotificationQueue().enqueue(notification);

            return true;
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return false;
    }

    private boolean getPackageTree(ClientInfo client, String serviceName, String invokeId){
        // compareAndSet claims the runner atomically; if a build is already running, the call
        // returns true without submitting anything or notifying this caller.
        if(!this.packageTreeRunner.isBusy.compareAndSet(false, true)){
            return true;
        }

        // These fields are written only after the flag is claimed, so a running build cannot have
        // them overwritten under it.
        this.packageTreeRunner.setClient(client);
        this.packageTreeRunner.setCulture(this.culture);
        this.packageTreeRunner.setInvokeId(invokeId);
        this.packageTreeRunner.setServiceName(serviceName);

        this.executors.submit(this.packageTreeRunner);

        return true;
    }

    /**
     * Parses timeText, increments the launch count (for example 4 becomes 5), sets running and
     * saves with asNew false; it returns false if the id is unknown or any step throws.
     */
    private boolean run(String applicationId, String timeText) {
        try {
            DiagnosticPackageInfo packageInfo = packageInstaller.getPackageCache().get(applicationId);
            if (packageInfo != null) {
                // If parsing throws, the exception is caught below before any setter runs, so the
                // cached entry is left unchanged.
                packageInfo.setLastLaunchTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeText));
                packageInfo.setLaunchedTimes(packageInfo.getLaunchedTimes() + 1);
                packageInfo.setRunning(true);
                return packageInstaller.getPackageCache().update(packageInfo, false);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return false;
    }

    /**
     * Clears the running flag that run sets; it returns false if the id is unknown.
     */
    private boolean stop(String applicationId) {
        try {
            DiagnosticPackageInfo packageInfo = packageInstaller.getPackageCache().get(applicationId);
            if (packageInfo != null) {
                packageInfo.setRunning(false);
                return packageInstaller.getPackageCache().update(packageInfo, false);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return false;
    }

    private boolean setCulture(String culture) {
        try {
            // An empty or unchanged culture is a no-op that still returns true; a new value is
            // stored for later tree builds and also passed to the installer.
            if (!TextUtils.isEmpty(culture) && !culture.equals(this.culture)) {
                this.culture = culture;
                packageInstaller.setCulture(culture);
            }

            return true;
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return false;
    }

    /**
     * Reusable task that builds the menu tree for its stored culture and enqueues it to its stored
     * client; getPackageTree sets its fields only while holding isBusy.
     */
    private class PackageTreeRunner implements Runnable{
        private DiagnosticPackageInstaller packageInstaller;
        private AtomicBoolean isBusy=new AtomicBoolean(false);
        private String culture;
        private ClientInfo client;
        private String serviceName;
        private String invokeId;

        public boolean isBusyNow() {
            return this.isBusy.get();
        }

        public ClientInfo getClient() {
            return client;
        }

        public void setClient(ClientInfo client) {
            this.client = client;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public String getInvokeId() {
            return invokeId;
        }

        public void setInvokeId(String invokeId) {
            this.invokeId = invokeId;
        }

        public String getCulture() {
            return culture;
        }

        public void setCulture(String culture) {
            this.culture = culture;
        }

        public PackageTreeRunner(DiagnosticPackageInstaller packageInstaller){
            this.packageInstaller=packageInstaller;
        }

        @Override
        public void run() {
            // The busy flag was already claimed by getPackageTree before this run was submitted.
            try {
                // Runs on an executor thread with the culture captured at submission, so a
                // setCulture call during the build does not affect it.
                DiagnosticPackageMenuNode tree = this.packageInstaller.getPackageCache().getMenuTree(this.culture);
                DiagnosticPackageServiceNotification notification = DiagnosticPackageServiceNotification.newInstance();
                notification.setEventArguments(null);
                notification.setPackageInfo(null);
                notification.setTree(tree);
                notification.setCanceled(false);
                notification.setClientId(this.client.getId());
                notification.setErrorCode(0);
                notification.setErrorText(null);
                notification.setHasError(false);
                notification.setServiceName(this.serviceName);
                notification.setInvokeId(this.invokeId);
                this.client.getNotificationQueue().enqueue(notification);
            }
            catch (Exception ee){
                ee.printStackTrace();
            }
            // Released after the try block, so an exception while building or enqueuing does not
            // leave the runner busy and block every later tree request.
            this.isBusy.set(false);
        }
    }
}
