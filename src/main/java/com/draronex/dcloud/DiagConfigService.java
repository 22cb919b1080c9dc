/*
 * Fetches diagnostic configuration through the generic CallService of an auth-service client built
 * on the same base URI, rather than through this class's inherited helpers.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;

import java.util.List;

/**
 * 诊断配置服务
 */

public class DiagConfigService extends NetPadCloudService {
    NetPadCloudAuthService service;

    public DiagConfigService(String cloudServiceUri) {
        super(cloudServiceUri);
        this.service = new NetPadCloudAuthService(cloudServiceUri);
    }

    /**
     * Overwrites ContentType, Invoke and ServiceName on the caller's parameter object, so a reused
     * object keeps these values. Because ContentType is already set, CallService does not apply
     * its own default.
     */
    public OperatingResult<StateResult<List<DiagConfigModel>>> getConfigOper(CallServiceParameter parameter){
        parameter.ContentType = "application/x-www-form-urlencoded;charset=utf-8";
        parameter.Invoke = "/appQuery/getConfigOper";
        parameter.ServiceName = "draronex-profile";
        return service.CallService(parameter, new TypeReference<OperatingResult<StateResult<List<DiagConfigModel>>>>() {});
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
