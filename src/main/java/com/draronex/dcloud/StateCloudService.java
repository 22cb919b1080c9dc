package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

/**
 * Base of the service clients whose answers are a {@link StateResult}: a call is a POST of a form
 * or JSON body to the base address plus the call's name.
 */
public abstract class StateCloudService extends RemoteServiceProxy {

    public StateCloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * The address of a call, e.g. "filelist" gives ".../ECUData/filelist".
     */
    protected String fetchServiceUri(String name) {
        return getServiceUri() + name;
    }

    /**
     * Posts a form body; null when the call failed.
     */
    protected <T> StateResult<T> httpPostForStateResult(String uri, String body, TypeReference<StateResult<T>> typeReference,
                                                        int connectTimeout, int receiveTimeout) {
        return parse(post(uri, MIME_FORM, body, connectTimeout, receiveTimeout), typeReference);
    }

    /**
     * Posts a JSON body; null when the call failed.
     */
    protected <T> StateResult<T> httpPostjsonForStateResult(String uri, String body, TypeReference<StateResult<T>> typeReference,
                                                            int connectTimeout, int receiveTimeout) {
        return parse(post(uri, MIME_JSON, body, connectTimeout, receiveTimeout), typeReference);
    }
}
