/*
 * Keeps one DataStreamActivity in static state so other code can start it, feed it and finish it.
 * setDataStreamActivity stores the activity through a WeakReference. startActivity launches it
 * once and waits until it is on top or its Handler exists. The send methods then post to that
 * Handler, and finishDataStream drops the reference and resets the start and first-item flags so
 * the next start begins fresh. A menu stack and a separate menu path string are kept apart from
 * the activity reference.
 */
package com.draronex.appcore.recyclerview.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.draronex.appcore.battery.BatteryEntity;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.recyclerview.RVScrollState;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.MiscUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * DataStreamActivity remote control
 */
public final class DataStreamActivityRpc
{

	/**
	 * 标识是否启动了DataStraemActivity,默认false
	 */
	private static boolean isActivityState = false;

	/**
	 * 是否展示DataStreamActivity
	 */
	private static boolean showDataStreamActivity = false;


	/**
	 * 防止重复启动
	 */
	private static AtomicBoolean isActivityStarted = new AtomicBoolean(false);

	/**
	 * 防止重复添加CdsItem
	 */
	private static AtomicBoolean isInitCdsItem = new AtomicBoolean(false);

	/**
	 * 记录弱引用
	 */
	private static WeakReference<DataStreamActivity> weakReference;

	/**
	 * 记录当前是属于哪级目录
	 */
	private static ArrayList<String> mList = new ArrayList<>();

	/**
	 * 记录菜单路径
	 */
	private static String menuPath;

	public static boolean lastActionCanBeDispose = false;

	/**
	 * 记录连接类型
	 */
	private static int mChannelType = 0;


	/**
	 * 获取是否展示DataStreamActivity
	 */

	public static boolean getShowDataStreamActivity()
	{
		return showDataStreamActivity;
	}


	/**
	 * 设置是否展示DataStreamActivity
	 */
	public static void setShowDataStreamActivity(boolean result)
	{
		showDataStreamActivity = result;
	}

	public static boolean getActivityState()
	{
		return isActivityState;
	}

	public static void setActivityState(boolean _isActivityState)
	{
		isActivityState = _isActivityState;
	}

	/**
	 * 保存
	 */
	public static void setDataStreamActivity(DataStreamActivity activity)
	{
		// The old reference is cleared first, and the activity is held weakly so this static field
		// alone does not keep a finished activity alive.
		if (weakReference != null)
		{
			weakReference.clear();
			weakReference = null;
		}
		weakReference = new WeakReference(activity);
	}

	/**
	 * 记录菜单路径
	 */
	public static void addMenuPath(String path)
	{
		menuPath = path;
	}

	/**
	 * @return Handler
	 */
	private static Handler getHandler()
	{
		// Returns null both when nothing was registered and when the activity has been collected.
		if (weakReference == null || weakReference.get() == null) return null;
		return weakReference.get().getHandler();
	}

	/**
	 * 记录菜单路径
	 */
	public static void addMenu(String statusMenu)
	{
		// Keeps mList as a path that ends in statusMenu: an entry already in the list cuts it back
		// to that entry, and a new entry is appended. Example: [A, B, C] with "B" gives [A, B],
		// and with "D" gives [A, B, C, D].
		if (mList.size() == 0)
		{
			mList.add(statusMenu);
		} else
		{
			ArrayList arrayList = new ArrayList();
			for (int i = 0; i < mList.size(); i++)
			{
				if (!mList.get(i).equals(statusMenu))
				{
					arrayList.add(mList.get(i));
				} else
				{
					break;
				}
			}
			mList.clear();
			arrayList.add(statusMenu);
			mList.addAll(arrayList);
		}
	}

	/**
	 * 获取菜单路径
	 */
	public static String getMenuPath()
	{
		return menuPath;
	}

	/**
	 * 移除最后一个路径
	 */
	public static void removeLastPath()
	{
		// The first entry is never removed.
		if (mList != null && mList.size() > 1)
		{
			mList.remove(mList.size() - 1);
		}
	}

	/**
	 * 清空菜单路径
	 */
	public static void clearPath()
	{
		mList.clear();
	}


	/**
	 * 返回DataStreanActivity
	 */
	public static DataStreamActivity getActivity()
	{
		if (weakReference == null || weakReference.get() == null) return null;
		return weakReference.get();
	}


	/**
	 * 设置RVScrollState
	 *
	 * @param rvScrollState
	 */
	public static void setRVScrollState(RVScrollState rvScrollState)
	{
		// The first state wins: an activity that already has an RVScrollState keeps it.
		if (weakReference != null && weakReference.get() != null && weakReference.get().getRVScrollState() == null)
			weakReference.get().setRVScrollState(rvScrollState);
	}


	/**
	 * DataStreamActivity是否在前台
	 *
	 * @return boolean
	 */
	public static boolean isForeground()
	{
		// Check if the last resumed Activity is DataStreamActivity
		ActivityManager am = (ActivityManager) ContextHolder.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top activity of the latest task is checked, against both this app's package and
		// the DataStreamActivity class name; an empty task list counts as not in front.
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo == null || taskInfo.isEmpty()) return false;
		ComponentName top = taskInfo.get(0).topActivity;
		String pkgName = AppUtils.getPackageName(ContextHolder.getContext());
		return top.getPackageName().equals(pkgName)
				&& top.getClassName().equals(DataStreamActivity.class.getName());
	}

	/**
	 * Start DataStreamActivity
	 */
	public static void startActivity()
	{
		// Locking on the flag means concurrent callers launch at most one activity, and later
		// calls return until finishDataStream clears it.
		synchronized (isActivityStarted)
		{
			if (isActivityStarted != null && isActivityStarted.get())
			{
				return;
			}
			Intent intent = new Intent();
			// Starting from a context that is not an Activity throws without NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(new ComponentName(ContextHolder.getContext(),
					DataStreamActivity.class));
			ContextHolder.getContext().startActivity(intent);
			isActivityStarted.set(true);
			// 等待直到DataStreamActivity所在任务上升到栈顶
			while (!isForeground() && getHandler() == null && isActivityStarted.get())
			{
				// Blocks the caller, polling every 10 ms, until the activity is in front, its
				// Handler is reachable, or finishDataStream resets the started flag.
				MiscUtils.sleep(10);
			}
		}
	}

	/**
	 * DataStreamActivity是否显示默认Fragment
	 */
	public static boolean isDefaultFragment()
	{
		if (weakReference != null && weakReference.get() != null)
			return weakReference.get().isDefaultFragment();
		return false;
	}

	/**
	 * Finish DataStreamActivity
	 */
	public static void finishDataStream()
	{
		if (weakReference != null && weakReference.get() != null)
		{
			setActivityState(false);
			weakReference.get().finishActivity();
			weakReference.get().finish();
			weakReference.clear();
			weakReference = null;

		}
		// Both flags are reset even when no activity was held, so the next start launches again
		// and the next CDS message goes direct again.
		if (isInitCdsItem != null)
		{
			isInitCdsItem.set(false);
		}
		if (isActivityStarted != null)
		{
			isActivityStarted.set(false);
		}
	}

	/**
	 * Send DataStream msg
	 *
	 * @param msg
	 */
	public static boolean send(DiagnosticMessage.CDSMessage msg)
	{
		Handler handler = getHandler();
		if (handler == null)
		{
			if (!isForeground()) return false;
		}

		synchronized (isInitCdsItem)
		{
			// The first CDS message of a session goes straight to handlerMessageRunUI and marks
			// setup done; every later one is queued with what 102, or dropped with false if there
			// is no Handler.
			if (isInitCdsItem != null && !isInitCdsItem.get())
			{
				if (weakReference != null && weakReference.get() != null)
				{
					weakReference.get().handlerMessageRunUI(msg);
					isInitCdsItem.set(true);
					return true;
				}
			}
		}


		if (handler == null) return false;
		Message m = handler.obtainMessage();
		m.what = 102;
		m.obj = msg;
		return handler.sendMessage(m);
	}

	/**
	 * Send message
	 *
	 * @param msg
	 */
	public static boolean send(DiagnosticMessage.MessageMessage msg)
	{
		Handler handler = getHandler();
		if (handler == null) return false;
		Message m = handler.obtainMessage();
		// Plain messages use what 4.
		m.what = 4;
		m.obj = msg;
		return handler.sendMessage(m);
	}

	/**
	 * Give device connection status
	 */
	public static void sendConnectionStatus(int channelType)
	{
		// Stored even without an activity, so getChannelType reports the last value sent.
		mChannelType = channelType;
		if (weakReference != null && weakReference.get() != null)
			weakReference.get().setConnectionStatus(channelType);
	}

	/**
	 * 获取连接类型
	 */
	public static int getChannelType()
	{
		return mChannelType;
	}

	/**
	 * Give device battery status
	 */
	public static void sendBatteryStatus(BatteryEntity batteryEntity)
	{
		if (weakReference != null && weakReference.get() != null)
			weakReference.get().setBatteryStatus(batteryEntity);
	}

}
