/*
 * Shows a non-cancelable dialog for renaming a CSV file, prefilled with the old name without its
 * extension, and reports the typed name through CSVNameInputResult. The inputControl icon first
 * switches the field into edit mode and afterwards clears it, while a text watcher keeps the icon
 * in step with the text. The save button calls save() and the btnok button calls preview(); both
 * refuse an empty name with a toast and leave the dialog open. show() must be called to display
 * it.
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.appcore.R;

public class CsvRenameDialog implements View.OnClickListener {
    View view = null;
    AlertDialog dialog = null;

    /**
     * False until the inputControl icon is first tapped; nothing here sets it back to false.
     */
    boolean editable=false;

    Context context=DataStreamActivityRpc.getActivity();
    TextView labTitle;
    EditText et_file_rename;


    ImageView inputControl;
    public CsvRenameDialog(String oldfileName)
    {
        dialog = new AlertDialog.Builder(context).create();
        view = LayoutInflater.from(context).inflate(R.layout.csv_rename_dialog_layout, null);
        dialog.setCancelable(false);
        labTitle=view.findViewById(R.id.labTitle);

        inputControl=view.findViewById(R.id.inputControl);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        et_file_rename=view.findViewById(R.id.et_file_rename);
        et_file_rename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In edit mode an empty field shows the edit icon and any text shows the delete
                // icon. In the other branch editable is false, so the edit icon is always chosen.
                if (editable) {
                    inputControl.setImageResource(
                            TextUtils.isEmpty(s.toString()) ? R.mipmap.icon_edit : R.mipmap.icon_delete_input);
                } else {
                    inputControl.setImageResource(
                            editable ? R.mipmap.icon_delete_input : R.mipmap.icon_edit);
                }
            }
        });
        inputControl.setOnClickListener(this);
        // Removes every ".csv" in the name, not just a trailing one: "run1.csv" becomes "run1" and
        // "a.csv.csv" becomes "a". This setText also fires the watcher while editable is still
        // false.
        et_file_rename.setText(oldfileName.replace(".csv",""));
        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.btnok).setOnClickListener(this);

        // Puts the cursor after the prefilled name.
        if (!TextUtils.isEmpty(et_file_rename.getText())) {
            et_file_rename.setSelection(et_file_rename.getText().length());
        }
    }



    public void setValue(String fileNewName)
    {
        et_file_rename.setText(fileNewName);
    }

    public void setTitle(String titleStr)
    {
        labTitle.setText(titleStr);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.save)
        {
            String newFileName= et_file_rename.getText().toString();
            if (TextUtils.isEmpty(newFileName)) {
                Toast.makeText(this.context, R.string.history_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // Save dismisses before calling back, whereas preview below calls back before
            // dismissing.
            dialog.dismiss();
            if(this.inputResult!=null)
            {
                this.inputResult.save(newFileName);
            }
        }
        else if(v.getId()==R.id.inputControl)
        {
            // The first tap enables the field, enters edit mode and moves the cursor to the end.
            // Later taps clear the text, and the watcher then shows the edit icon for the empty
            // field.
            if (editable) {
                et_file_rename.setText("");
            } else {
                et_file_rename.setEnabled(true);
                editable = true;
                inputControl.setImageResource(R.mipmap.icon_delete_input);
                String str = et_file_rename.getText().toString();
                if (!TextUtils.isEmpty(str)) {
                    et_file_rename.setSelection(str.length());
                }
            }
        } else {
            // Reached only by btnok, since inputControl, save and btnok are the only views routed
            // here.
            String newFileName= et_file_rename.getText().toString();
            if (TextUtils.isEmpty(newFileName)) {
                Toast.makeText(this.context, R.string.history_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            if(this.inputResult!=null)
            {
                this.inputResult.preview(newFileName);
            }
            dialog.dismiss();
        }
    }

    public interface CSVNameInputResult
    {
        public void save(String fileNewName);
        public void preview(String resultStr);
    }

    CSVNameInputResult inputResult;
    public void setInputResult(CSVNameInputResult result)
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
        // The view is set after show() so it replaces the content the dialog installs on first
        // show. FLAG_DIM_BEHIND is assigned, so it replaces all other window flags.
        window.setContentView(view);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
    }
}
