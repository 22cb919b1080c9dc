/*
 * Counts whole seconds on a background thread and shows them in a TextView as minutes:seconds
 * through a Handler. start launches the thread, and stop ends the loop after its current sleep.
 */
package com.draronex.appcore.recyclerview.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.draronex.diagnostic.fwcom.MiscUtils;

public class TimeRecordUtil implements Runnable
{
	private static final int MAG_WHAT = 1000;
	boolean flag = false;
	int seconds = 0;
	Thread thread;
	Handler handler = new Handler(message ->
	{
		if (message.what == MAG_WHAT)
		{
			// Example: 125 seconds shows "2:5", with no zero padding.
			int Minut = seconds / 60;
			int Second = seconds >= 60 ? seconds % 60 : seconds;
			this.textView.setText(Minut + ":" + Second);
		}
		return false;
	});
	TextView textView;

	public TimeRecordUtil(TextView textView)
	{
		this.textView = textView;
		this.flag = false;
		this.seconds = 0;
		this.thread = new Thread(this);
	}

	public void start()
	{
		// A Thread can be started only once, so a stopped timer cannot restart.
		thread.start();
	}

	public void stop()
	{
		this.flag = true;
	}

	@Override
	public void run()
	{
		while (!flag)
		{
			seconds++;
			Message message = handler.obtainMessage();
			message.what = MAG_WHAT;
			message.obj = seconds;
			handler.sendEmptyMessage(MAG_WHAT);
			MiscUtils.sleep(1000);
		}
	}
}
