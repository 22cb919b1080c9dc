/*
 * Shows a non-cancelable dialog that asks for a minimum and a maximum, checks the pair and passes
 * the raw strings to an InputResult callback. The constructor inflates the layout, clears both
 * fields and routes the cancel and OK buttons to onClick. setTitle, setValue and clearValue
 * prefill the dialog, and show() must be called to put it on screen. On OK both fields must be
 * non-empty, parse as floats and have min strictly below max; otherwise a toast appears and the
 * dialog stays open.
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.appcore.R;

public class AlertDialogUtils implements View.OnClickListener {
    View view = null;
    AlertDialog dialog = null;
    /**
     * Taken from DataStreamActivityRpc when the instance is created, before the constructor body
     * runs. It is used for the dialog, the inflater, the keyboard service and the toasts.
     */
    Context context=DataStreamActivityRpc.getActivity();
    TextView labTitle;
    EditText et_minValue;
    EditText et_maxValue;
    public AlertDialogUtils()
    {
        dialog = new AlertDialog.Builder(context).create();
        view = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);
        dialog.setCancelable(false);
        labTitle=view.findViewById(R.id.labTitle);
        // Tapping the dialog background outside the fields hides the soft keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        et_minValue=view.findViewById(R.id.et_minValue);
        et_maxValue=view.findViewById(R.id.et_maxValue);
        et_minValue.setText("");
        et_maxValue.setText("");
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.btnok).setOnClickListener(this);
    }

    public void setValue(float min,float max)
    {
        // Concatenating with an empty string formats the float, so setValue(2f, 10.5f) shows "2.0"
        // and "10.5".
        et_minValue.setText(""+min);
        et_maxValue.setText(""+max);
    }

    public void clearValue()
    {
        et_minValue.setText("");
        et_maxValue.setText("");
    }

    public void setValue(String min,String max)
    {
        et_minValue.setText(min);
        et_maxValue.setText(max);
    }

    public void setTitle(String titleStr)
    {
        labTitle.setText(titleStr);
    }

    @Override
    public void onClick(View v) {
        // Only cancel and btnok are wired to this listener, so the else branch is the OK button.
        if(v.getId()==R.id.cancel)
        {
            dialog.dismiss();
        }
        else {
            String minValue= et_minValue.getText().toString();
            String maxValue= et_maxValue.getText().toString();

            if(TextUtils.isEmpty(minValue) || TextUtils.isEmpty(maxValue))
            {
                Toast.makeText(this.context, R.string.toast_min_max_empty,Toast.LENGTH_SHORT).show();
                return;
            }

            // Validate that both inputs are numbers
            try {
                Float.parseFloat(minValue);
                Float.parseFloat(maxValue);
            }
            catch (Exception e)
            {
                Toast.makeText(this.context, R.string.toast_min_max_check,Toast.LENGTH_SHORT).show();
                return;
            }

            // Equal bounds are rejected too: "5" and "5" compare to 0, while "2" and "10" compare
            // to -1 and pass.
            if(Float.compare(Float.parseFloat(minValue), Float.parseFloat(maxValue)) >= 0)
            {
                Toast.makeText(this.context, R.string.toast_min_max_check,Toast.LENGTH_SHORT).show();
                return;
            }

            // The strings are passed as typed, not as parsed numbers. With no callback set, the
            // dialog still closes.
            if(this.inputResult!=null)
            {
                this.inputResult.onResult(minValue,maxValue);
            }
            dialog.dismiss();
        }
    }

    public interface InputResult
    {
        public void onResult(String minValue,String maxValue);
    }

    InputResult inputResult;
    public void setInputResult(InputResult result)
    {
        this.inputResult=result;
    }

    public boolean isShow()
    {
        if(this.dialog!=null)
        {
            return this.dialog.isShowing();
        }

        return  false;
    }

    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        // The custom view is set after show() because the alert dialog installs its own content
        // when first shown, which would replace a view set earlier. The flags field is assigned,
        // not combined, so FLAG_DIM_BEHIND becomes the only window flag.
        window.setContentView(view);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
    }
}
