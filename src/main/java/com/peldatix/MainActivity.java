/*
 * Main Cordova activity of the diagnostic app. On creation it keeps only a task-root instance,
 * then sets fullscreen and screen metrics and starts a splash background. It then loads the web
 * front end from a debug file on internal storage or from launchUrl. After the first idle pass it
 * schedules update checks, analytics, a settings broadcast receiver and process cleanup. Touch
 * dispatch drives two hidden tap gestures that share the lastClickBackTimeStamp and
 * mTouchFinishCurse fields, while finish() becomes a press-twice-to-exit flow that ends in
 * finishEx, which releases resources and kills the process. Much behavior branches on
 * isA30SeriesApp, which stays false until onCreate sets myApplication.
 */
package com.peldatix;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.peldatix.patch.IPatch;
import com.peldatix.patch.Patcher;
import com.peldatix.splash.FileDrawableProvider;
import com.peldatix.splash.ResourceOpenDrawableProvider;
import com.peldatix.splash.SplashAnimation;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.recyclerview.activity.EnsureDialog;
import com.draronex.diagnostic.fs.Utils;
import com.draronex.diagnostic.fwcom.ActivityManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.DeviceLegacy;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.DeviceUtil;
import com.draronex.settings.ProductDecouplingProfileStorage;
import com.draronex.settings.VCIProfileStorage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.WebViewHook;

public class MainActivity extends CordovaActivity {
	private static final int MSG_LOADING_UI = 1990;
	/**
	 * Created lazily in onCreate; setApplicationPlugin forwards the plugin to it only once it
	 * exists.
	 */
	private MainThreadHandler mainThreadHandler;

	public MainThreadHandler getMainThreadHandler_2() {
		return mainThreadHandler;
	}

	private DiagnosticApplicationPlugin applicationPlugin;

	public DiagnosticApplicationPlugin getApplicationPlugin() {
		return applicationPlugin;
	}

	/**
	 * Keeps the handler's plugin in step with the activity's when the handler has already been
	 * created.
	 */
	public void setApplicationPlugin(DiagnosticApplicationPlugin applicationPlugin) {
		this.applicationPlugin = applicationPlugin;
		if (this.mainThreadHandler != null) {
			this.mainThreadHandler.setApplicationPlugin(applicationPlugin);
		}
	}

	/**
	 * Counts calls to finish toward the two-press exit; dispatchTouchEvent resets it, so any touch
	 * between presses starts the count over.
	 */
	private int finishCount = 0;
	/**
	 * Once set by forceFinish, finish skips the press counting and exits directly.
	 */
	private boolean isFinishForced = false;

	/**
	 * Static, so one animation outlives activity recreation; setBackground rebinds it to the new
	 * activity, and pauseBackgroundAnimation drops it so the next creation rebuilds it.
	 */
	private static SplashAnimation backgroundAnimation = null;

	/**
	 * Shared by finish (time of the first back press) and by both tap gestures (time of the last
	 * hit tap).
	 */
	private long lastClickBackTimeStamp = 0;
	/**
	 * Letters appended by the tap gestures; the corner gesture matches the whole string, the
	 * tryout gesture counts its length.
	 */
	private String mTouchFinishCurse = "";
	private Timer mCheckAppNewVersionTimer;
	private DiagnosticApplication myApplication;

	/**
	 * Set from outside through setInMainPage; both gestures read it.
	 */
	private boolean inMainPage = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the shared activity list; onDestroy removes it again.
		ActivityManager.getInstance().addActivity(this);
		// Asks the system to keep Wi-Fi on while the device sleeps; writing a system setting needs
		// the write-settings permission.
		Settings.System.putInt(getContentResolver(), "wifi_sleep_policy",
				Settings.System.WIFI_SLEEP_POLICY_NEVER);
		AppUtils.setCurrentAppPackageName(getApplicationContext().getPackageName());
		Intent intent = getIntent();
		if (intent != null) {
			String msg = "onCreate has CATEGORY_LAUNCHER " + intent.hasCategory(Intent.CATEGORY_LAUNCHER);
			msg += ", action " + intent.getAction();
			msg += ",taskId " + getTaskId();
			Log.d(TAG, msg);
		}
		// A non-root copy closes through super.finish so the overridden finish, with its exit
		// prompt and process kill, is bypassed; returning here leaves myApplication null, so
		// isA30SeriesApp stays false for this copy.
		if (!isTaskRoot()) {
			Log.d(TAG, "not root activity,finish.");
			super.finish();
			return;
		}
		Bundle extras = getIntent().getExtras();
		// Honors Cordova's start-in-background extra by sending the whole task behind other apps.
		if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
			moveTaskToBack(true);
		}
		if (mainThreadHandler == null) {
			mainThreadHandler = new MainThreadHandler();
			mainThreadHandler.setMainActivity(this);
		}
		// Creation-time patch hook; onResume runs the WhenResume counterpart.
		Patcher.getInstance().patch(IPatch.PatchOpportunities.WhenCreating, this, null);

		// requestWindowFeature inside setFullscreen has to come before any content view is set, so
		// this runs ahead of loadUrl.
		setFullscreen();
		// Fills the DeviceCompat screen size statics that the corner and tryout hit tests read, so
		// it must run before any touch arrives.
		setScreenInch();

		initIconComponents();
		int androidApiLevel = Build.VERSION.SDK_INT;
		MainActivity mine = this;
		this.myApplication = (DiagnosticApplication) getApplication();
		boolean debug = this.myApplication.getEnvironment().isDebug();

		setBackground(debug);
		// Old records and legacy data are migrated only on non-Wild devices whose secure partition
		// is valid.
		if (!(DeviceCompat.getDeviceType(this) == DeviceCompat.DeviceType.Wild) && Utils.isSecurePartitionValid()) {
			OperationRecordUtils.copyOldRecord(this);
			DeviceLegacy.clearLegacyAppData(this);
		}
		// The file check runs on a worker thread and loadUrl is posted back to the UI thread; the
		// debug page is used only when the debug environment and the file are both present.
		new Thread(() -> {
			final boolean existForDebug = FileUtils.fileExists("/mnt/internal_sd/Diagnosis/launcher/index.html");

			runOnUiThread(() -> {
				if (debug && existForDebug) {
					String debugUrl = "/mnt/internal_sd/Diagnosis/launcher/index.html";
					loadUrl("file://" + debugUrl);
				} else {
					loadUrl(launchUrl);
				}
			});
		}).start();
		// Runs once the main queue first goes idle after startup; returning false removes the
		// handler, so this block runs once per onCreate.
		Looper.myQueue().addIdleHandler(() -> {
            checkAppNewVersion();

            UMengHelper.init(MainActivity.this);
            UMengHelper.onEvent(UMengEvent.AppLauncher);

            registerXSettingsBroadcastReceiver();
            ProductConfigList.getInstance().closeOtherProcess(mine);
            return false;
        });
	}

	private BroadcastReceiver xSettingsBroadcastReceiver;

	/**
	 * Registers only for A30 series apps; the receiver object is built once and reused on later
	 * registrations.
	 */
	private void registerXSettingsBroadcastReceiver() {
		if (!isA30SeriesApp()) {
			return;
		}
		if (xSettingsBroadcastReceiver == null) {
			xSettingsBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Each action forwards its extra to the plugin, and the broadcast is dropped
					// when no plugin is set yet.
					if (action.equals("com.draronex.xsettings.action.language_change")) {
						String language = intent.getStringExtra("language");
						Log.e(">>>>", "ACTION_LANGUAGE_CHANGE: " + language);
						if (applicationPlugin != null) applicationPlugin.setApplicationProfileCulture(language);
					} else if (action.equals("com.draronex.xsettings.action.unit_change")) {
						String unit = intent.getStringExtra("unit");
						Log.e(">>>>", "ACTION_UNIT_CHANGE: " + unit);
						if (applicationPlugin != null) applicationPlugin.setApplicationProfileUnit(unit);
					} else if (action.equals("com.draronex.xsettings.action.bluetooth_change")) {
						Log.e(">>>>", "ACTION_BLUETOOTH_CHANGE");
						if (applicationPlugin != null) applicationPlugin.setApplicationProfileBluetooth();
					}
				}
			};
		}
		IntentFilter xsettingsFilter = new IntentFilter();
		xsettingsFilter.addAction("com.draronex.xsettings.action.language_change");
		xsettingsFilter.addAction("com.draronex.xsettings.action.unit_change");
		xsettingsFilter.addAction("com.draronex.xsettings.action.bluetooth_change");
		registerReceiver(xSettingsBroadcastReceiver, xsettingsFilter);
	}

	/**
	 * Uses the same A30 check as registration so unregistration pairs with it.
	 */
	private void unregisterXSettingsBroadcastReceiver() {
		if (!isA30SeriesApp()) {
			return;
		}
		unregisterReceiver(xSettingsBroadcastReceiver);
	}

	/**
	 * The Timer is created once; the task runs on the Timer's background thread.
	 */
	private void checkAppNewVersion() {
		if (mCheckAppNewVersionTimer == null) {
			mCheckAppNewVersionTimer = new Timer();
		}
		TimerTask checkVersionTask = new TimerTask() {
			@Override
			public void run() {
				// Skips the check when the plugin context or installer is missing, while a
				// diagnosis keeps the handler alive, or when authorization has expired.
				if (DiagnosticApplicationPlugin.applicationContext != null
						&& DiagnosticApplicationPlugin.applicationContext.getAppDownloadAndInstaller() != null) {
					if (mainThreadHandler != null && mainThreadHandler.isKeepLive()) {
						Log.d("Sorry", "Diagnosing, not checking for updates.");
						return;
					}
					if (DiagnosticApplicationPlugin.applicationContext.getSessionManager().isAuthorizationExpires()) {
						Log.d("Sorry", "Your device is not within the validity period of the authorized use.");
						return;
					}
					DiagnosticApplicationPlugin.applicationContext.getApplicationUpdater().checkNewVersion(true);
				}
			}
		};
		// First run after 10 s; A30 series repeats every 15 minutes (900000 ms), other models
		// check only once.
		if (this.isA30SeriesApp()) {
			mCheckAppNewVersionTimer.schedule(checkVersionTask, 10 * 1000, 15 * 60 * 1000);
		} else {
			mCheckAppNewVersionTimer.schedule(checkVersionTask, 10 * 1000);
		}
	}

	/**
	 * Reuses a surviving animation by rebinding it to this activity; otherwise builds one from
	 * files or assets.
	 */
	private void setBackground(boolean debug) {
		if (backgroundAnimation != null) {
			backgroundAnimation.changeActivity(this);
			backgroundAnimation.start();
		} else {
			prepareBackgroundAnimation(debug);
		}
	}

	private void prepareBackgroundAnimation(boolean debug) {
		final boolean existForDebug = FileUtils.fileExists("/mnt/internal_sd/Diagnosis/launcher/www/img/splash");
		if (debug && existForDebug) {
			String splashFolder = "/mnt/internal_sd/Diagnosis/launcher/www/img/splash";
			File file = new File(splashFolder);
			// Keeps frames whose lowercased name starts with "s" and ends with ".png", e.g.
			// "S01.PNG" passes and "bg.png" does not.
			String[] files = file.list((dir, filename) -> {
                filename = filename.toLowerCase();
                return (filename.startsWith("s") && filename.endsWith(".png"));
            });
			backgroundAnimation = new SplashAnimation(this, files, new FileDrawableProvider());
		} else {
			String splashFolder = "start-anim";
			try {
				String[] files = getResources().getAssets().list(splashFolder);
				ResourceOpenDrawableProvider drawableProvider = new ResourceOpenDrawableProvider(this);
				// Zero assets leave no background; one asset becomes a static window background
				// and returns before any animation starts; two or more become an animation.
				if (files.length > 0) {
					if (files.length == 1) {
						Drawable drawable = drawableProvider.getDrawable(files[0]);
						if (drawable != null) {
							this.getWindow().setBackgroundDrawable(drawable);
							return;
						}
					} else {
						backgroundAnimation = new SplashAnimation(this, files, drawableProvider);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Only a newly built animation gets the first-frame interval and is started here.
		if (backgroundAnimation != null) {
			setFirstFrameInterval();
			backgroundAnimation.start();
		}
	}

	/**
	 * Stops the animation but keeps the instance, so setBackground can restart it later.
	 */
	public void resetBackground() {
		if (backgroundAnimation != null) {
			backgroundAnimation.stop();
		}
	}

	/**
	 * Pauses and discards the instance, so the next setBackground builds a fresh one.
	 */
	public void pauseBackgroundAnimation() {
		if (backgroundAnimation != null) {
			backgroundAnimation.pause();
			backgroundAnimation = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch cancels a pending back-press count; both gesture checks see every event and
		// never consume it.
		finishCount = 0;
		checkA30SeriesFinishCurse(ev);
		checkResetTryoutTimes(ev);
		return super.dispatchTouchEvent(ev);
	}

	public void setInMainPage(boolean inMainPage) {
		this.inMainPage = inMainPage;
	}

	// Tapping the four screen corners in order (A, B, C, D) within three seconds returns to the launcher.
	private void checkA30SeriesFinishCurse(MotionEvent ev) {
		if (!isA30SeriesApp()) {
			return;
		}
		// Whole seconds by integer division, so 3999 ms counts as 3 and keeps the sequence; a zero
		// timestamp gives a huge gap and clears it.
		long secondDuration = (System.currentTimeMillis() - lastClickBackTimeStamp) / 1000;
		if (secondDuration > 3) {
			lastClickBackTimeStamp = 0;
			mTouchFinishCurse = "";
		}
		// On the main page a new sequence cannot begin because the first A is never recorded
		// there; a sequence already under way continues.
		if (inMainPage && TextUtils.isEmpty(mTouchFinishCurse)) {
			return;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Corners are 50-pixel squares; only A refreshes the timestamp, so the three-second
			// window runs from the last top-left tap.
			if (ev.getX() <= 50 && ev.getY() <= 50) {
				lastClickBackTimeStamp = System.currentTimeMillis();
				mTouchFinishCurse += "A";
			}
			if (ev.getX() >= (DeviceCompat.ScreenWidth - 50) && ev.getY() <= 50) {
				mTouchFinishCurse += "B";
			}
			if (ev.getX() <= 50 && ev.getY() >= (DeviceCompat.ScreenHeight) - 50) {
				mTouchFinishCurse += "C";
			}
			if (ev.getX() >= (DeviceCompat.ScreenWidth - 50) && ev.getY() >= (DeviceCompat.ScreenHeight) - 50) {
				mTouchFinishCurse += "D";
			}
			// A wrong order such as "AC" can never equal "ABCD" and stays until the timeout clears
			// it.
			if (!TextUtils.isEmpty(mTouchFinishCurse)) {
				if (this.mTouchFinishCurse.equals("ABCD")) {
					lastClickBackTimeStamp = 0;
					mTouchFinishCurse = "";
					AppUtils.goLauncher3(this);
				}
			}
		}
	}

	// Ten quick taps at the top center of the main page reset the tryout times on non-activated devices.
	private void checkResetTryoutTimes(MotionEvent ev) {
		// Active only on Android 10, on non-activated, non-Wild devices, and only on the main
		// page.
		if (!DeviceUtil.isAndroid10()) {
			return;
		}
		if (DeviceCompat.isActivated(this)) {
			return;
		}
		if (DeviceCompat.getDeviceType(this) == DeviceCompat.DeviceType.Wild) {
			return;
		}
		if (!inMainPage) {
			return;
		}
		// Clears once 2 or more whole seconds pass since the last hit tap, e.g. 1999 ms keeps the
		// sequence and 2000 ms clears it.
		long secondDuration = (System.currentTimeMillis() - lastClickBackTimeStamp) / 1000;
		if (secondDuration > 1) {
			lastClickBackTimeStamp = 0;
			mTouchFinishCurse = "";
		}

		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Hit zone is 200 pixels wide centered at the top, 100 pixels tall; with a 1280-pixel
			// width x must lie between 540 and 740.
			if (ev.getX() >= ((DeviceCompat.ScreenWidth / 2) - 100) && ev.getX() <= ((DeviceCompat.ScreenWidth / 2) + 100) && ev.getY() <= 100) {
				lastClickBackTimeStamp = System.currentTimeMillis();
				mTouchFinishCurse += "X";
			}
		}

		if (!TextUtils.isEmpty(mTouchFinishCurse)) {
			// The tenth hit resets the counts; the toast shows only when the runner and its tryout
			// manager both exist.
			if (this.mTouchFinishCurse.length() == 10) {
				lastClickBackTimeStamp = 0;
				mTouchFinishCurse = "";
				if (DiagnosticApplicationPlugin.applicationContext != null
						&& DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner() != null
						&& DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner().getTryoutManager() != null) {
					DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner().getTryoutManager().resetTryoutTimes();
					Toast.makeText(this, "试用次数已恢复为10次", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void finish() {
		// A30 series apps ignore finish entirely, including the forced path.
		if (this.isA30SeriesApp()) {
			return;
		}
		boolean needFinish = false;
		if (!isFinishForced) {
			finishCount++;
			// The first press stores its time and either opens a confirm dialog whose button
			// forces the exit, or sends an APP_MESSAGE toast event to the front end.
			if (finishCount == 1) {
				lastClickBackTimeStamp = System.currentTimeMillis();
				if(DeviceUtil.isH6DPhone()){
					EnsureDialog ensureDialog = new EnsureDialog(this);
					ensureDialog.setContent(getString(R.string.txt_disconnect_vci_before_exit_hint));
					ensureDialog.setOnClickListener(view -> {
						forceFinish();
					});
					ensureDialog.showDia();
				}else{
					JavascriptEvent.ApplicationMessage je = new JavascriptEvent.ApplicationMessage();
					je.msgType = "TOAST";
					je.toastText = "R.text.PRESS_AGAIN_TO_EXIT";
					JavascriptEvent<JavascriptEvent.ApplicationMessage> ae = new JavascriptEvent<>();
					ae.setFrom("Application");
					ae.setData(je);
					ae.setCode("APP_MESSAGE");
					if(applicationPlugin != null)
						applicationPlugin.notifyEventToFrontEndpoint(ae);
				}
			} else if (finishCount == 2) {
				// A second press 1.5 s later gives 1 and exits; 2.3 s later gives 2, resets the
				// count and recurses so it acts as a new first press.
				long secondsPressingTwice = (System.currentTimeMillis() - lastClickBackTimeStamp) / 1000;
				if (secondsPressingTwice >= 2) {
					finishCount = 0;
					finish();
				} else {
					needFinish = true;
				}
			}
		} else {
			needFinish = true;
		}
		if (needFinish) {
			this.finishEx();
		}
	}

	/**
	 * Ends the plugin, releases app resources, clears profile caches and reports to analytics
	 * before System.exit ends the process, so these steps must come first.
	 */
	protected void finishEx() {
		if (this.applicationPlugin != null) {
			this.applicationPlugin.endApplication();
		}
		if(this.myApplication != null) {
			this.myApplication.releaseResource();
		}
		int dkApi = Build.VERSION.SDK_INT;
		VCIProfileStorage.clearProfileCache();
		ProductDecouplingProfileStorage.clearProfileCache();

		UMengHelper.onKillProcess(this);
		super.finish();
		System.exit(0);
	}

	/**
	 * The flag stays set, so every later finish call exits at once.
	 */
	public void forceFinish() {
		isFinishForced = true;
		this.finish();
	}

	public void setFullscreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Clears fullscreen through the window attributes and also lifts the no-limits layout flag.
	 */
	public void quitFullScreen() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only when both the request code and the result code equal 9568.
		if (requestCode == 9568 && resultCode == 9568) {
			if(applicationPlugin != null)
				applicationPlugin.finishXSettings();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume kills exclusive apps first, then runs the resume-time patches.
		ApkVirtualDiagnosisPackageManager.killExclusiveApps(this);
		Patcher.getInstance().patch(IPatch.PatchOpportunities.WhenResume, this, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the splash only on non-Wild, non-activated devices, the same gate
		// setFirstFrameInterval uses.
		stopAnimationForActivityPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			String msg = "onNewIntent has CATEGORY_LAUNCHER " + intent.hasCategory(Intent.CATEGORY_LAUNCHER);
			msg += ", action " + intent.getAction();
			msg += ",taskId " + getTaskId();
			Log.d(TAG, msg);
		}
		// When a data stream activity exists, it is brought back to the front; SINGLE_TOP avoids a
		// second copy when it is already on top.
		if(DataStreamActivityRpc.getActivity() != null) {
			Intent dataStreamIntent = new Intent();
			dataStreamIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			dataStreamIntent.setComponent(new ComponentName(ContextHolder.getContext(), DataStreamActivity.class));
			startActivity(dataStreamIntent);
		}
	}

	/**
	 * Writes the DeviceCompat statics read by both gesture hit tests.
	 */
	private void setScreenInch() {
		ScreenInfo instance = new ScreenInfo(this);
		DeviceCompat.ScreenInch = instance.getScreenInch();
		DeviceCompat.ScreenWidth = instance.getScreenWidth();
		DeviceCompat.ScreenHeight = instance.getScreenHeight();
	}

	private void switchAppIconTo(String iconName) {
	}

	private void changeAppIconAutomatically() {
		String deviceModel = DeviceCompat.getModel(this);
		String deviceAppModel = DeviceCompat.getApplicationModel(this);
		String defaultBrand = "DraronexIcon";
		if (deviceModel.indexOf("G2") >= 0) {
			defaultBrand = "KeyIcon";
		} else if (deviceAppModel.equals("A30UK")) {
			defaultBrand = "A30UKIcon";
		} else if (deviceAppModel.equals("ASD60")) {
			return;
		}
		this.switchAppIconTo(defaultBrand);
	}

	private HashMap<String, ComponentName> iconComponents;

	/**
	 * Keys are the same brand names that changeAppIconAutomatically chooses.
	 */
	private void initIconComponents() {
		iconComponents = new HashMap<String, ComponentName>();
		ComponentName draronexIcon = new ComponentName(this, "com.peldatix.DraronexIconActivity");
		iconComponents.put("DraronexIcon", draronexIcon);
		ComponentName keyIcon = new ComponentName(this, "com.peldatix.KeyIconActivity");
		iconComponents.put("KeyIcon", keyIcon);
		ComponentName a30UKIcon = new ComponentName(this, "com.peldatix.A30UKIconActivity");
		iconComponents.put("A30UKIcon", a30UKIcon);
	}

	/**
	 * Only non-Wild, non-activated devices get the 500 first-frame interval.
	 */
	private void setFirstFrameInterval() {
		if (DeviceCompat.getDeviceType(this) == DeviceCompat.DeviceType.Wild) {
			return;
		}
		if (DeviceCompat.isActivated(this)) {
			return;
		}
		if (backgroundAnimation != null) {
			backgroundAnimation.setFirstTimeFirstFrameInterval(500);
		}
	}

	private void stopAnimationForActivityPause() {
		if (DeviceCompat.getDeviceType(this) == DeviceCompat.DeviceType.Wild) {
			return;
		}
		if (DeviceCompat.isActivated(this)) {
			return;
		}
		long elapsedRealtime = SystemClock.elapsedRealtime();
		Log.d(TAG, "elapsedRealtime " + elapsedRealtime);
		if (backgroundAnimation != null) {
			backgroundAnimation.stop();
		}
	}

	private void writeLaunchedTime() {
		SharedPreferences settings = this.getSharedPreferences("appPrivate", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("lastLaunchedTimestamp", System.currentTimeMillis());
		editor.apply();
	}

	private void writeLaunchedTime(long timestamp) {
		SharedPreferences settings = this.getSharedPreferences("appPrivate", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("lastLaunchedTimestamp", timestamp);
		editor.apply();
	}

	private long readLaunchedTime() {
		SharedPreferences settings = this.getSharedPreferences("appPrivate", MODE_PRIVATE);
		return settings.getLong("lastLaunchedTimestamp", 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().removeActivity(this);
		// Closes the last frame stream but keeps the static instance for a recreated activity.
		if (backgroundAnimation != null) {
			backgroundAnimation.closeLastFrameStream();
		}
		this.unregisterXSettingsBroadcastReceiver();
	}

	@Override
	protected CordovaWebViewEngine makeWebViewEngine() {
		// The hook must be installed before super builds the engine; the check depends on
		// myApplication, which onCreate sets before loadUrl.
		if (isA30SeriesApp()) {
			WebViewHook.hook();
		}
		return super.makeWebViewEngine();
	}

	protected boolean isA30SeriesApp() {
		if (myApplication == null) return false;
		// A missing profile flag (null) counts as false.
		Boolean a30SeriesApp = myApplication.getEnvironment().getSettings().getModelProfile().getA30SeriesApp();
		return a30SeriesApp != null && a30SeriesApp;
	}
}
