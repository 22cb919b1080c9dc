/*
 * Runs a background schedule that pushes locally stored diagnostic data to cloud services when the
 * network returns, a login completes or a caller asks. Work arrives as handler messages and runs
 * one step at a time: a full pass uploads pending unknown VINs, then unsynced diagnostic reports
 * page by page two seconds later, then trace files still held in the trace file cache ten seconds
 * after that, and then stops the machine. Each report upload sends a visible summary, copies its
 * trace and attachment files to object storage, writes their remote URLs into the record and posts
 * the log, retrying each request a fixed number of times. A shared busy flag drops messages that
 * arrive while a step runs, and every loop rechecks running state, network and login, so a pass
 * ends as soon as one of them is lost. Operating records kept as JSON in preferences and a local
 * file are uploaded separately, one per nested call.
 */
package com.draronex.appcore.report;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.database.UnknownVinDatabase;
import com.draronex.appcore.database.UnknownVinModel;
import com.draronex.appcore.session.SessionManager;
import com.draronex.dcloud.A30UKCloudService;
import com.draronex.dcloud.DiagnosisLogService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.OSSCloudService;
import com.draronex.dcloud.QCReportLogService;
import com.draronex.dcloud.UnknownVinService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.DiagnosticReportFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.settings.UserProfile;

import io.netty.util.internal.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs on the schedule thread of its base machine: triggerSchedule starts the machine when it is
 * not running, and the trace file step calls stop() when it finishes, so a new trigger is needed
 * before anything runs again.
 */
public class ReportDataUploader extends ScheduleMachine implements INetworkStateWatcherCallback, SessionManager.ISessionManagerCallback {
    /**
     * Message codes read by handleMessage; in a full pass each step schedules the next, from
     * unknown VINs to reports to unmapped trace files.
     */
    private final static int WHAT_UPLOAD_REPORT = 1987;

    /**
     * 抽取未同步和因为网络不可用等导致上传失败的痕迹日志进行上传。
     */
    private final static int WHAT_UPLOAD_UNMAPPED_REPORT = 1988;

    /**
     * 注册未知VIN
     */
    private final static int WHAT_REGISTER_UNKNOWN_VIN = 1989;

    /**
     * 上传所有的未知VIN码
     */
    private final static int WHAT_UPLOAD_ALL_UNKNOWN_VIN = 1990;

    /**
     * 上传操作记录
     */
    private final static int WHAT_UPLOAD_ALL_OPERATION_RECORD = 2000;

    /**
     * Posts the visible summary of each report; the constructor copies its test flag to the object
     * storage and log services.
     */
    private NetPadCloudAuthService authService;
    private UnknownVinService unknownVinReportService;
    private OSSCloudService ossCloudService;
    private ApplicationContext applicationContext;
    /**
     * Set while a step runs. handleMessage drops any message that arrives meanwhile and
     * triggerSchedule refuses to queue one, so steps never overlap or pile up.
     */
    private AtomicBoolean isBusy;
    private ReportManager reportManager;
    private UnknownVinDatabase unknownVinDatabase;
    /**
     * Holds paths of trace files not yet uploaded; entries leave it after a successful report log
     * upload or during the trace file scan.
     */
    private TraceFileCache traceFileCache;
    //上传服务器
    private DiagnosisLogService diagnosisLogService;
    //QC_06 服务器
    private QCReportLogService qcReportLogService;

    // region 内部流程

    private void uploadAllUnsyncedReports() {
        if (reportManager == null) return;
        // Reports are read in pages of 20; the page index only moves on when a page leaves the
        // unsynced count unchanged.
        int pageIndex = 0;
        int pageSize = 20;

        // A pass ends when the service stops, the network goes away or the session is lost; a
        // report that fails stays unsynced and is tried again on a later pass.
        while (isRunning() && applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable() && hasLogin()) {
            // getData holds a DiagnosticReportModel array for this page, while getTotal counts
            // every row matching synced=0, not just this page.
            SearchResult records = reportManager.getReportsSummary("synced=0", pageIndex, pageSize, false);
            if (records == null || records.getTotal() == 0 || records.getData() == null || ((DiagnosticReportModel[]) records.getData()).length == 0) {
                break;
            }

            for (int i = 0; i < ((DiagnosticReportModel[]) records.getData()).length; i++) {
                if (!isRunning() || !applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable() || !hasLogin())
                    break;
                uploadDiagnosisReportData(((DiagnosticReportModel[]) records.getData())[i]);
                // A one second pause spaces out the requests, and the checks above run again
                // before each report, so a lost network or session stops the page midway.
                MiscUtils.sleep(1000);
            }

            /**
             * 计算是否需要进入下一页
             */
            if (records.getTotal() <= (pageIndex + 1) * pageSize) {
                // The last page is reached when the rows up to the end of this page cover the
                // total: with 50 unsynced reports and pageIndex 2, 3 × 20 = 60 ≥ 50 ends the loop.
                // The page data is cleared and a collection requested to free it.
                records.setData(null);
                System.gc();
                break;
            } else {
                records.setData(null);
                MiscUtils.sleep(2000);
            }

            // Synced or removed reports leave the "synced=0" set, so the same page is read again
            // while the set keeps shrinking.
            SearchResult left = reportManager.getReportsSummary("synced=0", 0, 1, false);
            // Worked case: 50 unsynced, page 0 read and all 20 synced leaves 30, so page 0 is read
            // again; if none synced, 50 remain and the index moves to page 1. A null count result
            // also moves the index on.
            if (left == null || left.getTotal() >= records.getTotal()) {
                pageIndex++;
            }
        }
    }

    /**
     * Uses the same paging scheme as the report loop over every stored unknown VIN. Each VIN is
     * sent with two attempts and deleted from the local table only when the server accepts it, so
     * failed ones remain for the next pass.
     */
    private void uploadAllUnknownVinCodes() {
        if (unknownVinDatabase == null) return;
        int pageIndex = 0;
        int pageSize = 20;

        while (isRunning() && applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable() && hasLogin()) {
            SearchResult records = unknownVinDatabase.getRecords("*", null, pageIndex, pageSize);
            if (records == null || records.getTotal() == 0 || records.getData() == null || ((UnknownVinModel[]) records.getData()).length == 0) {
                break;
            }

            for (int i = 0; i < ((UnknownVinModel[]) records.getData()).length; i++) {
                if (!isRunning() || !applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable() || !hasLogin())
                    break;
                // A null entry counts as a successful upload, since uploadUnknownVin returns true
                // for it.
                if (uploadUnknownVin(((UnknownVinModel[]) records.getData())[i], 2)) {
                    unknownVinDatabase.delete(((UnknownVinModel[]) records.getData())[i].vin);
                }
            }

            /**
             * 计算是否需要进入下一页
             */
            if (records.getTotal() <= (pageIndex + 1) * pageSize) {
                records.setData(null);
                System.gc();
                break;
            } else {
                records.setData(null);
                // Unlike the report loop there is no pause between single VINs, only one second
                // between pages.
                MiscUtils.sleep(1000);
            }

            // Deleted VINs shift the later rows forward, so the same page is read again while the
            // table keeps shrinking.
            SearchResult left = unknownVinDatabase.getRecords("*", null, 0, 1);
            if (left == null || left.getTotal() >= records.getTotal()) {
                pageIndex++;
            }
        }
    }


    /**
     * Uploads one report in two stages: first the visible summary, whose failure is only logged,
     * then the log with its files. Only the log result decides whether the report is flagged
     * synced or removed.
     */
    private void uploadDiagnosisReportData(DiagnosticReportModel report) {
        ReportDetailRecord detailRecord = reportManager.getReportDetail(report.reportId, true);

        /**
         * 上传可视化部分数据
         */
        if(!uploadVisibleDiagnosisReportData(detailRecord, 3)){
            Log.d(TAG,"upload visible report data " + report.reportId + " failed.");
        }

        /**
         * 上传诊断日志
         */
        String traceFilePath = detailRecord.master.trace_file;

        // The local trace path is read before this call because uploadDiagnosisLog overwrites
        // master.trace_file with the remote URL, while the cache is keyed by the local path.
        if(uploadDiagnosisLog(detailRecord, 3)){
            Log.d(TAG,"upload report log " + report.reportId + " ok.");

            // A report in any category other than VINSCAN is kept and flagged synced. A VINSCAN
            // report, or one with a null category, is deleted together with its data once its log
            // is stored remotely.
            if(report.category != null && (!report.category.equals("VINSCAN"))){
                if(reportManager.syncReport(report.reportId)){
                    // The trace path leaves the cache only after the sync succeeds; if syncReport
                    // fails, the report stays unsynced and is uploaded again on a later pass.
                    traceFileCache.removeItem(traceFilePath);
                    Log.d(TAG,"sync report " + report.reportId + " ok.");
                }else{
                    Log.d(TAG,"sync report " + report.reportId + " failed,it will be synced again next time.");
                }
            }else{
                traceFileCache.removeItem(traceFilePath);
                reportManager.removeReportDeep(report);
            }
        }else{
            Log.d(TAG,"upload report log " + report.reportId + " failed.");
        }
    }

    /**
     * Returns true without a request when the record has no detail. Otherwise it builds the
     * summary from the detail, the user culture and the current session, forwards it to the
     * third-party server if needed, and posts it up to tryTimes times.
     */
    private boolean uploadVisibleDiagnosisReportData(ReportDetailRecord reportData, int tryTimes){
        if (reportData.detail == null) return true;

        boolean fok = false;

        ReportDiagnoseRecordServiceParameter parameter = new ReportDiagnoseRecordServiceParameter();

        parameter.Client = reportData.detail.getClientInfo();
        parameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        parameter.DiagPath = reportData.detail.getDiagPath();
        parameter.Mileage = reportData.detail.getMileage();
        parameter.Module = convertVehicleModules(reportData.detail.getVehicleModules());
        parameter.Position = reportData.detail.getPosition();
        parameter.SessionID = getSessionId();
        // The report time is formatted with the default pattern of the shared DateTimeUtils
        // instance.
        parameter.Time = DateTimeUtils.getInstance().setDefFormat().dateToString(reportData.master.time);
        parameter.VehicleName = reportData.detail.getVehicleName();
        parameter.VIN = reportData.detail.getVin();

        /**
         * 处理单位
         */
        String[] units = {"km", "mile", "mile"};
        // Unit index 0 maps to km and 1 or 2 to mile. Any index outside 0 to 2 throws an index
        // exception and falls back to km, so getUnit() returning 5 gives km.
        try {
            parameter.Unit = units[reportData.detail.getUnit()];
        } catch (Exception e) {
            parameter.Unit = units[0];
        }
        parameter.VehicleYear = reportData.detail.getVehicleYear();
        parameter.PlateNumber = reportData.detail.getVehicleNumber();

        /**
         * 上传第三方服务器端
         */
        if(!reportData.master.thirdsynced){
            // The third-party send runs on every call until the report is flagged third-synced,
            // whether or not the main upload below succeeds.
            sendToThirdServer(parameter,reportData.master.reportId);
        }

        /**
         * 上传到服务器
         */
        int tryTimesTmp = tryTimes > 0 ? tryTimes : 1;
        // A tryTimes of zero or less still makes one attempt. Success needs error code 0 and a
        // result whose IsOK is true; a null response counts as a failed attempt.
        while (tryTimesTmp > 0) {
            OperatingResult<BooleanServiceResult> r = authService.reportDiagnoseRecord(parameter);
            fok = r != null
                    && r.ErrorCode == 0
                    && r.Result != null
                    && r.Result.IsOK;
            /**
             * 如果上传成功，则不再重试
             */
            if (fok) break;
            tryTimesTmp--;
        }

        return fok;
    }

    /**
     * Copies the trace file and up to three attachments to object storage, writes their remote
     * URLs back into reportData.master, sends the record to the QC service when one exists, and
     * then posts a DiagnosisLog built from the master record. It returns false as soon as any file
     * upload fails, before the log is posted, but files already uploaded stay replaced by URLs in
     * the record.
     */
    private boolean uploadDiagnosisLog(ReportDetailRecord reportData, int tryTimes) {
        /**
         * 尝试上传日志文件
         */
        String sno = DeviceCompat.getSerialNo(applicationContext.getContext());

        /**
         * 尝试获取VIN码扫描的数据包真实版本
         */
        String pver = reportData.master.pack_ver;

        // For VIN scan packages the package version is taken from the trace file itself. The first
        // line starting with Version: supplies the rest of that line, so Version:V2.10 gives
        // V2.10. If the file cannot be read or has no such line, the stored pack_ver is kept.
        if (reportData != null && reportData.master != null && "LXH_VINSCAN".equalsIgnoreCase(reportData.master.pack_id)) {
            if (!TextUtils.isEmpty(reportData.master.trace_file)) {
                try {
                    FileInputStream fStream = new FileInputStream(reportData.master.trace_file);
                    InputStreamReader read = new InputStreamReader(fStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(read);
                    { // 搜索Version
                        String line = reader.readLine();
                        while (null != line) {
                            if (line.startsWith("Version:")) {
                                // 8 is the length of the prefix Version:, so only the text after
                                // the colon is kept.
                                pver = line.substring(8);
                                break;
                            } else {
                                line = reader.readLine();
                            }
                        }

                        reader.close();
                        read.close();
                        fStream.close();
                    }
                } catch (Exception ie) {

                }
            }
        }

        // Only files that exist locally are uploaded; an empty or missing path leaves the field
        // unchanged, and it is sent as it is.
        if (!TextUtils.isEmpty(reportData.master.trace_file) && FileUtils.fileExists(reportData.master.trace_file)) {
            // Three attempts per file. A null path means every attempt failed, so the whole log
            // upload is abandoned and the report stays pending.
            String path = uploadFileToOSS(sno, reportData.master.trace_file, 3);
            if (null == path) {
                return false;
            }
            // From here on the record holds the remote URL instead of the local path.
            reportData.master.trace_file = path;
        }

        // The three attachment slots follow the same rule as the trace file, in order; a failure
        // in a later slot leaves the earlier slots already replaced by URLs.
        if (!TextUtils.isEmpty(reportData.master.att_file1) && FileUtils.fileExists(reportData.master.att_file1)) {
            String path = uploadFileToOSS(sno, reportData.master.att_file1, 3);
            if (null == path) {
                return false;
            }
            reportData.master.att_file1 = path;
        }
        if (!TextUtils.isEmpty(reportData.master.att_file2) && FileUtils.fileExists(reportData.master.att_file2)) {
            String path = uploadFileToOSS(sno, reportData.master.att_file2, 3);
            if (null == path) {
                return false;
            }
            reportData.master.att_file2 = path;
        }
        if (!TextUtils.isEmpty(reportData.master.att_file3) && FileUtils.fileExists(reportData.master.att_file3)) {
            String path = uploadFileToOSS(sno, reportData.master.att_file3, 3);
            if (null == path) {
                return false;
            }
            reportData.master.att_file3 = path;
        }

        // The QC service is created in the constructor for only one package name. The record, with
        // repair shop details from the user profile, is sent as JSON; the reply is only logged and
        // does not affect the result.
        if (qcReportLogService != null) {
            Log.e(TAG, "QC record data ready to upload.");
            UserProfile userProfile = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();
            reportData.shop = new RepairShopInfo(userProfile);
            String upload = qcReportLogService.upload(JSON.toJSONString(reportData));
            Log.e(TAG, "QC record data upload result: " + upload);
        }

        boolean fok = false;
        DiagnosisLog parameter = new DiagnosisLog();
        parameter.app_ver = reportData.master.app_ver;
        parameter.att_file1 = reportData.master.att_file1;
        parameter.att_file2 = reportData.master.att_file2;
        parameter.att_file3 = reportData.master.att_file3;
        parameter.bill_order = reportData.master.bill_order;
        parameter.category = reportData.master.category;

        parameter.content = null;
        // Content comes from the stored bytes when present. Otherwise the detail object is
        // serialized to JSON, gzip-compressed and hex-encoded, and when there is no detail either,
        // the content stays null.
        if (reportData.master.content == null || reportData.master.content.length == 0) {
            if (reportData.detail != null) {
                byte[] originData = ZipUtils.compressForGzip(JSON.toJSONString(reportData.detail));
                parameter.content = MiscUtils.byteArrayToHexString(originData);
            }

        } else {
            // Hex text takes two characters per byte, so a 10 KB blob travels as 20 KB of text.
            parameter.content = MiscUtils.byteArrayToHexString(reportData.master.content);
        }


        parameter.cust_addr = reportData.master.cust_addr;
        parameter.cust_email = reportData.master.cust_email;
        parameter.cust_name = reportData.master.cust_name;
        parameter.cust_tel = reportData.master.cust_tel;
        parameter.duration = reportData.master.duration;

        parameter.model = reportData.master.model;
        parameter.pack_id = reportData.master.pack_id;
        // Uses the version read from the VIN scan trace when one was found, otherwise the stored
        // pack_ver.
        parameter.pack_ver = pver;
        parameter.packagename = reportData.master.packagename;
        parameter.remarks = reportData.master.remarks;
        parameter.rep_guid = reportData.master.rep_guid;

        parameter.reportId = reportData.master.reportId;
        parameter.sno = sno;
        parameter.state = reportData.master.state;
        /**
         * 时间格式化文本
         */
        parameter.time = MiscUtils.formatDate(reportData.master.time, null);
        parameter.trace_file = reportData.master.trace_file;
        parameter.ui_ver = reportData.master.ui_ver;
        parameter.vehicle = reportData.master.vehicle;
        parameter.vehSysId = reportData.master.vehSysId;

        /**
         * 上传到服务器
         */
        int tryTimesTmp = tryTimes > 0 ? tryTimes : 1;
        // Same retry rule as the summary upload: at least one attempt, and success needs code 0
        // and a data value of true.
        while (tryTimesTmp > 0) {
            StateResult r = diagnosisLogService.upload(parameter);
            fok = r != null
                    && r.code == 0
                    && (Boolean) r.data;
            /**
             * 如果上传成功，则不再重试
             */
            if (fok) break;
            tryTimesTmp--;
        }

        // 需要再次强制置空
        parameter.content = null;

        return fok;
    }

    /**
     * Reports one VIN with the VIN database version it was checked against, the device serial and
     * the current session; a null model counts as success. Returns true once an attempt gives
     * error code 0 and a state code of 0.
     */
    private boolean uploadUnknownVin(UnknownVinModel unknownVinModel, int tryTimes) {
        if (unknownVinModel == null) return true;

        boolean isOk = false;
        CallServiceParameter parameter = new CallServiceParameter();
        parameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
        parameter.SessionID = getSessionId();

        int tryTimesTmp = tryTimes > 0 ? tryTimes : 1;

        while (tryTimesTmp > 0) {
            OperatingResult<StateResult> result = unknownVinReportService.reportUnknownVin(parameter, DeviceCompat.getSerialNo(applicationContext.getContext()), unknownVinModel.vin, unknownVinModel.ver);
            isOk = result != null
                    && result.ErrorCode == 0
                    && result.Result != null
                    && result.Result.code == 0;

            // The response payload is cleared after each attempt, so nothing from it is kept past
            // the check.
            if(result != null && result.Result != null){
                result.Result.data = null;
                result.Result = null;
            }
            if (isOk) break;
            tryTimesTmp--;
        }

        return isOk;
    }

    /**
     * Stores the local file under DiagnosisLogs/serial/file name relative to the configured upload
     * base, or a fixed fallback base when none is configured; a null or empty serial becomes
     * missed. For example, serial ABC1 and /data/t/trace.log give DiagnosisLogs/ABC1/trace.log,
     * and the base followed by that path is returned. Returns null when every attempt fails.
     */
    private String uploadFileToOSS(String sno, String filePath, int tryTimes) {
        boolean fok = false;
        String ossBaseUrl = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudOSSUploadBaseUri();
        if(TextUtils.isEmpty(ossBaseUrl)){
            ossBaseUrl = "http://oss-bucket.example/";
        }
        String ossFileName = sno == null || sno.equals("") ? "missed" : sno;
        String ossFilePath = "DiagnosisLogs/" + ossFileName + "/" + new File(filePath).getName();

        int tryTimesTmp = tryTimes > 0 ? tryTimes : 1;
        while (tryTimesTmp > 0) {
            try {
                // An exception counts as one failed attempt; fok keeps its previous false value
                // and the loop tries again.
                fok = ossCloudService.uploadFile(ossFilePath, filePath, ossBaseUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fok) break;
            tryTimesTmp--;
        }
        if (!fok) return null;
        return ossBaseUrl + ossFilePath;
    }

    /**
     * Public variant of the object storage upload with the same path rule and retry loop. It
     * differs only in the fallback base used when the model profile supplies none.
     */
    public String uploading(String sno, String filePath, int tryTimes) {
        boolean fok = false;
        String ossBaseUrl = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudOSSUploadBaseUri();
        if(TextUtils.isEmpty(ossBaseUrl)){
            ossBaseUrl = "https://dev-api.qc-report.example:8888/api/report/callBack";
        }
        String ossFileName = sno == null || sno.equals("") ? "missed" : sno;
        String ossFilePath = "DiagnosisLogs/" + ossFileName + "/" + new File(filePath).getName();

        int tryTimesTmp = tryTimes > 0 ? tryTimes : 1;
        while (tryTimesTmp > 0) {
            try {
                fok = ossCloudService.uploadFile(ossFilePath, filePath, ossBaseUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fok) break;
            tryTimesTmp--;
        }
        if (!fok) return null;
        return ossBaseUrl + ossFilePath;
    }

    /**
     * Acts only when the application model reported for the device equals the model string checked
     * below. A new client is built for each call with test mode off. On success the report manager
     * is asked to flag the report as third-party synced; a failure is only logged, so the send
     * repeats with the next summary upload.
     */
    private void sendToThirdServer(ReportDiagnoseRecordServiceParameter parameter, int reportId){
        /**
         * 如果当前APP运行在A30UK，则上传一份Report Data到第三方服务器
         */
        String appName = DeviceCompat.getApplicationModel(applicationContext.getContext());
        if(appName.equals("A30UK")){
            // server_url
            A30UKCloudService a30UKCloudService = new A30UKCloudService("https://api.third-party.example/public/data/1/");
            a30UKCloudService.setTest(false);
             if(a30UKCloudService.reportDiagnoseRecordNew(parameter, AppUtils.getPackageName(applicationContext.getContext()), AppUtils.getVerName(applicationContext.getContext()))){
                 Log.d(TAG, "upload diagnosis report to A30UK success.");
                 reportManager.syncthirdReport(reportId);
            }else{
                 Log.d(TAG, "upload diagnosis report to A30UK failed,server response false.");
            }
        }
    }

    /**
     * 上传 操作记录
     */
    public Boolean upLoadOperatingRecord(DiagnosisLog logs, int tryTimes) {
        // The result stays false when offline or logged out. Unlike the other upload helpers, a
        // tryTimes of zero or less makes no attempt at all and also returns false.
        Boolean isOk = false;

        if (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()
                || !hasLogin())
            return isOk;

        /**
         * 上传到服务器
         */
        int tryTimesTmp = tryTimes;
        // Success needs code 0 and data true; each failed response uses up one attempt.
        while (tryTimesTmp > 0) {
            StateResult r = diagnosisLogService.upload(logs);
            isOk = r != null
                    && r.code == 0
                    && (Boolean) r.data;
            /**
             * 如果上传成功，则不再重试
             */
            if (isOk) break;
            tryTimesTmp--;
        }
        return isOk;
    }


    /**
     * 上传所有数据
     */
    public void upLoadLocalAllOperatingRecord(String rep_guid) {
        // Operating records are a JSON array of DiagnosisLog kept under the preference key
        // OperatingRecord and mirrored in file.json under the operating record directory.
        // Preferences are read first, and the file only when they are empty, in which case the
        // file content is copied back into preferences.
        String upLoadOperatingRecord = (String) SharedPreferencesHelper.getInstance().get(
                "OperatingRecord", "");
        String OperatingRecordFilePath = DiagnosticPackageFileManager
                .getOperatingRecordPath(ContextHolder.getContext());
        if(StringUtil.isNullOrEmpty(upLoadOperatingRecord)){
            upLoadOperatingRecord =
                    DiagnosticPackageFileManager.readLocalJson(OperatingRecordFilePath
                    + "/file.json");
            if (!StringUtil.isNullOrEmpty(upLoadOperatingRecord)) {
                SharedPreferencesHelper.getInstance().put(
                        "OperatingRecord",
                        upLoadOperatingRecord);
            }
        }
        if (!StringUtil.isNullOrEmpty(upLoadOperatingRecord)) {
            // Parsing into an ArrayList lets entries be removed in place while the list is walked.
            ArrayList<DiagnosisLog> upLoadOperatingRecords = JSON.parseObject(
                    upLoadOperatingRecord,
                    new TypeReference<ArrayList<DiagnosisLog>>() {
                    });
            if (upLoadOperatingRecords != null && upLoadOperatingRecords.size() > 0) {
                for (int i = 0; i < upLoadOperatingRecords.size(); i++) {
                    if (upLoadOperatingRecords.get(i) != null) {
                        // A record whose rep_guid equals the argument is the one just uploaded by
                        // the calling level. It is marked uploaded, dropped if flagged for
                        // deletion, and the whole list is saved to both the file and preferences.
                        // An empty argument, as sent by uploadUnmappedTraceLogs, matches nothing
                        // because empty guids are skipped.
                        if(!StringUtil.isNullOrEmpty(upLoadOperatingRecords.get(i).rep_guid)
                                &&!StringUtil.isNullOrEmpty(upLoadOperatingRecords.get(i).rep_guid)
                                && upLoadOperatingRecords.get(i).rep_guid.equals(rep_guid)){
                            /**
                             * 修改  该条 上传状态
                             */
                            upLoadOperatingRecords.get(i)
                                    .setUpload(true);
                            /**
                             * 删除 没有的文件 的记录
                             */
                            if (upLoadOperatingRecords.get(i).isDel()) {
                                upLoadOperatingRecords
                                        .remove(upLoadOperatingRecords.get(i));
                                // Stepping the index back keeps the next element, which has
                                // shifted into this slot, from being skipped.
                                i--;
                            }
                            DiagnosticPackageFileManager
                                    .saveFile(
                                            JSON.toJSONString(upLoadOperatingRecords),
                                            OperatingRecordFilePath
                                                    + "/file.json");
                            SharedPreferencesHelper
                                    .getInstance()
                                    .put("OperatingRecord",
                                            JSON.toJSONString(upLoadOperatingRecords));
                        }else{
                            // The next record not yet uploaded is sent with three attempts. On
                            // success this method calls itself with that record's guid, so the
                            // nested call marks and saves it, and then this loop ends. Each
                            // uploaded record therefore adds one nested call, and a failure ends
                            // the run with the rest left for a later trigger.
                            if (!upLoadOperatingRecords.get(i).isUpload()) {
                                try {
                                    boolean zip_file = upLoadOperatingRecord(upLoadOperatingRecords.get(i), 3);
                                    String rep_guidABC = "";
                                    if(zip_file){
                                        rep_guidABC =upLoadOperatingRecords.get(i).rep_guid;
                                    } else {
                                        // 上传失败时停止，避免无限递归
                                        break;
                                    }
                                    String finalRep_guidABC = rep_guidABC;
                                    upLoadLocalAllOperatingRecord(finalRep_guidABC);
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 让服务完全掌控Trace文件的上传。上传完成后可以删除。
     */
    private void scanUnuploadTraceFile() {
        /**
         * 1.找出所有未上传的Trace文件
         * 2.依次生成ReportDetail对象
         * 3.上传。
         */
        List<String> files = traceFileCache.allItems();
        // Each cached path is rebuilt into a minimal recovery record from the file and its folder
        // name, then sent through the normal log upload. Paths that uploaded or no longer exist
        // are collected and removed from the cache together at the end.
        if (files == null || files.size() == 0) return;

        List<String> uploaded = new ArrayList<String>();
        // One record object is reused for every file, and fillReportDetailLogFromFile overwrites
        // its master fields before each upload.
        ReportDetailRecord detailRecord = new ReportDetailRecord();
        detailRecord.master = new DiagnosticReportModel();
        for (String file : files) {
            if (TextUtils.isEmpty(file)) continue;
            File traceFile = new File(file);
            if (!traceFile.exists()) {
                // 找出未完成的工作日志，判断是否在Collector中不存在。如果不存在其中，则可.
                if (!file.equals(reportManager.getReportDataCollector().getTraceFile())) {
                    uploaded.add(file);
                }
                continue;
            }

            fillReportDetailLogFromFile(detailRecord, traceFile);
            boolean fok = uploadDiagnosisLog(detailRecord, 3);
            // Only successful uploads leave the cache; failed files stay for the next scan.
            if (fok) {
                uploaded.add(file);

                /**
                 * 对于快速检测的日志文件，上传完成后不需要保留
                 */
                if(detailRecord.master.category != null &&detailRecord.master.category.equals("VINSCAN")){
                    // The category comes from fillReportDetailLogFromFile, so only traces whose
                    // folder name starts with LXH_VINSCAN are deleted from disk here.
                    FileUtils.deleteFile(file);
                }
            }

            System.gc();
            MiscUtils.sleep(1000);
        }

        detailRecord.master = null;
        files.clear();
        // Cache entries are removed in one batch after the loop, so an exception midway leaves
        // every entry for the next scan.
        traceFileCache.removeItems(uploaded);
        uploaded.clear();
    }

    /**
     * Derives the package id and version from the parent folder name split at dashes: folder
     * LXH_VINSCAN-V2.10 gives pack_id LXH_VINSCAN, pack_ver V2.10 and category VINSCAN. With no
     * dash after the first character, as in logs or -abc, pack_id falls back to the file name and
     * pack_ver is null. A trailing dash, as in ABC-, also falls back because split yields one
     * part, and parts after the second are ignored.
     */
    private void fillReportDetailLogFromFile(ReportDetailRecord detailRecord, File file) {
        String packageId = null;
        String packageVersion = null;
        String fileName = file.getParentFile().getName();
        int splitIndex = fileName.indexOf("-");
        if (splitIndex > 0) {
            String[] packFiledAndversion = fileName.split("-");
            if (packFiledAndversion.length >= 2) {
                packageId = packFiledAndversion[0];
                packageVersion = packFiledAndversion[1];
            }
        }

        if (TextUtils.isEmpty(packageId)) {
            detailRecord.master.pack_id = file.getName();
        } else {
            detailRecord.master.pack_id = packageId;
        }

        detailRecord.master.pack_ver = packageVersion;
        detailRecord.master.vehicle = detailRecord.master.pack_id;

        detailRecord.master.category = "DIAGNOSIS";
        if (packageId != null && packageId.equals("LXH_VINSCAN")) {
            detailRecord.master.category = "VINSCAN";
        }

        detailRecord.master.packagename = detailRecord.master.pack_id;
        // Each recovered log gets a fresh GUID and the RECOVERY state; its time is the last
        // modification time of the file.
        detailRecord.master.rep_guid = UUID.randomUUID().toString();
        detailRecord.master.trace_file = file.getAbsolutePath();
        detailRecord.master.time = new Date(file.lastModified());
        detailRecord.master.model = DeviceCompat.getModel(applicationContext.getContext());
        detailRecord.master.ui_ver = applicationContext.getEnvironmentBuilder().getEnvironment().getUiVersionName();
        detailRecord.master.app_ver = applicationContext.getEnvironmentBuilder().getEnvironment().getAppVersion();
        detailRecord.master.state = "RECOVERY";
    }

    // endregion 内部流程

    // region 构造 初始化

    public ReportDataUploader(ApplicationContext applicationContext) {
        // Registers for network changes, builds each cloud client from the model profile URIs with
        // test mode following the debug setting, and locates the trace cache.
        super("ReportUpload$1");
        this.applicationContext = applicationContext;
        this.applicationContext.getEnvironmentBuilder().addNetworkStateListener(this);
        isBusy = new AtomicBoolean(false);
        reportManager = applicationContext.getDiagnosticPackageRunner().getReportManager();
        authService = new NetPadCloudAuthService(applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
        authService.setTest(applicationContext.getEnvironmentBuilder().getEnvironment().isDebug());
        String ossServiceUri = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudOSSServiceUri();
        // An empty OSS service URI falls back to a fixed address.
        if(TextUtils.isEmpty(ossServiceUri)){
            ossServiceUri = "http://203.0.113.10:9101/";
        }
        ossCloudService = new OSSCloudService(ossServiceUri);
        ossCloudService.setTest(authService.isTest());


        diagnosisLogService = new DiagnosisLogService(applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudLogServiceUri());
        diagnosisLogService.setTest(authService.isTest());

        unknownVinReportService = new UnknownVinService(applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
        unknownVinReportService.setTest(applicationContext.getEnvironmentBuilder().getEnvironment().isDebug());
        unknownVinDatabase = new UnknownVinDatabase(applicationContext.getContext());

        //获取痕迹文件目录
        String traceFile = DiagnosticReportFileManager.newTraceFileFromExternalStorage("dummy", applicationContext.getContext());
        // A trace file path is built for a package named dummy only to locate the trace root; the
        // cache is rooted two directories above that file.
        traceFileCache = TraceFileCache.getInstance(new File(traceFile).getParentFile().getParentFile().getPath());

        // The QC service exists only when the app runs under this package name; everywhere else
        // the QC step in uploadDiagnosisLog is skipped.
        if (applicationContext.getContext().getPackageName().equals("com.ralmezo.QC01")) {
            qcReportLogService = new QCReportLogService("https://admin-api.qc-report.example:8888/api/");
        }
    }
    // endregion 构造 初始化

    @Override
    protected void onStart() throws Exception {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "ReportDataUploader onStop !");
    }

    @Override
    protected void handleMessage(Message msg) {
        /**
         * 如果正在处理其他消息，则此消息被舍弃。等待队列中的下一次检查时。
         * 这样做的好处是防止消息堆积。
         */
        if (isBusy.get()) return;
        // Messages that reach a stopped machine are ignored as well.
        if (!isRunning()) return;

        switch (msg.what) {
            case WHAT_UPLOAD_REPORT:
                // The busy flag is cleared before the next step is scheduled, because
                // triggerSchedule refuses to queue anything while it is set.
                isBusy.set(true);
                uploadAllUnsyncedReports();
                isBusy.set(false);

                /**
                 * 上传都流程处理到这里。开始上传痕迹日志。
                 */
                triggerSchedule(WHAT_UPLOAD_UNMAPPED_REPORT, 10000);
                break;
            case WHAT_UPLOAD_UNMAPPED_REPORT:
                isBusy.set(true);
                // Exceptions from the scan are caught, so the busy flag is still reset and stop()
                // is still reached.
                try {
                    scanUnuploadTraceFile();
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
                isBusy.set(false);
                /**
                 * 该消息处理完成后即停止。
                 */
                stop();
                break;
            case WHAT_REGISTER_UNKNOWN_VIN:
                isBusy.set(true);
                // The VIN arrives in msg.obj and is tagged with the newest VIN database version
                // and the current time. It is stored locally only when two upload attempts fail,
                // to be sent later by the batch step.
                UnknownVinModel model = new UnknownVinModel();
                model.vin = (String) msg.obj;
                model.ver = applicationContext.getVinDatabaseManager().getNewestDatabase().getVersion();
                model.time = System.currentTimeMillis();
                if (!uploadUnknownVin(model, 2)) {
                    unknownVinDatabase.insert(model);
                }
                isBusy.set(false);
                break;
            case WHAT_UPLOAD_ALL_UNKNOWN_VIN:
                isBusy.set(true);
                try {
                    uploadAllUnknownVinCodes();
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
                // Whatever happens in the VIN batch, the report step is queued two seconds later,
                // which keeps the chain going.
                isBusy.set(false);

                /**
                 * 上传都流程处理到这里。开始上传正常的诊断报告。
                 */
                triggerSchedule(WHAT_UPLOAD_REPORT, 2000);
                break;
            case WHAT_UPLOAD_ALL_OPERATION_RECORD: // 操作记录
                // This step neither sets the busy flag nor schedules another step; msg.obj carries
                // the guid passed to the operating record upload.
                upLoadLocalAllOperatingRecord((String)msg.obj);
                break;
        }
    }

    // region 触发器
    private Handler getHandler() {
        // Returns null when the base machine cannot supply its handler; callers then drop the
        // message.
        try {
            return getScheduleHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void triggerSchedule(int what) {
        triggerSchedule(what, null);
    }

    private void triggerSchedule(int what, Object obj) {
        triggerSchedule(what, obj, 1000);
    }

    private void triggerSchedule(int what, int delay) {
        triggerSchedule(what, null, delay);
    }

    private void triggerSchedule(int what, Object obj, int delay) {
        // Refuses new work while a step runs, and starts the machine if it is stopped before
        // asking for its handler; the shorter overloads use a one second delay and no payload.
        if (isBusy.get()) return;
        if (!isRunning()) start();
        Handler handler = getHandler();
        if (handler == null) return;
        Message msg = handler.obtainMessage(what);
        if (obj != null) msg.obj = obj;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Unlike triggerSchedule, this ignores the busy flag and does not start the machine, so the
     * message is queued only when a handler is already available.
     */
    private void triggerScheduleMsg(int what, Object obj, int delay) {
        Handler handler = getHandler();
        if (handler == null) return;
        Message msg = handler.obtainMessage(what);
        msg.obj = obj;
        handler.sendMessageDelayed(msg, delay);
    }

    // endregion 触发器

    /**
     * 触发2个事件：
     * 1. 网络恢复事件
     * 2. 登陆成功事件。
     */
    @Override
    public void onNetworkAvailable() {
        // Every external trigger starts at the unknown VIN step, so a single trigger runs the
        // whole chain through reports and trace files.
        triggerSchedule(WHAT_UPLOAD_ALL_UNKNOWN_VIN);
        Log.d(TAG, "trigger upload by network available.");
    }

    @Override
    public void onNetworkUnavailable() {

    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> sessionData) {
        // A missing or failed login result does not start an upload; any error code above zero
        // counts as failure.
        if (sessionData == null || sessionData.ErrorCode > 0 || sessionData.Result == null)
            return;
        triggerSchedule(WHAT_UPLOAD_ALL_UNKNOWN_VIN);
        Log.d(TAG, "trigger upload by session prepared.");
    }

    /**
     * 外部手动触发上传报告
     */
    public void uploadIfNecessary() {
        triggerSchedule(WHAT_UPLOAD_ALL_UNKNOWN_VIN);
        Log.d(TAG, "trigger upload by manual.");
    }

    /**
     * 外部触发上传痕迹日志，同时上传操作记录。
     */
    public synchronized void uploadUnmappedTraceLogs() {
        // The trace scan is queued with the one second default and is dropped if a step is
        // running. The operating record message follows after 100 ms with an empty guid, which
        // starts the upload of the first pending record.
        triggerSchedule(WHAT_UPLOAD_UNMAPPED_REPORT);
        triggerScheduleMsg(WHAT_UPLOAD_ALL_OPERATION_RECORD,"", 100);
    }

    /**
     * 外部触发未知VIN注册
     */
    public void registerUnknownVin(String vin) {
        // Empty VINs are ignored; the VIN travels to the schedule thread in msg.obj.
        if (TextUtils.isEmpty(vin)) return;
        triggerSchedule(WHAT_REGISTER_UNKNOWN_VIN, vin);
    }

    /**
     * 外部触发上传所有未知VIN码
     */
    public synchronized void uploadUnknownVinCodes() {
        triggerSchedule(WHAT_UPLOAD_ALL_UNKNOWN_VIN);
    }

    /**
     * Returns the same cache instance that this uploader scans and trims.
     */
    public TraceFileCache getTraceFileCache() {
        return traceFileCache;
    }

    // region 内部工具方法

    /**
     * 获取当前会话ID
     */
    private String getSessionId() {
        // Returns null when there is no session or it has no result; hasLogin treats that, and an
        // empty ID, as logged out.
        if (applicationContext.getSessionManager().getCurrentSession() == null)
            return null;
        if (applicationContext.getSessionManager().getCurrentSession().Result == null)
            return null;
        return applicationContext.getSessionManager().getCurrentSession().Result.SessionID;
    }

    /**
     * 检查当前是否已经登陆。
     */
    private boolean hasLogin() {
        return !TextUtils.isEmpty(getSessionId());
    }

    /**
     * Maps temporary report modules to the cloud report model. Null or empty input gives an empty
     * array rather than null, and each module converts its data streams, ECU info and trouble
     * codes the same way.
     */
    private DiagnosticReport.VehicleModule[] convertVehicleModules(List<ReportTempData.ReportVehicleModule> vehicleModules) {
        if (vehicleModules == null || vehicleModules.size() == 0) {
            return new DiagnosticReport.VehicleModule[0];
        }
        DiagnosticReport.VehicleModule[] modules = new DiagnosticReport.VehicleModule[vehicleModules.size()];
        for (int i = 0; i < vehicleModules.size(); i++) {
            DiagnosticReport.VehicleModule module = new DiagnosticReport.VehicleModule();
            module.Datastream = convertDataStreams(vehicleModules.get(i).dataStreams);
            module.EcuInfo = convertEcuInfos(vehicleModules.get(i).ecuInfos);
            module.ModuleName = vehicleModules.get(i).moduleName;
            module.TroubleCode = convertTroubleCodes(vehicleModules.get(i).troubleCodes);
            modules[i] = module;
        }
        return modules;
    }

    private DiagnosticReport.DataStreamItem[] convertDataStreams(List<ReportTempData.ReportDataStreamItem> dataStreams) {
        if (dataStreams == null || dataStreams.size() == 0) {
            return new DiagnosticReport.DataStreamItem[0];
        }
        DiagnosticReport.DataStreamItem[] streams = new DiagnosticReport.DataStreamItem[dataStreams.size()];
        for (int i = 0; i < dataStreams.size(); i++) {
            DiagnosticReport.DataStreamItem dataStream = new DiagnosticReport.DataStreamItem();
            // The displayed text of each item is sent as its value.
            dataStream.Name = dataStreams.get(i).name;
            dataStream.Unit = dataStreams.get(i).unit;
            dataStream.Value = dataStreams.get(i).text;
            streams[i] = dataStream;
        }
        return streams;
    }

    private DiagnosticReport.NameValuePair[] convertEcuInfos(List<DiagnosticReport.NameValuePair> ecuInfos) {
        if (ecuInfos == null || ecuInfos.size() == 0) {
            return new DiagnosticReport.NameValuePair[0];
        }
        DiagnosticReport.NameValuePair[] items = new DiagnosticReport.NameValuePair[ecuInfos.size()];
        for (int i = 0; i < ecuInfos.size(); i++) {
            // ECU info entries are placed into the array as the same objects, not copies; trouble
            // codes below are handled the same way.
            items[i] = ecuInfos.get(i);
        }
        return items;
    }

    private DiagnosticReport.VehicleTroubleCode[] convertTroubleCodes(List<DiagnosticReport.VehicleTroubleCode> troubleCodes) {
        if (troubleCodes == null || troubleCodes.size() == 0) {
            return new DiagnosticReport.VehicleTroubleCode[0];
        }
        DiagnosticReport.VehicleTroubleCode[] items = new DiagnosticReport.VehicleTroubleCode[troubleCodes.size()];
        for (int i = 0; i < troubleCodes.size(); i++) {
            items[i] = troubleCodes.get(i);
        }
        return items;
    }
    // endregion 内部工具方法
}
