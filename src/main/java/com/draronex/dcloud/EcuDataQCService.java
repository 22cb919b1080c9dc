/*
 * Asks for one page of the device's ECU files: the paging parameter is posted as JSON to
 * GetEcuFileList through doInvoke, and the answer is read as an OperatingResult carrying the list.
 * No test address is named here.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListQCFileParameter;
import com.draronex.dcloud.models.OperatingResult;

/**
 * ECU文件列表服务客户端 (paged list of the device's ECU files, on the auth service).
 */
public class EcuDataQCService extends NetPadCloudService {

    public EcuDataQCService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    public OperatingResult<ECUDataListResult> getECUList(ListQCFileParameter parameter) {
        // Null when the post failed or the answer could not be read, as doInvoke gives.
        return doInvoke("GetEcuFileList", parameter, new TypeReference<OperatingResult<ECUDataListResult>>() {
        }, 0, 10000);
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
