/*
 * Fetches the BPIC configuration from the cloud service on the scheduler thread and writes it to
 * the profile CONFIGURATION file. It then answers queries against that file. Init does nothing
 * unless the model profile supports BPIC. Otherwise it starts the thread and posts MSG_INIT, and
 * doInit keeps re-posting itself until a user is present. isBPIC looks for a valueId in the file's
 * "data" array, and appendBPICUrl builds the page address with the current package, session,
 * culture and time.
 */
package com.draronex.appcore.bpic;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.BPICReportLogService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationEnvironment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BpicManager extends ScheduleMachine {

    //message of init
    private static final int MSG_INIT       =   0;

    private ApplicationContext applicationContext;
    private ApplicationEnvironment environment;
    /**
     * Configuration text cached by isBPIC. It is read from disk only while this is empty, so later
     * rewrites by doInit are not seen once a non-empty text has been loaded.
     */
    private String json;

    private boolean supportBPIC;


    public BpicManager(ApplicationContext applicationContext) {

        this.applicationContext =   applicationContext;
        environment             =   applicationContext.getEnvironmentBuilder().getEnvironment();
        supportBPIC             =   environment.getSettings().getModelProfile().getSupportBPIC();

      service = new BPICReportLogService("");
    }


    public boolean isBPIC(String valueId) {

        // The file is loaded lazily on first use. If it is still empty, for example because doInit
        // has not run yet, the answer is false.
        if(TextUtils.isEmpty(json)){
            String configurationPath = ProfileFileManager.getProfileCONFIGURATION(ContextHolder.getContext());
            json = FileUtils.readAllText(new File(configurationPath),"");
        }
        if(TextUtils.isEmpty(json)) return false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            // Entries count only when the top-level "code" is 0. A JSON error, such as a missing
            // "data" array, falls through to false.
            if (code == 0) {
                JSONArray array = jsonObject.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    String itemJson = array.getJSONObject(i).getString("valueId");
                    if (itemJson.equals(valueId)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String appendBPICUrl(String appId,String valueId) {
        StringBuilder sb =new StringBuilder();

        sb.append("http://203.0.113.10:18111/index.html?");

        String configurationPath = ProfileFileManager.getProfileCONFIGURATION(ContextHolder.getContext());
        // The file is re-read on every call here and does not use the cached field.
        String json = FileUtils.readAllText(new File(configurationPath),"");
        long timestamp=System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        try {
            // the stored configuration must be valid JSON
            new JSONObject(json);
            String packageId=applicationContext.getDiagnosticPackageRunner().getProcessorContext().getCurrentPackage().getApplicationId();

            String sessionId = applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
            String lang=environment.getSettings().getUserProfile().getCulture();


            // Produces for example "...?packid=P&valueId=V&type=BPIC&sid=S&lang=L&time=...". The
            // values are appended as they are, without URL encoding.
            sb.append("packid="+packageId);
            sb.append("&");
            sb.append("valueId="+valueId);
            sb.append("&");
            sb.append("type="+"BPIC");
            sb.append("&");
            sb.append("sid="+sessionId);
            sb.append("&");
            sb.append("lang="+lang);
            sb.append("&");
            sb.append("time="+format.format(timestamp));

            Log.i(TAG, "appendBPICUrl+packid: "+packageId+" valueId: "+valueId);
       return sb.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * handle message
     */
    @Override
    protected void handleMessage(Message msg) throws IOException {

        switch(msg.what){

            // MSG_INIT is the only message handled. Any other what value is ignored.
            case MSG_INIT:
                doInit();
                break;
        }
    }

    /**
    * Init
    **/

    private BPICReportLogService service ;

    public void Init(int delay){

        // When BPIC is unsupported, the thread is never started and no message is posted.
        if(!supportBPIC) return;

        // The handler is obtained after the thread is started.
        startIfNecessary();
        Handler h =  getScheduleHandlerIfAvailable();
        Message msg = h.obtainMessage(MSG_INIT);
        h.sendMessageDelayed(msg,delay);
    }

    /***
     *  fetch the BPIC configuration and store it in the profile file
     ***/
    private void doInit() {

        // Without a user there is no session to call with, so the init retries every 5000 ms until
        // a user appears.
        if(environment.getUser() == null) {
            Init(5000);
            return;
        }


        final NetPadCloudAuthService openService = new  NetPadCloudAuthService(applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());

        LoginServiceResult session=applicationContext.getSessionManager().getCurrentSession().Result;

        String sessionId = session.SessionID;


        CallServiceParameter parameter=new CallServiceParameter();
        parameter.ServiceName="draronex.net.wx_diesel";
        parameter.Invoke="/commonDiagsourcebind/diagsource";
        parameter.Content="type=BPIC";
        parameter.ContentType="application/x-www-form-urlencoded; charset=UTF-8";
        parameter.SessionID=sessionId;
        parameter.CultureInfo=applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();

        // The call runs synchronously on the scheduler thread. Its Result text becomes the file
        // content that isBPIC and appendBPICUrl read.
        OperatingResult<String> serviceResult = openService.CallService(parameter, new TypeReference<OperatingResult<String>>(){});


            String result = serviceResult.Result;

            String configurationPath = ProfileFileManager.getProfileCONFIGURATION(ContextHolder.getContext());
            FileUtils.writeFile(configurationPath, result, false, "");
            Log.i(TAG, "doInit+FileUtils: "+FileUtils.writeFile(configurationPath, result, false, ""));

    }

    /**
     * start thread if necessary
     */
    private void startIfNecessary() {
        // Repeated Init calls reuse the running thread instead of starting another.
        if(isRunning()) return;
        start();
    }}
