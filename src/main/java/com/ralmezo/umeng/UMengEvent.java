/*
 * Declares the analytics events, each with the key string that is sent as its id. In every
 * constant here the key is spelled exactly like the constant's name. Only key is the id, though,
 * so a constant can be renamed without changing what is sent, as long as its key stays the same.
 */
package com.ralmezo.umeng;

/**
 * UMeng analytics events; key is the event id sent to UMeng.
 */
public enum UMengEvent {
    AppLauncher("AppLauncher"),
    OpenDiagDemo("OpenDiagDemo"),
    OpenFileManager("OpenFileManager"),
    OpenTeamViewer("OpenTeamViewer"),
    DiagAutomatic("DiagAutomatic"),
    DiagAutoScanA("DiagAutoScanA"),
    DiagAutoScanAOK("DiagAutoScanAOK"),
    DiagAutoScanAFail("DiagAutoScanAFail"),
    DiagAutoScanInput("DiagAutoScanInput"),
    DiagReadDS("DiagReadDS"),
    DiagReadDTC("DiagReadDTC"),
    DiagReadECU("DiagReadECU"),
    DiagTopology("DiagTopology"),
    DSCombine("DSCombine"),
    DSCustom("DSCustom"),
    DSDashboard("DSDashboard"),
    DSExportCSV("DSExportCSV"),
    DSLineChart("DSLineChart"),
    DSLineChartXZoom("DSLineChartXZoom"),
    DSLineChartYZoom("DSLineChartYZoom"),
    DSPIDSearch("DSPIDSearch"),
    DSPause("DSPause"),
    DSRecording("DSRecording"),
    DSThresholdReview("DSThresholdReview"),
    DSThresholdSet("DSThresholdSet"),
    PlaybackReview("PlaybackReview"),
    ReportEnter("ReportEnter"),
    ReportReview("ReportReview"),
    ReportPDFPrint("ReportPDFPrint"),
    ReportPDFShare("ReportPDFShare"),
    UpdateEnter("UpdateEnter"),
    UpdateAll("UpdateAll"),
    UpdateListErr("UpdateListErr"),
    UpdatePackageErr("UpdatePackageErr"),
    FeedbackSubmitOK("FeedbackSubmitOK"),
    FeedbackSubmitFail("FeedbackSubmitFail");

    /**
     * Public and final, so callers read it directly and it cannot change once the constant is
     * built.
     */
    public final String key;

    UMengEvent(String key) {
        this.key = key;
    }
}
