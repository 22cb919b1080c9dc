/*
 * Application entry point that sets up process-wide state at startup and watches activity
 * lifecycles so it can bring an activity back to the front. onCreate installs MultiDex, registers
 * the lifecycle callbacks, initializes ContextHolder, builds the ApplicationEnvironment, and
 * starts a thread that pre-initializes UMengHelper according to the model profile. The callbacks
 * share the isActivityPaused flag: a stop sets it, and the next resume relaunches
 * ActivityManager's top activity and records the resumed one as current.
 */
package com.peldatix;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.draronex.diagnostic.fwcom.ActivityManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.ralmezo.umeng.UMengHelper;

import java.util.List;

import org.apache.cordova.CallbackContext;

/**
 * 启动APP
 *
 */
@SuppressWarnings("ALL")
public class DiagnosticApplication extends Application {

    private ApplicationEnvironmentBuilder environmentBuilder;
    private ApplicationEnvironment environment;
    /**
     * This field is static and public, so one value is shared across the whole process rather than
     * belonging to any single activity.
     */
    public static CallbackContext callbackContext;

    /**
     * The callbacks below set this when any activity stops and clear it on the next resume, so
     * only the first resume after a stop triggers a relaunch.
     */
    boolean isActivityPaused = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public ApplicationEnvironment getEnvironment() {
        return environment;
    }

    public ApplicationEnvironmentBuilder getEnvironmentBuilder() {
        return environmentBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        // The callbacks run only when activities change state. showActivity reads ContextHolder,
        // which is initialized right after this call.
        this.registerActivity();
        // 全局Context
        ContextHolder.init(this);
        // 应用环境
        this.environmentBuilder = new ApplicationEnvironmentBuilder(getApplicationContext());
        this.environment = this.environmentBuilder.buildEnvironment();
        this.environment.setDebug(false);
        // The settings read and the UMeng pre-initialization run off the main thread. A null flag
        // counts as false, so preInit receives true only when the profile returns true.
        new Thread(() -> {
            Boolean supportUMengSDK = this.environment.getSettings().getModelProfile().getSupportUMengSDK();
            UMengHelper.preInit(DiagnosticApplication.this, (supportUMengSDK != null && supportUMengSDK));
        }).start();
    }

    @Override
    public void onTerminate() {
        this.releaseResource();
        super.onTerminate();
    }

    /**
     * Does nothing when onCreate has not built the environment builder.
     */
    public void releaseResource() {
        if (this.environmentBuilder != null) {
            this.environmentBuilder.stopWatchNetworkState();
        }
    }

    private void registerActivity() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A stop of any activity sets the flag, so the next resume of any activity
                // triggers showActivity, not only a return from the background.
                if (isActivityPaused) {
                    showActivity();
                    isActivityPaused = false;
                    Log.e("DiagnosticApplication", activity.getLocalClassName());
                }
                // Each resume updates ActivityManager's current activity, after the relaunch check
                // above.
                ActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                isActivityPaused = true;
            }

            // Starts the class of ActivityManager's top activity through the application context.
            // FLAG_ACTIVITY_NEW_TASK is needed because that context is not an Activity.
            private void showActivity() {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName(ContextHolder.getContext(),
                        ActivityManager.getInstance().getTopActivity().getClass()));
                ContextHolder.getContext().startActivity(intent);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d("DiagnosticApplication", "DiagnosticApplication>>>>>>>>onActivityDestroyed：" + activity.getClass().getName());
                List<android.app.ActivityManager.RunningTaskInfo> runningTaskInfos = ((android.app.ActivityManager) ContextHolder.getContext()
                        .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(3);
                if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                    for (android.app.ActivityManager.RunningTaskInfo task : runningTaskInfos) {
                        Log.d("DiagnosticApplication", "DiagnosticApplication>>>>>>>>topActivity：" + task.topActivity.getClassName());
                    }
                    ComponentName cn = runningTaskInfos.get(0).topActivity;
                    // When an activity is destroyed without finishing or a configuration change,
                    // and a task is listed, the top activity is restarted.
                    if (!activity.isFinishing() && !activity.isChangingConfigurations()
                            && ActivityManager.getInstance().getTopActivity() != null) {
                        showActivity();
                    }
                }
            }
        });
    }
}
