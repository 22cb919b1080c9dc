/*
 * Posts one diagnosis log serialized as JSON to the service's upload operation and reads the
 * answer as a state result whose boolean data says whether the log was kept. No test address is
 * named, so the configured address is used even with test on.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.StateResult;

/**
 * 诊断日志服务客户端
 */
public class DiagnosisLogService extends StateCloudService {

    public DiagnosisLogService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * Uploads one log as JSON; data is true when the service stored it.
     */
    public StateResult<Boolean> upload(DiagnosisLog log) {
        // 0 and 10000 go as the connect and receive timeouts.
        return httpPostjsonForStateResult(fetchServiceUri("upload"), JSON.toJSONString(log),
                new TypeReference<StateResult<Boolean>>() {
                }, 0, 10000);
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
