package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;

/**
 * 维修资料服务客户端 (on the upgrade service): repair tables and the download login.
 */
public class ECNMaterialService extends NetPadCloudService {

    public ECNMaterialService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * @return the service's answer (an OperatingResult with the control table), null when the call
     * failed
     */
    public Object getUIControlInfo() {
        return doInvoke("GetUIControlInfo", null, new TypeReference<OperatingResult<Object>>() {
        }, 0, 10000);
    }

    /**
     * @return the service's answer (an OperatingResult with the plan models), null when the call
     * failed
     */
    public Object getPlanModelInfo(String language, String brandId, String platformId) {
        JSONObject parameter = new JSONObject();
        parameter.put("language", language);
        parameter.put("brand_id", brandId);
        parameter.put("platform_id", platformId);
        return doInvoke("GetPlanModelInfo", parameter, new TypeReference<OperatingResult<Object>>() {
        }, 0, 10000);
    }

    /**
     * @return the service's answer as text, <code>{"code":"0",...}</code> when the login is granted;
     * null when the call failed
     */
    public String getLoginInfo(String contact, String password, String sno) {
        JSONObject parameter = new JSONObject();
        parameter.put("contact", contact);
        parameter.put("password", password);
        parameter.put("sno", sno);
        return post(getServiceUri() + "GetLoginInfo", MIME_JSON, JSON.toJSONString(parameter), 0, 10000);
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
