/*
 * Listens for login results and, after each successful one, queues a report on its own handler so
 * the network call runs off the caller's thread. The handler reads the cached position text and
 * skips it when it is empty or equal to the last text reported successfully. Otherwise it converts
 * the GeoPosition to the cloud's location type, sends it with the new session id and tells every
 * listener whether the cloud accepted it. The only state kept across reports is
 * lastReportedPosition, which is read and written on the handler's thread.
 */
package com.draronex.appcore.session;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportLocationServiceParameter;
import com.draronex.diagnostic.fs.PositionCacheFileManager;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports the last known position (the location cache file, JSON of GeoPosition) to the cloud
 * after each successful login while it runs. A position already reported is not sent again.
 */
public class LocationReporter extends ScheduleMachine implements SessionManager.ISessionManagerCallback {
    private static final String TAG = "LocationReporter";
    private static final int WHAT_REPORT_LOCATION = 1;

    private Context context;
    private ApplicationEnvironment environment;
    private List<IReportLocationCallback> callbacks;
    /**
     * Holds the trimmed cache text of the last report the cloud accepted. A failed report leaves
     * it unchanged, so the same position is tried again at the next login.
     */
    private String lastReportedPosition;

    public LocationReporter(ApplicationEnvironmentBuilder environmentBuilder) {
        super("LocationReporter$1");
        this.context = environmentBuilder.getContext();
        this.environment = environmentBuilder.getEnvironment();
        this.callbacks = new ArrayList<>();
    }

    public void addLocationReporterListener(IReportLocationCallback value) {
        // Listeners are added and removed under the list's own lock, while reports read a copy; a
        // null listener or one already present is ignored.
        synchronized (callbacks) {
            if (value != null && !callbacks.contains(value)) {
                callbacks.add(value);
            }
        }
    }

    public void removeLocationReporterListener(IReportLocationCallback value) {
        synchronized (callbacks) {
            if (value != null && callbacks.contains(value)) {
                callbacks.remove(value);
            }
        }
    }

    /**
     * The last cached position (JSON of GeoPosition), or "" when none is known.
     */
    public String getLastPositionData() {
        String path = PositionCacheFileManager.getLocationCacheFile(context);
        // No path, or a path with no file behind it, gives "" and so no report.
        if (TextUtils.isEmpty(path) || !FileUtils.fileExists(path)) {
            return "";
        }
        String text = FileUtils.readAllText(new File(path), "UTF-8");
        return text == null ? "" : text.trim();
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> data) {
        // Only a login with error code 0 and a result queues a report; that result's SessionID is
        // used when sending.
        if (data == null || data.ErrorCode != 0 || data.Result == null) {
            return;
        }
        Handler handler = getScheduleHandlerIfAvailable();
        // With no handler the login is passed over, and no report is made for it.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(WHAT_REPORT_LOCATION, data.Result));
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == WHAT_REPORT_LOCATION) {
            doReportLocation((LoginServiceResult) msg.obj);
        }
    }

    private void doReportLocation(LoginServiceResult session) {
        String position = getLastPositionData();
        // The comparison is on raw text, so a cached position that differs only in its address or
        // in spacing inside the JSON still counts as new and is sent.
        if (TextUtils.isEmpty(position) || position.equals(lastReportedPosition)) {
            return;
        }
        GeoPosition geoPosition;
        try {
            geoPosition = JSON.parseObject(position, GeoPosition.class);
        } catch (Exception e) {
            Log.d(TAG, "cached position is not readable: " + e.getMessage());
            return;
        }
        // Unreadable or null JSON ends the report silently; listeners are told only when a request
        // was actually sent.
        if (geoPosition == null) {
            return;
        }
        DiagnosticReport.Location location = new DiagnosticReport.Location();
        location.addr = geoPosition.Address;
        location.aoi = geoPosition.AoiName;
        location.lat = geoPosition.Latitude;
        location.lon = geoPosition.Longitude;
        location.poi = geoPosition.PoiName;

        ReportLocationServiceParameter parameter = new ReportLocationServiceParameter();
        parameter.SessionID = session.SessionID;
        parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
        parameter.SerialNo = DeviceCompat.getSerialNo(context);
        parameter.Position = location;

        NetPadCloudAuthService authService = new NetPadCloudAuthService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
        authService.setTest(environment.isDebug());
        OperatingResult<BooleanServiceResult> result = authService.reportLocation(parameter);
        // Success needs error code 0, a result and IsOK; a null result from the service counts as
        // failure.
        boolean successed = result != null && result.ErrorCode == 0 && result.Result != null && result.Result.IsOK;
        if (successed) {
            lastReportedPosition = position;
        }
        List<IReportLocationCallback> snapshot;
        // Listeners are called on a copy taken under the lock, so they may add or remove listeners
        // during the call. An exception from one listener is swallowed so the rest are still told.
        synchronized (callbacks) {
            snapshot = new ArrayList<>(callbacks);
        }
        for (IReportLocationCallback callback : snapshot) {
            try {
                callback.onReportLocationCompleted(successed);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 位置上报回调
     */
    public interface IReportLocationCallback {
        void onReportLocationCompleted(boolean successed);
    }
}
