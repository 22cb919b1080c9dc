/*
 * Defines no calls of its own and names no test address, so the configured address is used even
 * with test on.
 */
package com.draronex.dcloud;

/**
 * BPIC报告服务客户端
 */
public class BPICReportLogService extends RemoteServiceProxy {

    public BPICReportLogService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
