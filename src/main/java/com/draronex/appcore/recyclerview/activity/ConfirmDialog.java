/*
 * Shows a non-cancelable confirmation dialog that displays the data stream export directory and
 * reports a confirm through DialogOnClickListener. The path is looked up once, in init during
 * construction, so it reflects the directory at that time. show() displays the dialog, and both
 * buttons close it.
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.draronex.appcore.R;
import com.draronex.diagnostic.fs.DataStreamRecordFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;

public class ConfirmDialog implements View.OnClickListener {

    View view = null;
    AlertDialog dialog = null;
    Context context=DataStreamActivityRpc.getActivity();
    TextView labPath;
    DialogOnClickListener onClickListener;
    public ConfirmDialog()
    {
        dialog = new AlertDialog.Builder(context).create();
        view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_layout, null);
        dialog.setCancelable(false);
        init();
    }

    public void setOnClickListener(DialogOnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    private void init()
    {
        labPath = (TextView)view.findViewById(R.id.labPath);
        View btnCancel = view.findViewById(R.id.btnCancel);
        View btnOk = view.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        // The path comes from the context held by ContextHolder, not from the activity context
        // used for the dialog itself.
        String path = DataStreamRecordFileManager.getExternalStorageDataStreamExportDir(ContextHolder.getContext());
        labPath.setText(path);
    }

    public void show() {
        dialog.show();
        dialog.getWindow().setContentView(view);
    }

    @Override
    public void onClick(View v) {
        // Any click other than cancel counts as confirmation. The listener runs before the
        // dismiss, and the dismiss happens either way.
        if(v.getId() != R.id.btnCancel){
            if(onClickListener != null){
                onClickListener.onClick();
            }
        }
        dialog.dismiss();
    }

    public interface DialogOnClickListener
    {
        void onClick();
    }
}
