package com.draronex.dcloud;

/**
 * 报告上传服务客户端 of the QC01 package's report server.
 */
public class QCReportLogService extends RemoteServiceProxy {

    public QCReportLogService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * Posts a report record as JSON to "report/upload".
     *
     * @return the server's answer text, null when the call failed
     */
    public String upload(String json) {
        return post(getServiceUri() + "report/upload", MIME_JSON, json, 0, 10000);
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
