/*
 * install records the path and queues a message for the machine's schedule thread. There,
 * doInstall first downloads an http(s) URL, then reads the package name and version. It then
 * installs silently through pm or opens the system installer. The last non-empty path is
 * remembered, so a null or empty path repeats it. Every step is posted through postState, which
 * shields the work from listener exceptions.
 */
package com.draronex.appcore.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.share.ShareUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.app.AppManager;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Installs an app package: a local APK, or an http(s) URL that is downloaded first into the
 * app's download folder. A silent install goes through the package manager command (it needs a
 * privileged app); otherwise the system installer is opened. Work runs on the installer's thread
 * and each step is reported to the listener; the package at hand and every failure are reported
 * as "DOWNLOADED", the state the page is told.
 */
public class AppDownloadAndInstaller extends ScheduleMachine {
    private static final String TAG = "AppDownloadAndInstaller";
    private static final int WHAT_INSTALL = 1;
    /**
     * Reported when the resolved APK file does not exist.
     */
    private static final int ERR_FILE_NOT_FOUND = 40001;
    private static final int ERR_INSTALL_FAILED = 1;
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private Context context;
    private AppManager appManager;
    private IAppDownloadAndInstallListener listener;
    /**
     * Set and read by install on whatever thread calls it; volatile makes each write visible to
     * the next call.
     */
    private volatile String lastPath;

    public AppDownloadAndInstaller(Context context, AppManager appManager, IAppDownloadAndInstallListener listener) {
        super("AppInstaller$1");
        this.context = context;
        this.appManager = appManager;
        this.listener = listener;
    }

    /**
     * Queues an install.
     *
     * @param path   local APK path or http(s) URL; null installs the last requested package again
     * @param silent install without asking the user
     */
    public void install(String path, boolean silent) {
        // For example, install(url, true) followed by install(null, false) downloads the same URL
        // again and opens the system installer this time.
        if (!TextUtils.isEmpty(path)) {
            lastPath = path;
        }
        String target = lastPath;
        if (TextUtils.isEmpty(target)) {
            return;
        }
        // Starts the machine on first use. If no handler is available even then, the request is
        // dropped with no report.
        if (!isRunning()) {
            start();
        }
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler == null) {
            return;
        }
        // arg1 carries silent as 1 or 0 and obj the path, decoded again in handleMessage.
        handler.sendMessage(handler.obtainMessage(WHAT_INSTALL, silent ? 1 : 0, 0, target));
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == WHAT_INSTALL) {
            doInstall((String) msg.obj, msg.arg1 == 1);
        }
    }

    private void doInstall(String path, boolean silent) {
        String apkPath = path;
        // Only these exact lowercase prefixes trigger a download; anything else is treated as a
        // local file path.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            apkPath = download(path);
            // download has already posted its failure, so nothing more is reported here.
            if (apkPath == null) {
                return;
            }
        }
        File apk = new File(apkPath);
        AppDownloadAndInstallState state = AppDownloadAndInstallState.newInstance();
        state.setUrl(path);
        if (!apk.exists()) {
            state.setState("DOWNLOADED");
            state.setErrorCode(ERR_FILE_NOT_FOUND);
            state.setErrorText("package not found: " + apkPath);
            postState(state);
            return;
        }
        // getPackageArchiveInfo gives null for a file it cannot parse. The install still proceeds,
        // with package name and version left null.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info != null) {
            state.setPackageName(info.packageName);
            state.setVersion(info.versionName);
        }
        state.setTotalSize(apk.length());
        state.setCurrentSize(apk.length());
        state.setState("DOWNLOADED");
        state.setSuccess(true);
        // The same object is posted as DOWNLOADED with success and full size, then changed to
        // INSTALLING and posted again.
        postState(state);
        state.setState("INSTALLING");
        postState(state);

        String error;
        if (silent) {
            error = installSilently(apkPath);
            if (error == null) {
                state.setState("INSTALLED");
                postState(state);
                return;
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(ShareUtils.getUri(context, apk), APK_MIME_TYPE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The system installer finishes the install.
                context.startActivity(intent);
                // No INSTALLED report follows on this path, because the system installer's outcome
                // is not observed.
                return;
            } catch (Exception e) {
                error = e.getMessage();
            }
        }
        // Both failure paths meet here. The state returns to DOWNLOADED with success false and
        // code 1, and errorText holds the pm output or the exception message.
        Log.d(TAG, "install " + apkPath + " failed: " + error);
        state.setState("DOWNLOADED");
        state.setSuccess(false);
        state.setErrorCode(ERR_INSTALL_FAILED);
        state.setErrorText(error);
        postState(state);
    }

    /**
     * Installs through the package manager command; null when it succeeded, else the reason.
     */
    private String installSilently(String apkPath) {
        Process process = null;
        BufferedReader reader = null;
        try {
            // "-r" lets pm replace an installed app of the same package. The array form passes the
            // path as one argument, so spaces in it need no quoting.
            process = Runtime.getRuntime().exec(new String[]{"pm", "install", "-r", apkPath});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            // Output lines are joined without separators, so a multi-line reason comes back as one
            // run of text.
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
            reader.close();
            // Success needs both exit code 0 and "Success" in stdout. Anything else returns the
            // output, which is an empty, non-null string when pm printed nothing.
            if (process.waitFor() == 0 && output.toString().contains("Success")) {
                return null;
            }
            return output.toString();
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so an exception never reads as
            // success.
            return String.valueOf(e.getMessage());
        } finally {
            // Runs whether pm finished or threw, closing every stream and destroying the process.
            MiscUtils.closeObject(reader);
            if (process != null) {
                MiscUtils.closeObject(process.getErrorStream());
                MiscUtils.closeObject(process.getOutputStream());
                process.destroy();
            }
        }
    }

    /**
     * Downloads the package; returns its local path, or null after reporting the failure.
     */
    private String download(final String url) {
        // Prefers the app's external downloads folder and falls back to internal files/Download
        // when external storage is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        dir.mkdirs();
        // The local name is the URL's last path segment, so a URL ending in /pkg/app-2.apk saves
        // as app-2.apk and overwrites an earlier file of that name.
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = "app.apk";
        }
        final String localPath = new File(dir, name).getPath();
        // A one-element array lets the anonymous listener remember the last percent it posted.
        final int[] lastPercent = {-1};
        try {
            HttpHelper.downloadFile(url, localPath, new HttpHelper.IDownloadProgressListener() {
                @Override
                public void onDownloadFileProgressChanged(String remoteUrl, String path, long currentSize, long contentLength) {
                    // For example, 300000 of 1200000 bytes gives 25. Only changes of a whole
                    // percent are posted, at most 101 reports. An unknown length stays at 0 and
                    // posts once.
                    int percent = contentLength > 0 ? (int) (currentSize * 100 / contentLength) : 0;
                    if (percent == lastPercent[0]) {
                        return;
                    }
                    lastPercent[0] = percent;
                    AppDownloadAndInstallState state = AppDownloadAndInstallState.newInstance();
                    state.setUrl(url);
                    state.setState("DOWNLOADING");
                    state.setSuccess(true);
                    state.setCurrentSize(currentSize);
                    state.setTotalSize(contentLength);
                    postState(state);
                }
            });
            return localPath;
        } catch (HttpHelper.HttpException e) {
            AppDownloadAndInstallState state = AppDownloadAndInstallState.newInstance();
            state.setUrl(url);
            state.setState("DOWNLOADED");
            state.setErrorCode(e.getCode());
            state.setErrorText(e.getMessage());
            postState(state);
        }
        return null;
    }

    private void postState(AppDownloadAndInstallState state) {
        if (listener == null) {
            return;
        }
        // A listener exception is swallowed so it cannot abort the install running on the schedule
        // thread.
        try {
            listener.onDownloadAndInstallAppStateChanged(state);
        } catch (Exception ignore) {
        }
    }
}
