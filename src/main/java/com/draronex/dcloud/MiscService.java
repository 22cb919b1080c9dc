package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationSettings;

/**
 * 杂项服务
 */
public class MiscService {

    private MiscService() {
    }

    /**
     * 专家权限登录, a form POST to "PermissionLogin" on the auth service the settings give.
     *
     * @return never null; data stays null when the call failed
     */
    public static ExpertLoginTypeServiceResult doPermissionLogin(ExpertLoginTypeParameter parameter) {
        String serviceUri = ApplicationSettings.getInstance(ContextHolder.getContext()).getModelProfile().getCloudPadServiceUri();
        ExpertLoginTypeServiceResult result = RemoteServiceProxy.parse(
                RemoteServiceProxy.post(serviceUri + "PermissionLogin", RemoteServiceProxy.MIME_FORM,
                        parameter.toHttpGetParameter(), 0, 10000),
                new TypeReference<ExpertLoginTypeServiceResult>() {
                });
        return result != null ? result : new ExpertLoginTypeServiceResult();
    }
}
