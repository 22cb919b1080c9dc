/*
 * Shows a non-cancelable message dialog with a title, a content text and a single OK button, sized
 * from the screen when shown. OK dismisses the dialog and then forwards the click to an optional
 * listener.
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draronex.appcore.R;
import com.draronex.diagnostic.fwcom.DeviceCompat;

public class CustomDialog implements View.OnClickListener
{

    View view = null;
    AlertDialog dialog = null;
    TextView labTitle;
    TextView labContent;

    Button btnOk;

    /**
     * Kept as an Activity because show() reads screen metrics from its window manager.
     */
    Activity context;
    public CustomDialog(Activity cxt)
    {
        context=cxt;
        dialog = new AlertDialog.Builder(context).create();


        view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_layout, null);
        dialog.setCancelable(false);

        labTitle=view.findViewById(R.id.labTitle);
        labContent=view.findViewById(R.id.labContent);
        btnOk=view.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(this);
    }

    public void show()
    {
        if(dialog==null)
        {
            return;
        }
        dialog.show();
        DisplayMetrics dm=new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width is half the screen width, and height depends on the screen. A 1280x800 screen
        // gives 640x280 at 35%, and a 552-pixel-high screen gives a height of 248 at 45%. When
        // DeviceCompat.isF500Series() is true, 55% overrides both.
        int fW =  dm.widthPixels / 2;

        int fH = (int)(dm.heightPixels * 0.35f);
        if(dm.heightPixels <= 552){
            fH = (int)(dm.heightPixels * 0.45f);
        }


        if(DeviceCompat.isF500Series()){
            fH = (int)(dm.heightPixels * 0.55f);
        }
        dialog.getWindow().setLayout(fW, fH);
        dialog.getWindow().setContentView(view);
    }

    public void setOnClickListener(View.OnClickListener l)
    {
        this.listener=l;
    }

    public void setTitle(String title)
    {
        labTitle.setText(title);
    }

    public void setContent(String strContent)
    {
        if(!TextUtils.isEmpty(strContent)) {
            // Turns the two-character sequences backslash-n and backslash-r into real line breaks.
            // Null or empty content is set unchanged.
            strContent = strContent.replace("\\n", "\n")
                    .replace("\\r", "\r");
        }
        labContent.setText(strContent);
    }


    View.OnClickListener listener;
    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // The listener receives the OK button view and runs after the dismiss.
        if(listener!=null)
        {
            listener.onClick(v);
        }
    }
}
