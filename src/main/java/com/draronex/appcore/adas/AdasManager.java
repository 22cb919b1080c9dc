/*
 * Keeps the locally stored ADAS activation profile in step with the cloud service.
 * getAdasActivationStatus returns the stored profile at once and, when no query is pending, posts
 * a query message to the schedule thread. handleMessage then runs doQueryAdasActivation, which
 * checks the cloud answer against this pad's serial number and then saves, marks active or clears
 * the profile. The atomic flag is shared between the calling thread and the schedule thread, so
 * only one query is queued at a time.
 */
package com.draronex.appcore.adas;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AdasQueryStateParameter;
import com.draronex.dcloud.models.AdasQueryStateServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ApplicationEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdasManager extends ScheduleMachine {

    public static final String TAG = "AdasManager";
    private NetPadCloudAuthService authService;
    private static final int WHAT_QUERY_ADAS_ACTIVATE = 0;

    /**
     * Set when a query message is posted and cleared by handleMessage after the query finishes;
     * while it is true, further status requests do not queue another query.
     */
    private AtomicBoolean mIsQueryAdasActivation = new AtomicBoolean(false);

    private ApplicationEnvironment environment;

    public AdasManager(ApplicationEnvironment environment) {
        super("AdasManager$1");
        this.environment = environment;
        // The cloud client is built once, from the pad service address in the model profile.
        this.authService = new NetPadCloudAuthService(environment.
                getSettings().
                getModelProfile().
                getCloudPadServiceUri());
    }

    /**
     * 获取鹰眼在当前机器的激活状态
     * @return @AdasProfile 当为null时，是未激活信息
     */
    public AdasProfile getAdasActivationStatus() {
        // The query runs later on the schedule thread, so the profile returned here is the one
        // saved by an earlier query, or null if none has been saved or it was cleared.
        if(!mIsQueryAdasActivation.get()) {
            queryAdasActivation();
        }
        return environment.getSettings().getAdasProfile();
    }


    private void queryAdasActivation() {
        // The schedule machine is started on the first query; if no handler is available
        // afterwards, nothing is queued and the flag stays false, so a later call tries again.
        startIfNecessary();

        Handler scheduleHandler = this.getScheduleHandlerIfAvailable();
        if(scheduleHandler == null) return;

        try {
            AdasQueryStateParameter para = new AdasQueryStateParameter();
            para.SessionID = environment.getUser().SessionID;
            para.CultureInfo = environment.getSettings().getUserProfile().getCulture();
            para.PadSerialNo = environment.getSettings().getUserProfile().getSerialNo();
            // The flag is set only after the parameters are built from the current session,
            // culture and pad serial number, just before the message is posted with a 10 ms delay.
            mIsQueryAdasActivation.set(true);
            Message msg = scheduleHandler.obtainMessage(WHAT_QUERY_ADAS_ACTIVATE);
            msg.obj = para;
            scheduleHandler.sendMessageDelayed(msg,10);
        }catch (Exception ex) {
        }

    }

    public OperatingResult<AdasActivateServiceResult> activateAdas(AdasActivateParameter parameter) {
        return authService.activateAdas(parameter);
    }

    public void saveAdasCfg(AdasProfile profile) {
        environment.getSettings().setAdasProfile(profile);
    }

    private void startIfNecessary() {
        if(!this.isRunning()) {
            this.start();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_QUERY_ADAS_ACTIVATE: {
                doQueryAdasActivation((AdasQueryStateParameter) msg.obj);
                // Cleared only after doQueryAdasActivation returns, so the next status request can
                // queue a new query.
                mIsQueryAdasActivation.set(false);
                break;
            }
        }
    }

    private void doQueryAdasActivation(AdasQueryStateParameter parameter) {

        //STEP 1. query adas activation status from cloud service and save it
        OperatingResult<AdasQueryStateServiceResult> result = authService.queryAdasState(parameter);
        // A null result leaves the stored profile untouched; code 404 means the cloud no longer
        // holds the activation, so the local profile is dropped.
        if(result==null) return;
        if(404 == result.ErrorCode) {//the adas has been destroy!!!
            environment.getSettings().clearAdasProfile();
        }else {
            // Any other error code, a missing pad serial or an empty part list also leaves the
            // stored profile as it is.
            if (result.ErrorCode == 0
                    && result.Result != null
                    && result.Result.PadSerialNo != null
                    && result.Result.Parts != null
                    && !result.Result.Parts.isEmpty()) {

                //STEP 01. 判当前的机器id是否跟注册的一致
                if (!TextUtils.equals(result.Result.PadSerialNo,
                        environment.getSettings().getUserProfile().getSerialNo())) {
                    // When the cloud record belongs to another pad, the method returns without
                    // touching the stored profile.
                    Log.d(TAG,"the register adas's pad serial number is not equal to the current pad serial number");
                    return;
                }

                //STEP 02. 是否已经激活
                boolean isActive = false;
                AdasProfile adasProfile = environment.getSettings().getAdasProfile();

                // A stored profile stays valid only if its part serial appears among the returned
                // parts and its device serial equals the pad serial in the result. For example,
                // stored part "A" with parts "B","A" matches on the second entry. Invalid profiles
                // are cleared, and valid ones not yet flagged are marked active and saved.
                if (adasProfile != null) {
                    //如果说已经激活的话，判是否存在
                    for (AdasQueryStateServiceResult.AdasData adasData : result.Result.Parts) {
                        if (TextUtils.equals(adasData.PartSerialNo, adasProfile.getSerialNo())) {
                            isActive = true;
                            break;
                        }
                    }

                    //STEP 03. 判断此流程是不是本机上的
                    if (!TextUtils.equals(result.Result.PadSerialNo,
                            adasProfile.getDeviceSerialNo())) {
                        Log.d(TAG,"the register adas's serial number is not equal to the cache serial number,may be the data has modify by other!!!");
                        isActive = false;
                    }


                    if (!isActive) {
                        Log.d(TAG,"the adas's information is not valid");
                        //当激活信息不正确时，清除adas信息
                        environment.getSettings().clearAdasProfile();
                    } else if (!adasProfile.isActivate()) {
                        adasProfile.setActivate(true);
                        saveAdasCfg(adasProfile);
                    }
                } else {
                    //如果未激活，我们需要先保存我们的配置文件
                    AdasQueryStateServiceResult.AdasData tmpAdasData = result.Result.Parts.get(0);
                    AdasProfile profile = new AdasProfile();
                    profile.setDeviceSerialNo(result.Result.PadSerialNo);
                    profile.setSerialNo(tmpAdasData.PartSerialNo);
                    profile.setDatetime(tmpAdasData.BindDateTime);
                    profile.setActivateCode("");
                    profile.setActivate(true);
                    saveAdasCfg(profile);
                }
            }
        }
    }
}
