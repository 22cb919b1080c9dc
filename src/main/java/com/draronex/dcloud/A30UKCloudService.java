package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;
import com.draronex.dcloud.models.StateResult;

/**
 * 第三方报告服务客户端 for the A30UK application model.
 */
public class A30UKCloudService extends RemoteServiceProxy {

    public A30UKCloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * Posts the report as JSON with the application's package name and version added.
     *
     * @return true when the server answered with code 0
     */
    public boolean reportDiagnoseRecordNew(ReportDiagnoseRecordServiceParameter parameter, String packageName, String versionName) {
        JSONObject body = (JSONObject) JSON.toJSON(parameter);
        body.put("PackageName", packageName);
        body.put("AppVersion", versionName);
        StateResult<Object> result = parse(post(getServiceUri(), MIME_JSON, body.toJSONString(), 0, 10000),
                new TypeReference<StateResult<Object>>() {
                });
        return result != null && result.code == 0;
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
