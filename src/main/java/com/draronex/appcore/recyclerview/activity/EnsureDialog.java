package com.draronex.appcore.recyclerview.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.draronex.appcore.R;

/**
 * Yes/no question before leaving a screen. OK closes the dialog and then runs the listener;
 * Cancel only closes it. Without setContent it asks whether to leave.
 */
public class EnsureDialog implements View.OnClickListener {

    private final AlertDialog dialog;
    private final View view;
    private final TextView labContent;
    private View.OnClickListener listener;

    public EnsureDialog(Activity activity) {
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(false);
        view = LayoutInflater.from(activity).inflate(R.layout.ensure_dialog_layout, null);
        labContent = view.findViewById(R.id.labContent);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnOk).setOnClickListener(this);
    }

    public void setContent(String content) {
        labContent.setText(content);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void showDia() {
        dialog.show();
        // AlertDialog lays out its own content on the first show, so ours is set after it
        dialog.getWindow().setContentView(view);
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (v.getId() == R.id.btnOk && listener != null) {
            listener.onClick(v);
        }
    }
}
