/*
 * Configures and starts Bugly crash reporting: the constructor sets defaults, the chained setters
 * change fields, and initialize() copies them into a CrashReport.UserStrategy, sends the stored
 * user data and starts reporting. Channel, delay, debug flag, app ID and user data only count if
 * they are set before initialize(). setSceneTag and setSceneTagAuto call CrashReport at once
 * instead. getProcessName reads /proc so that only the process whose name matches the package is
 * marked as the upload process.
 */
package com.draronex.bugm;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class BuglyApplication {

    private Context context;
    private boolean isDebug;
    private String channel;
    private String appId;
    private long startDelay;
    private HashMap<String, String> userData;

    public BuglyApplication(Context context,String appId){
        this.context  = context;
        this.appId    = appId;

        // A null or empty appId becomes a fixed literal, so the constructor never leaves it empty;
        // setAppID can still assign any value later.
        if (TextUtils.isEmpty(this.appId)){
            this.appId = "YOUR_BUGLY_APP_ID";
        }

        this.isDebug = false;
        this.channel = "Master" ;
        this.startDelay = 10000L;

        this.userData = new HashMap<String, String>();
    }



    public void initialize(){
        // 获取当前包名
        String packageName = context.getPackageName();
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        if (!TextUtils.isEmpty(channel)){
            strategy.setAppChannel(channel);
        }
        strategy.setAppReportDelay(startDelay);
        // True when the name equals the package name or could not be read (null). A name such as
        // "pkg:remote" gives false, and so does an empty name.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));

        if (userData != null && userData.size() > 0){
            // Pairs are forwarded only here, so this class does not send anything passed to
            // upsertUserData after initialize().
            Iterator iter = userData.keySet().iterator();
            while (iter.hasNext()) {
                String userDataKey = (String)iter.next();
                String userDataValue = userData.get(userDataKey);
                CrashReport.putUserData(context,userDataKey,userDataValue);
            }
        }
        CrashReport.setIsDevelopmentDevice(context,isDebug);
        // 初始化Bugly
        CrashReport.initCrashReport(context, appId, isDebug, strategy);
    }

    public BuglyApplication setAppID(String appId){
        this.appId = appId;
        return this;
    }

    public BuglyApplication isDebug(boolean isDebug){
        this.isDebug = isDebug;
        return this;
    }

    public BuglyApplication setChannel(String channel){
        this.channel = channel;
        return this;
    }

    public BuglyApplication setStartDelay(long milliseconds){
        this.startDelay = milliseconds;
        return this;
    }

    public BuglyApplication setSceneTag(int tag){
        CrashReport.setUserSceneTag(context,tag);
        return this;
    }

    public BuglyApplication setSceneTagAuto(){
        CrashReport.setUserSceneTag(context,BuglyConfiguration.TAG_RELEASE);
        return this;
    }

    public BuglyApplication upsertUserData(String userDataKey,String userDataValue){
        // Upper-casing first makes "sno" and "SNO" the same key, matching the BuglyConfiguration
        // keys; a null key throws NullPointerException here.
        userDataKey = userDataKey.toUpperCase();
        if (!TextUtils.isEmpty(userDataKey) && !TextUtils.isEmpty(userDataValue)){
            //最大也就10个
            if (this.userData.size() > 9){
                if (!userData.containsKey(userDataKey)){
                    return this;
                }
            }
            this.userData.put(userDataKey,userDataValue);
        }
        return this;
    }

    public void triggerJavaCrash(){
        // 测试Java Crash异常上报
        CrashReport.testJavaCrash();
    }

    public void triggerNativeCrash(){
        // 测试Native Crash异常上报
        CrashReport.testNativeCrash();
    }

    public void triggerANRCrash(){
        // 测试ANR异常上报
        CrashReport.testANRCrash();
    }

    /**
     * 获取当前进程名
     */
    public static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline separates arguments with NUL bytes; trim() strips trailing NULs because they
            // sort below the space character.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached only after a failure, which is printed; the null result makes initialize() treat
        // the process as the upload process.
        return null;
    }
}
