/*
 * Finishes a diagnosis session when the end step arrives. onProcess closes the serial port and
 * marks the context as not running. For models that support the new report, when no external stop
 * reason is set and report data with at least one vehicle module exists, it sends that data to the
 * front end and blocks until onUserInput wakes it with the user's edits. onProcessEx then stops
 * the DAVM service (real or dummy), adds the last location and VIN vehicle details to the report,
 * closes report collection, posts the end message with the report id and powers off the VCI. The
 * blocking wait and the notify in onUserInput are paired through the shared ThreadWaitUtils
 * instance.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.appcore.serialport.SerialPortUtils;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.ThreadWaitUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtEndProcessor extends DiagnosisProcessor {
    private static final String TAG = "PtEndProcessor";

    protected PtEndProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        DataStreamActivityRpc.clearPath();
        //关闭串口
        SerialPortUtils.getInstance().close();
        // Cleared before any branch, so the context already counts as stopped while the report
        // prompt below is waiting or if it fails.
        getContext().setRuning(false);

        // Models whose profile has no new-report flag, or sets it true, skip the report prompt and
        // go straight to shutdown.
        if (isNoSupportNewReport()) {
            onProcessEx(davmServiceClient, sharedMessage, davmNotification);
            return;
        }
        //当前诊断非外部停止时，触发生成报告动作
        ProcessorContext.ExternalStopReason externalStopReason = getContext().getExternalStopReason();
        if (externalStopReason == null) {
            try {
                ReportTempData reportTempData = getReportTempData();
                // The prompt is sent only when report data exists and lists at least one vehicle
                // module; otherwise nothing waits and shutdown follows directly.
                if (isReportTempDataReady(reportTempData)) {
                    DiagnosticMessage.ReportMessage reportMessage = new DiagnosticMessage.ReportMessage();
                    reportMessage.errorCode = 0;
                    reportMessage.errorText = "R.text.REPORT_GENERATOR_SETTING";
                    reportMessage.vehicleName = reportTempData.getVehicleName();
                    reportMessage.vehicleYear = reportTempData.getVehicleYear();
                    // The vehicle number always starts empty; a value typed by the user comes back
                    // through onUserInput with key 1.
                    reportMessage.vehicleNumber = "";
                    reportMessage.vin = reportTempData.getVin();
                    reportMessage.mileage = String.valueOf(reportTempData.getMileage());
                    // If the current package or its text cannot be read, the report name falls
                    // back to an empty string.
                    try {
                        reportMessage.reportName = getContext().getCurrentPackage().getText();
                    } catch (Exception e) {
                        reportMessage.reportName = "";
                    }
                    try {
                        reportMessage.reportName = getContext().getCurrentPackage().getText();
                        // UserProfile.unit 设置过之后需要用设置的值，否则沿用报告数据中的单位
                        String unit = getContext().getApplicationSettings().getUserProfile().getUnit();
                        // Mapping example: profile unit "British" gives "1", "American" gives "2",
                        // any other non-empty value gives "0", and an empty value keeps the report
                        // data unit; an exception anywhere in the settings chain also falls back
                        // to the report data unit.
                        if (TextUtils.isEmpty(unit)) {
                            reportMessage.unit = String.valueOf(reportTempData.getUnit());
                        } else if (unit.equals("British")) {
                            reportMessage.unit = "1";
                        } else if (unit.equals("American")) {
                            reportMessage.unit = "2";
                        } else {
                            reportMessage.unit = "0";
                        }
                    } catch (Exception e) {
                        reportMessage.unit = String.valueOf(reportTempData.getUnit());
                    }


                    // WriteMapNullValue keeps null fields in the JSON, so the front end receives
                    // every key of the report message.
                    String message = JSON.toJSONString(reportMessage, SerializerFeature.WriteMapNullValue);
                    getContext().getGlobalDiagnosticMessage().setBody(message);
                    getContext().getGlobalDiagnosticMessage().setCode(106);
                    getContext().postDiagnosticMessageToFrontEnd();

                    // Blocks this thread until onUserInput calls Notify for key 1 or 2, so the
                    // user's edits are copied into the report data before onProcessEx closes
                    // collection.
                    ThreadWaitUtils.getInstance().Wait();
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
        else {
            Log.d(TAG, "-----pt end with external stop reason. code: " + externalStopReason.code);
        }
        // Shared tail for the report path, the skipped-report path and the external-stop path.
        onProcessEx(davmServiceClient, sharedMessage, davmNotification);
    }

    /**
     * Shuts down in a fixed order: stop DAVM logging and the service, mark the package stopped,
     * free the global buffer, add location and vehicle details to the report, stop report
     * collection to get its id, then notify the front end and power down the VCI. The location and
     * vehicle details are collected before stopDiagnosisReportCollection is called.
     */
    private void onProcessEx(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        // In dummy mode the context's dummy client gets the same commands, so the
        // davmServiceClient argument is used only outside dummy mode; onProcessDummy passes null
        // for it.
        if (!getContext().isDummyDavmService()) {
            // The speed stop command is sent only for channel type 16; the null checks cover a VCI
            // or channel that was never set.
            if (getContext().getVci()!=null && getContext().getVci().getChannel() != null && getContext().getVci().getChannel().getChannelType() == 16) {
                davmServiceClient.control("STOP_VDI_SPEED", null);
            }
            davmServiceClient.control("STOP_LOW_LINK_DATA_LOG", null);
            davmServiceClient.stop(false);
        } else {
            if (getContext().getVci()!=null && getContext().getVci().getChannel() != null && getContext().getVci().getChannel().getChannelType() == 16) {
                getContext().getDavmDummyServiceClient().control("STOP_VDI_SPEED", null);
            }
            getContext().getDavmDummyServiceClient().control("STOP_LOW_LINK_DATA_LOG", null);
            getContext().getDavmDummyServiceClient().stop(false);
        }
        getContext().getApplicationContext().getDiagnosticPackageManager().registerPackageStopped(getContext().getCurrentPackage().getApplicationId());

        // Releases all outstanding references at once so the count reaches zero; a buffer whose
        // count is exactly 1 is left untouched.
        if(getContext().getGlobalBuffer() != null && getContext().getGlobalBuffer().refCnt() > 1) {
            getContext().getGlobalBuffer().release(getContext().getGlobalBuffer().refCnt());
        }
        //将最后一次位置记录到报告中
        String position = getContext().getApplicationContext().getLocationReporter().getLastPositionData();
        // The last position is stored as JSON; an empty value skips the location, and a parse
        // failure is only printed and never stops shutdown.
        if(!TextUtils.isEmpty(position)) {

            try {
                GeoPosition geoPosition = JSON.parseObject(position, GeoPosition.class);
                if(geoPosition != null) {
                    DiagnosticReport.Location location = new DiagnosticReport.Location();
                    location.addr = geoPosition.Address;
                    location.aoi = geoPosition.AoiName;
                    location.lat = geoPosition.Latitude;
                    location.lon = geoPosition.Longitude;
                    location.poi = geoPosition.PoiName;

                    getContext().getReportManager().getReportDataCollector().collectGeoLocation(location);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Model and year are added only when VIN details were obtained during the session.
        if(getContext().getVinDetailVehicleInformation() != null) {
            getContext().getReportManager().getReportDataCollector().collectVehicleModel(getContext().getVinDetailVehicleInformation().vehicleModel);
            getContext().getReportManager().getReportDataCollector().collectVehicleYear(getContext().getVinDetailVehicleInformation().vehicleYear);
        }
        // The returned id is placed in endMessage.reportId below.
        int rid = getContext().stopDiagnosisReportCollection();

        DiagnosticMessage.EndMessage endMessage = new DiagnosticMessage.EndMessage();
        endMessage.errorCode = 0;
        endMessage.errorText = "R.text.DIAGNOSEEND";
        // An external stop reason replaces the default code 0 and DIAGNOSEEND text, but only when
        // the data stream screen is not flagged as shown; when it is, the default end message is
        // sent.
        if (getContext().getExternalStopReason() != null && !DataStreamActivityRpc.getShowDataStreamActivity()) {
            endMessage.errorCode = getContext().getExternalStopReason().code;
            endMessage.errorText = getContext().getExternalStopReason().text;
        }
        // The flag is cleared right after being read, so the next session starts with it false.
        DataStreamActivityRpc.setShowDataStreamActivity(false);
        endMessage.reportId = rid;

        String message = JSON.toJSONString(endMessage);
        getContext().getGlobalDiagnosticMessage().setBody(message);
        getContext().getGlobalDiagnosticMessage().setCode(14);
        getContext().postDiagnosticMessageToFrontEnd();

        // 复位VCI自动检测
        Boolean vciReset = getContext().getApplicationSettings().getModelProfile().getSupportRebootVic();

        // The SupportRebootVci preference is read only when the model profile defines the reboot
        // flag, with that flag passed as the second argument; a non-Boolean result skips the
        // reset.
        if (vciReset != null) {
            Object value = SharedPreferencesHelper.getInstance().get("SupportRebootVci",vciReset) ;
            if (value != null && value instanceof Boolean){
                DeviceCompat.resetVCIAutoDetect(getContext().getContext(),(Boolean) value);
            }
        }

        DeviceCompat.powerOffVCI(getContext().getContext()); //诊断结束后主动关闭VCI电源

        // Resets the static TDS900 type held by PtInfoProcessor to 0 for the next session.
        PtInfoProcessor.setTDS900Type(0);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        // Passes null for the real client and the notification; the notification is never read,
        // and onProcessEx uses the client only outside dummy mode.
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Only key 1 for this processor's pt type copies report edits. Key 1 or key 2 wakes the
        // thread waiting in onProcess.
        if(userInput != null && (userInput.getKey() == 1 || userInput.getKey() == 2) && userInput.getPtType() == getPtType()) {
            //从用户在前端对报告的补充输入中提取车辆信息，如果没有输入则保持默认值
            if(userInput.getKey() == 1 && userInput.getParameters() != null && userInput.getParameters().length > 0) {
                // Only the first parameter is read, as a JSON ReportMessage; its null fields leave
                // the stored values as they were.
                DiagnosticMessage.ReportMessage message = JSONObject.parseObject(userInput.getParameters()[0], DiagnosticMessage.ReportMessage.class);
                ReportTempData reportTempData = getReportTempData();
                if (isReportTempDataReady(reportTempData)) {
                    if(message.vehicleName != null) reportTempData.setVehicleName(message.vehicleName);
                    if(message.vehicleNumber != null) reportTempData.setVehicleNumber(message.vehicleNumber);
                    if(message.vehicleYear != null) reportTempData.setVehicleYear(message.vehicleYear);
                    if(message.vin != null) reportTempData.setVin(message.vin);
                    if(message.reportName != null) reportTempData.setReportName(message.reportName);
                    // Mileage and unit share one try, so a non-numeric or missing mileage also
                    // leaves the unit unchanged; Integer.parseInt on null throws
                    // NumberFormatException too. Example: mileage "12000" with unit "abc" sets
                    // mileage 12000 and keeps the old unit.
                    try {
                        reportTempData.setMileage(Integer.parseInt(message.mileage));
                        reportTempData.setUnit(Integer.parseInt(message.unit));
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "-----user input param error. mileage: " + message.mileage + " unit: " + message.unit);
                    }
                }
            }

            if(userInput.getKey() == 1 || userInput.getKey() == 2) {
                //唤醒等待用户输入的线程，配合线程的wait...notify
                ThreadWaitUtils.getInstance().Notify();
            }
        }
        // Returns false in every case, even after consuming the input.
        return false;
    }

    /**
     * A null link anywhere from the context to the report generator yields null instead of
     * throwing, which isReportTempDataReady then treats as not ready.
     */
    private ReportTempData getReportTempData() {
        try{
            return getContext().getReportManager().getReportDataCollector().getReportGenerator().getReportTempData();
        }catch (NullPointerException e){
            return null;
        }
    }

    private boolean isReportTempDataReady(ReportTempData reportTempData) {
        return reportTempData != null && reportTempData.getVehicleModules() != null && reportTempData.getVehicleModules().size() > 0;
    }

    @Override
    protected void onEnter(int i) {
    }

    @Override
    protected void onExit(int i) {
    }
    /**
     * Starts false, so a settings chain that throws counts as supporting the new report, while a
     * missing flag counts as not supporting it.
     */
    private boolean isNoSupportNewReport() {
        boolean isNoSupportNewReport = false;
        try {
            Boolean modelProfile = getContext().getApplicationSettings().getModelProfile().getNoSupportNewReport();
            if (modelProfile == null || modelProfile) {
                isNoSupportNewReport = true;
            }
        } catch (Exception e) {
        }
        return isNoSupportNewReport;
    }
}
