/*
 * Shows a non-cancelable dialog where the user types a download URL, and Save hands an http or
 * https address to the registered UrlInputResult. The view is built in the constructor but is
 * placed in the window and sized only in show. Callers can update the progress bar through
 * setDownloadProgress.
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draronex.appcore.R;
import com.draronex.diagnostic.fwcom.DeviceCompat;

public class UrlFileDownloadDialog implements View.OnClickListener
{
	View view = null;

	AlertDialog dialog = null;

	Context context;

	TextView labTitle;

	EditText downloadUrl;

	Button save, btcancel;

	ProgressBar pb_progress;

	UrlInputResult inputResult;

	public interface UrlInputResult
	{
		 void startToDownload(String url);
	}


	public UrlFileDownloadDialog(Context context)
	{
		// The back key does not close the dialog; it closes only through dismissAlert.
		dialog = new AlertDialog.Builder(context).create();
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.url_download_dialog_layout, null);
		dialog.setCancelable(false);
		labTitle = (TextView) view.findViewById(R.id.labTitle);
		pb_progress = (ProgressBar) view.findViewById(R.id.pb_progress);
		save = (Button) view.findViewById(R.id.save);
		btcancel = (Button) view.findViewById(R.id.btcancel);
		downloadUrl = (EditText) view.findViewById(R.id.et_file_rename);
		labTitle.setText(R.string.txt_url_download);
		// Tapping the dialog background hides the soft keyboard.
		view.setOnClickListener(v ->
		{
			InputMethodManager inputMethodManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(UrlFileDownloadDialog.this.view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		});
		save.setOnClickListener(this);
		btcancel.setOnClickListener(this);
		if (!TextUtils.isEmpty(downloadUrl.getText()))
		{
			downloadUrl.setSelection(downloadUrl.getText().length());
		}

	}

	@Override
	public void onClick(View view)
	{
		// Save closes the dialog only for an http or https address; otherwise it stays open with
		// the input.
		if (view.getId() == R.id.save)
		{
			// The trimmed text is what gets checked and passed on; an empty entry shows a toast.
			String url = downloadUrl.getText().toString().trim();
			if (TextUtils.isEmpty(url))
			{
				Toast.makeText(context, R.string.history_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			if (url.startsWith("http://") || url.startsWith("https://"))
			{
				// The dialog is dismissed before the callback runs; with no callback set, a valid
				// address only closes it.
				dismissAlert();
				if (inputResult != null)
				{
					inputResult.startToDownload(url);
				}
			}
		} else
		{
			// Any other id, here the cancel button, only dismisses.
			dismissAlert();
		}
	}

	public void setInputResult(UrlInputResult inputResult)
	{
		this.inputResult = inputResult;
	}

	public void setDownloadProgress(int progress)
	{
		pb_progress.setProgress(progress);
	}


	/**
	 * 判断是否打开
	 */
	public boolean isShow()
	{
		if (dialog != null && dialog.isShowing())
		{
			return true;
		}
		return false;
	}

	public void show()
	{
		dialog.show();
		final Window window = dialog.getWindow();
		// After show(), the custom view replaces the window content, and the width becomes two
		// thirds of DeviceCompat.ScreenWidth (1080 gives 720). The window is centered, keeps the
		// keyboard visible and, because flags is assigned, has only FLAG_DIM_BEHIND.
		window.setContentView(view);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = DeviceCompat.ScreenWidth * 2 / 3;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(params);
	}

	public void dismissAlert()
	{
		if (dialog != null) dialog.dismiss();
	}

}
