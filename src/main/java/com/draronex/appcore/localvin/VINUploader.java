/*
 * Uploads one VIN report at a time on a dedicated HandlerThread. It optionally uploads the picture
 * first, then sends the report through NetPadCloudAuthService, then hands a VINUploaderState to
 * the listener. upload validates the input and sets isBusy. startProcess creates a fresh thread
 * and handler and posts message 0. WorkHandler does the work, calls the listener on the worker
 * thread, and then stopProcess quits that thread and clears isBusy. Error codes: 0 means success,
 * 20005 means the picture upload failed or an exception occurred, and 20002 means the report was
 * not accepted.
 */
package com.draronex.appcore.localvin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class VINUploader {

    private ApplicationEnvironmentBuilder environmentBuilder;
    private NetPadCloudAuthService authService;
    private String sessionId;
    private boolean test;
    /**
     * Is true from an accepted upload until stopProcess runs after the listener callback.
     */
    private AtomicBoolean isBusy;
    private IVINUploaderListener listener;

    // 工作线程
    private HandlerThread workThread;
    private Handler workHandler;

    public interface IVINUploaderListener {

        void onVINUploaderStateChanged(VINUploaderState state);

    }

    public class VINUploaderState implements Serializable {
        public ReportVINServiceParameter vinInfo;

        public int errorCode;  // 错误，错误时不为0，0为成功

        public String errorText;    // 错误文字描述
    }

    public VINUploader(ApplicationEnvironmentBuilder environmentBuilder,
                       String sessionId,
                       IVINUploaderListener listener) {

        this.environmentBuilder = environmentBuilder;

        // The service URI and test flag are read once here, so later environment changes do not
        // reach this service.
        this.authService = new NetPadCloudAuthService(this.environmentBuilder.getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
        this.setTest(this.environmentBuilder.getEnvironment().isDebug());
        this.authService.setTest(this.test);
        this.sessionId = sessionId;
        this.isBusy = new AtomicBoolean(false);
        this.listener = listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Affects only later uploads, because WorkHandler copies the session id when startProcess
     * creates it.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isTest() {
        return test;
    }

    private void setTest(boolean test) {
        this.test = test;
    }

    /**
     * 设置上传的信息
     * @param vinInfo - 上传的VIN码信息
     */
    public boolean upload(ReportVINServiceParameter vinInfo){

        if (isBusy.get())
            return false;

        // Rejects a null report or an empty vin or carmodel without touching isBusy.
        if (vinInfo == null || TextUtils.isEmpty(vinInfo.vin) || TextUtils.isEmpty(vinInfo.carmodel))
            return false;

        try {

            // 锁定工作流
            isBusy.set(true);

            // 开始工作
            startProcess(vinInfo);

        } catch (Exception e) {
            // If starting the worker fails, isBusy is cleared and the listener is never called.
            e.printStackTrace();
            // 解锁工作流
            isBusy.set(false);

            return false;
        }

        // True means the report was queued; the outcome arrives only through the listener.
        return true;
    }

    /**
     * 工作线程消息处理类
     */
    class WorkHandler extends Handler {

        /**
         * A snapshot of the session id, sent as the "token" header on the picture upload.
         */
        private String sessionId;

        public WorkHandler(Looper looper, String sessionId){
            super(looper);
            this.sessionId = sessionId;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:

                    ReportVINServiceParameter vinInfo = (ReportVINServiceParameter) msg.obj;

                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("token", this.sessionId);

                    VINUploaderState resultState = new VINUploaderState();
                    resultState.vinInfo = vinInfo;
                    resultState.errorCode = 0;
                    resultState.errorText = "";

                    StateResult<String> uploadFileResult = null;

                    try {
                        // vinpic holds a local file path here; on success it is replaced below by
                        // the data string from the upload response.
                        if (!TextUtils.isEmpty(vinInfo.vinpic)) {

                            String uploadFileResultXml = HttpHelper.uploadFile(vinInfo.vinpic, getUploadFileServiceUrl(),
                                    headers, null);
                            headers.clear();

                            if (!TextUtils.isEmpty(uploadFileResultXml)) {
                                // The upload response text is parsed as JSON into a StateResult
                                // whose data is the new picture reference.
                                uploadFileResult = JSON.parseObject(uploadFileResultXml,
                                        new TypeReference<StateResult<String>>(){});
                            } else {
                                uploadFileResult = null;
                            }

                            // A failed picture upload sets 20005, but the report is still sent
                            // below with vinpic set to null.
                            if (uploadFileResult == null || uploadFileResult.code != 0 || TextUtils.isEmpty(uploadFileResult.data)) {
                                resultState.errorCode = 20005;
                                resultState.errorText = (uploadFileResult == null ? "" : uploadFileResult.msg);
                            }

                        } else {
                            uploadFileResult = null;
                        }

                        // 是否上传成功
                        if (uploadFileResult == null || TextUtils.isEmpty(uploadFileResult.data))
                            vinInfo.vinpic = null;
                        else
                            vinInfo.vinpic = uploadFileResult.data;

                        OperatingResult<BooleanServiceResult> operatingResult = authService.reportVIN(vinInfo);

                        // A rejected report overwrites any earlier 20005 with 20002 and the server
                        // message, so only the last failure is reported.
                        if (operatingResult == null || operatingResult.ErrorCode != 0 || operatingResult.Result==null || !operatingResult.Result.IsOK) {
                            resultState.errorCode = 20002;
                            resultState.errorText = operatingResult == null ? "" : operatingResult.Message;
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        // An exception from either step produces 20005 with the exception message,
                        // and the callback and cleanup still follow.
                        resultState.errorCode = 20005;
                        resultState.errorText = e.getMessage();
                    }

                    // 执行状态回调
                    postStateChanged(resultState);

                    // 终结工作
                    stopProcess();

                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * 开始工作线程
     */
    private void startProcess(ReportVINServiceParameter vinInfo){

        // Each upload gets a new thread; the previous one was quit in stopProcess.
        workThread = new HandlerThread("VINUploader$1");

        // 启动线程
        workThread.start();

        // getLooper waits until the new thread's looper is ready, so the message below cannot be
        // lost.
        workHandler = new WorkHandler(workThread.getLooper(), this.sessionId);

        Message msg = workHandler.obtainMessage(0);
        msg.obj = vinInfo;

        workHandler.sendMessage(msg);
    }

    /**
     * 终止工作线程：释放资源
     */
    private void stopProcess() {

        if (workThread != null) {
            // Called from the worker's own handler, so the current message finishes first and
            // anything still queued is dropped.
            workThread.quit();
        }

        // 解锁，可以进行下次上传
        isBusy.set(false);
    }

    /**
     * Runs on the worker thread while isBusy is still true, so calling upload from inside the
     * listener returns false.
     */
    private void postStateChanged(VINUploaderState state) {

        // 执行回调
        if (this.listener != null) {
            this.listener.onVINUploaderStateChanged(state);
        }
    }

    /**
     * 获取上传接口地址
     */
    private String getUploadFileServiceUrl() {

        // The upload URL is read from the model profile each time a picture is uploaded.
        return this.environmentBuilder.getEnvironment().getSettings().getModelProfile().getCloudEcuDataBaseUri();
    }
}
