/*
 * Keeps an area-permission record as text in the application settings and refreshes it from a
 * cloud zone-rule service on the ScheduleMachine's thread. A call to getAreaAllowInfo starts the
 * machine if needed and posts a what-0 message that carries the device serial and the cached
 * location. It then returns the record already stored, so the server's reply only shows up in
 * later reads. handleMessage passes that message to doQueryAreaAllowInfo, which merges the
 * server's state and serverNow into the stored record. A missing or unparsable record starts with
 * 20 usable times, and increamAllowInfoTimesIfNessecary lowers that count while state is false.
 */
package com.draronex.appcore.thirdservice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.PositionCacheFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.DeviceLegacy;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationEnvironment;

import java.io.File;
import java.lang.reflect.Method;

public class AreaAllowInfoMgr extends ScheduleMachine {

    public static final String TAG = "AreaAllowInfoMgr";
    private ApplicationEnvironment environment;
    private NetPadCloudAuthService authService;
    /**
     * The cloud client is bound to the service URI from the model profile, so environment must be
     * non-null when constructing.
     */
    public AreaAllowInfoMgr(ApplicationEnvironment environment) {
        super("AreaAllowInfoMgr$1");
        this.environment=environment;
        authService = new NetPadCloudAuthService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
    }
    private void startIfNecessary() {
        // Repeated queries reuse the running machine instead of starting it again.
        if (isRunning()) return;
        this.start();
    }
    private void query() {
        this.startIfNecessary();
        Handler localHandler = this.getScheduleHandlerIfAvailable();
        // When the machine gives no handler, the query is dropped and nothing is sent.
        if (localHandler == null) {
            return;
        }
        // Location stays empty when there is no cache file or when reading it returns null.
        String location="";
        try{
            Context context=ContextHolder.getContext();
            String filePath= PositionCacheFileManager.getLocationCacheFile(context);
            if (FileUtils.fileExists(filePath)) {
                File localFile = new File(filePath);
                String fileStr=FileUtils.readAllText(localFile,"UTF-8");
                location=fileStr!=null?fileStr:"";
            }
            AreaAllowInfoServiceResult.RequestParams requestParams=new AreaAllowInfoServiceResult.RequestParams();
            requestParams.devid= DeviceCompat.getSerialNoReally(ContextHolder.getContext());
            requestParams.position=location;
            // Code 0 is the only one handleMessage acts on, and the message is delivered after a
            // 10 ms delay.
            Message msg = localHandler.obtainMessage(0);
            msg.obj =requestParams;
            localHandler.sendMessageDelayed(msg, 10);
        }catch (Exception e){
            e.printStackTrace();
        }
        return;

    }
    public AreaAllowInfoServiceResult.AllowInfo getAreaAllowInfo(){
        query();
        // The record is read before the posted query has run, so this call returns the previously
        // stored state, and the record is saved back with its freshly set sno.
        AreaAllowInfoServiceResult.AllowInfo allowInfo=getAllowInfoFromFile();
        environment.getSettings().saveAreaAllowInfo(allowInfo.toString());
        return allowInfo;
    }
    public void increamAllowInfoTimesIfNessecary(){
        AreaAllowInfoServiceResult.AllowInfo allowInfo= getAllowInfoFromFile();
        // Usable times are consumed only while the server has not granted permission.
        if(!allowInfo.state){
            allowInfo.usableTimes--;
            environment.getSettings().saveAreaAllowInfo(allowInfo.toString());
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what==0){
            doQueryAreaAllowInfo((AreaAllowInfoServiceResult.RequestParams)msg.obj);
        }
        return;
    }

    private void doQueryAreaAllowInfo(AreaAllowInfoServiceResult.RequestParams requestParams){
        // Without a logged-in user there is no session ID to send, so the request is skipped.
        if(environment==null||environment.getUser()==null){
            return;
        }
        CallServiceParameter cargs=new CallServiceParameter();
        cargs.ContentType="application/x-www-form-urlencoded; charset=UTF-8";
        cargs.Invoke="/zone_rule/ifallow";
        cargs.ServiceName="draronex.net.zonerule";
        cargs.CheckSession=false;
        cargs.Content=requestParams.toFormString();
        cargs.SessionID=environment.getUser().SessionID;
        cargs.CultureInfo=environment.getSettings().getUserProfile().getCulture();
        OperatingResult<AreaAllowInfoServiceResult> res=authService.queryAreaAllowInfo(cargs);
        // A null response, a nonzero error code or missing data leaves the stored record
        // unchanged.
        if (res == null) return;
        if (res.ErrorCode != 0) return;
        if (res.Result == null) return;
        if (res.Result.data == null) return;
        // Re-reading the stored record keeps its usableTimes, and only state and serverNow come
        // from the server.
        AreaAllowInfoServiceResult.AllowInfo allowInfo= getAllowInfoFromFile();
        allowInfo.state=res.Result.data.state;
        allowInfo.serverNow=res.Result.data.serverNow;
        environment.getSettings().saveAreaAllowInfo(allowInfo.toString());
    }
    /**
     * Empty settings text, or JSON that fromJson returns as null, gives a fresh record with
     * usableTimes 20. In every case sno is replaced with the current device serial.
     */
    private AreaAllowInfoServiceResult.AllowInfo getAllowInfoFromFile(){

        AreaAllowInfoServiceResult.AllowInfo allowInfo=null;
        String strAllowInfo=environment.getSettings().getAreaAllowInfo();
        if(TextUtils.isEmpty(strAllowInfo)){
            allowInfo=new AreaAllowInfoServiceResult.AllowInfo();
            allowInfo.usableTimes=20;
        }else{
            allowInfo=AreaAllowInfoServiceResult.AllowInfo.fromJson(strAllowInfo);
            if(allowInfo!=null){
                allowInfo.usableTimes=allowInfo.usableTimes;
            }else{
                allowInfo=new AreaAllowInfoServiceResult.AllowInfo();
                allowInfo.usableTimes=20;
            }
        }
        allowInfo.sno=this.getEcuFlashPadSno();
        allowInfo.state=allowInfo==null?false:allowInfo.state;
        return allowInfo;
    }

    private  String getEcuFlashPadSno(){
        String sno="";
        Context context= ContextHolder.getContext();
        String packageName= AppUtils.getPackageName(context);
        // For this one package name, ro.serialno is read through the hidden SystemProperties.get
        // with the legacy serial as its default. Any reflection failure falls back to the legacy
        // serial, and other packages use DeviceCompat.
        if("com.peldatix.ECUFLASH".equals(packageName))
        {
            try{
                Class<?> clazz = context.getClassLoader().loadClass("android.os.SystemProperties");
                Method method = clazz.getMethod("get", String.class,String.class);
                sno= (String)method.invoke(clazz, new String("ro.serialno"),new String(DeviceLegacy.getSerialNo(context)));

            }catch (Exception e){
                sno= DeviceLegacy.getSerialNo(context);
            }
        }else{
            sno= DeviceCompat.getSerialNo(context);
        }
        return sno;

    }
}
