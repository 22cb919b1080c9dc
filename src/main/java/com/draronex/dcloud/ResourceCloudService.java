package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 资源服务客户端: the download URL of the newest version of a resource.
 */
public class ResourceCloudService extends StateCloudService {

    public ResourceCloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * @param code code of the resource
     * @return data is the download URL; null when the call failed
     */
    public StateResult<String> checkLatestResource(String code, int connectTimeout, int receiveTimeout) {
        try {
            return httpPostForStateResult(fetchServiceUri("checkLatestResource"), "code=" + URLEncoder.encode(code, "UTF-8"),
                    new TypeReference<StateResult<String>>() {
                    }, connectTimeout, receiveTimeout);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
