package com.draronex.appcore.recyclerview.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Progress dialog of the data stream screen, one shared instance bound to the context it was
 * first asked with. The activity clears it with setInstance(null) when it goes away. Back closes
 * it; touches outside don't.
 */
public class LoadingDialog {
    private static LoadingDialog instance;

    private final Context context;
    private final Dialog dialog;

    private LoadingDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
    }

    public static synchronized LoadingDialog getInstance(Context context) {
        if (instance == null) {
            instance = new LoadingDialog(context);
        }
        return instance;
    }

    public static synchronized void setInstance(LoadingDialog loadingDialog) {
        instance = loadingDialog;
    }

    public void Show() {
        // a finishing activity can no longer add a window
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void close() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
