/*
 * Queries run one at a time as messages on the manager's handler. getMaintainDoc starts the
 * machine if needed and posts a message, handleMessage runs the query, and the outcome becomes one
 * MaintainDocEventArguments handed to every listener. When no user is logged in the query is not
 * sent; the pending flag records that, and the next successful login clears it and posts the query
 * again. Listeners hear nothing for a query put off this way until that retry ends.
 */
package com.draronex.appcore.session;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the cloud for the address of the maintenance document library. The query runs on the
 * manager's own thread, which starts on the first request. A request made before any login waits
 * for the next successful login.
 */
public class MaintainDocManager extends ScheduleMachine implements SessionManager.ISessionManagerCallback {
    private static final String TAG = "MaintainDocManager";
    private static final int WHAT_GET_MAINTAIN_DOC = 1;
    /**
     * Error code reported when the service gives no reply, or reports success without a result.
     */
    private static final int ERR_CLOUD_SERVICE_FAILED = 20002;

    private ApplicationEnvironment environment;
    private List<IMaintainDocCallback> callbacks;
    /**
     * Set on the handler thread and cleared in loginCompleted, hence atomic. Several requests put
     * off before one login collapse into a single retry.
     */
    private AtomicBoolean pending;

    public MaintainDocManager(ApplicationEnvironment environment) {
        super("MaintainDoc$1");
        this.environment = environment;
        this.callbacks = new ArrayList<>();
        this.pending = new AtomicBoolean(false);
    }

    public void addMaintainDocListener(IMaintainDocCallback value) {
        synchronized (callbacks) {
            if (value != null && !callbacks.contains(value)) {
                callbacks.add(value);
            }
        }
    }

    public void removeMaintainDocListener(IMaintainDocCallback value) {
        synchronized (callbacks) {
            if (value != null && callbacks.contains(value)) {
                callbacks.remove(value);
            }
        }
    }

    /**
     * Queues a query; the result reaches the listeners through onMaintainDocPrepared.
     */
    public void getMaintainDoc() {
        if (!isRunning()) {
            start();
        }
        Handler handler = getScheduleHandlerIfAvailable();
        // Without a handler the request is dropped and no listener is told.
        if (handler == null) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(WHAT_GET_MAINTAIN_DOC));
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        if (data == null || data.ErrorCode != 0 || data.Result == null) {
            return;
        }
        // getAndSet clears the flag in one step, so a login re-sends the query only when one was
        // put off, and only once.
        if (pending.getAndSet(false)) {
            getMaintainDoc();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == WHAT_GET_MAINTAIN_DOC) {
            doGetMaintainDoc();
        }
    }

    private void doGetMaintainDoc() {
        LoginServiceResult user = environment.getUser();
        // No user means no session id to send, so the query waits for a login rather than failing.
        if (user == null) {
            pending.set(true);
            return;
        }
        PadCloudWebServiceParameter parameter = new PadCloudWebServiceParameter();
        parameter.SessionID = user.SessionID;
        parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();

        NetPadCloudAuthService authService = new NetPadCloudAuthService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
        authService.setTest(environment.isDebug());
        OperatingResult<StringServiceResult> result = authService.getDaidaLibUrl(parameter);

        MaintainDocEventArguments args = new MaintainDocEventArguments();
        // Maps the reply to an error code. No reply gives 20002. A nonzero code is passed on with
        // the service's message, while code 0 with a null result gives 20002 with the message.
        // Otherwise the code is 0 and the address comes from result.Result.String. For example,
        // ErrorCode 5 gives args code 5, and ErrorCode 0 with Result null gives 20002.
        if (result == null) {
            args.setErrorCode(ERR_CLOUD_SERVICE_FAILED);
        } else if (result.ErrorCode != 0 || result.Result == null) {
            args.setErrorCode(result.ErrorCode != 0 ? result.ErrorCode : ERR_CLOUD_SERVICE_FAILED);
            args.setErrorText(result.Message);
        } else {
            args.setErrorCode(0);
            args.setUrl(result.Result.String);
        }
        Log.d(TAG, "maintain doc query ended with " + args.getErrorCode());
        triggerCallbacks(args);
    }

    private void triggerCallbacks(MaintainDocEventArguments args) {
        List<IMaintainDocCallback> snapshot;
        synchronized (callbacks) {
            snapshot = new ArrayList<>(callbacks);
        }
        for (IMaintainDocCallback callback : snapshot) {
            // An exception thrown by one listener is swallowed so the others still get the result,
            // and the copy lets listeners change the list from inside the callback.
            try {
                callback.onMaintainDocPrepared(args);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Result of a query: error code (0 = ok) and the library address.
     */
    public static class MaintainDocEventArguments {
        private int errorCode;
        private String errorText;
        private String url;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorText() {
            return errorText;
        }

        public void setErrorText(String errorText) {
            this.errorText = errorText;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * 维修资料回调
     */
    public interface IMaintainDocCallback {
        void onMaintainDocPrepared(MaintainDocEventArguments args);
    }
}
