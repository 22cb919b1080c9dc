package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.AccountActivateParameter;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;

/**
 * 界面包服务客户端: the newest UI package, and the device account activation.
 */
public class UICloudService extends StateCloudService {

    public UICloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * 检测最新的界面包; code 0 with data when there is one.
     */
    public StateResult<UIVersionModel> checkUI(CheckUIParameter parameter, int connectTimeout, int receiveTimeout) {
        return httpPostForStateResult(fetchServiceUri("checkUI"), parameter.toHttpGetParameter(),
                new TypeReference<StateResult<UIVersionModel>>() {
                }, connectTimeout, receiveTimeout);
    }

    /**
     * 激活设备账户; data is the device ID when activated.
     */
    public StateResult<String> activateAccount(AccountActivateParameter parameter) {
        return httpPostForStateResult(fetchServiceUri("activateAccount"), parameter.toHttpGetParameter(),
                new TypeReference<StateResult<String>>() {
                }, 0, 10000);
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
