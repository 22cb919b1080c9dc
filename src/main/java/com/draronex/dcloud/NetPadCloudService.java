package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;

/**
 * Base of the auth and upgrade service clients: an operation is a POST of the parameter as JSON
 * to the base address plus the operation's name, e.g. ".../AuthService.asmx/Login"; the answer is
 * an {@link OperatingResult}.
 */
public abstract class NetPadCloudService extends RemoteServiceProxy {

    public NetPadCloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * @param parameter a model sent as JSON, a String sent as it is, or null for no body
     * @return null when the call failed
     */
    protected <T> OperatingResult<T> doInvoke(String operation, Object parameter,
                                             TypeReference<OperatingResult<T>> typeReference,
                                             int connectTimeout, int receiveTimeout) {
        String body = parameter == null ? null
                : (parameter instanceof String ? (String) parameter : JSON.toJSONString(parameter));
        return parse(post(getServiceUri() + operation, MIME_JSON, body, connectTimeout, receiveTimeout), typeReference);
    }
}
