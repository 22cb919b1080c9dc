package com.peldatix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;

/**
 * Runs on the main thread what the plugin's worker threads ask of MainActivity:
 * 0 print the page to PDF (data: path, printImg = delete after printing, pages),
 * 2 tell the page when the login started 5 s ago has no answer, 3 quit the app,
 * 5 a diagnosis started (keep the screen on), 6 it ended, 7 the main page was entered.
 */
public class MainThreadHandler extends Handler {
    private static final String TAG = "MainThreadHandler";

    private MainActivity mainActivity;
    private DiagnosticApplicationPlugin applicationPlugin;
    private PrintAdapter printAdapter;
    /**
     * True while a diagnosis runs
     */
    private volatile boolean keepLive;

    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setApplicationPlugin(DiagnosticApplicationPlugin applicationPlugin) {
        this.applicationPlugin = applicationPlugin;
    }

    public void setPrintAdapter(PrintAdapter printAdapter) {
        this.printAdapter = printAdapter;
    }

    public boolean isKeepLive() {
        return keepLive;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                Bundle data = msg.getData();
                if (printAdapter != null) {
                    printAdapter.print(data.getString("path"), data.getInt("pages"), data.getBoolean("printImg"));
                }
                break;
            }
            case 2:
                checkLogin();
                break;
            case 3:
                if (mainActivity != null) {
                    mainActivity.forceFinish();
                }
                break;
            case 5:
                keepLive = true;
                if (mainActivity != null) {
                    mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            case 6:
                keepLive = false;
                if (mainActivity != null) {
                    mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            case 7:
                // The UI package is shown now; the splash is no longer needed.
                if (mainActivity != null) {
                    mainActivity.pauseBackgroundAnimation();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * A login without a successful answer means the cloud cannot be reached; the page shows it.
     */
    private void checkLogin() {
        ApplicationContext applicationContext = DiagnosticApplicationPlugin.applicationContext;
        if (applicationContext == null || applicationPlugin == null) {
            return;
        }
        OperatingResult<LoginServiceResult> session = applicationContext.getSessionManager().getCurrentSession();
        if (session != null && session.ErrorCode == 0) {
            return;
        }
        Log.d(TAG, "login has no answer, error " + (session == null ? "none" : String.valueOf(session.ErrorCode)));
        JavascriptEvent.ApplicationMessage je = new JavascriptEvent.ApplicationMessage();
        je.msgType = "TOAST";
        je.toastText = "R.text.ERR_CLOUD_CONNECTION_LOST";
        JavascriptEvent<JavascriptEvent.ApplicationMessage> ae = new JavascriptEvent<>();
        ae.setFrom("Application");
        ae.setData(je);
        ae.setCode("APP_MESSAGE");
        applicationPlugin.notifyEventToFrontEndpoint(ae);
    }
}
