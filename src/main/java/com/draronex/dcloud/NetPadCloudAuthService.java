/*
 * Client for the authorization web service. Each public method names a remote operation and passes
 * it to the inherited doInvoke together with the request object and a fastjson TypeReference for
 * the OperatingResult wrapper. Most operations pass 0, 0 as the final two arguments. CallService
 * and OnlineSCallService instead pass 10000, 10000 and first fill in a default form content type,
 * and queryAreaAllowInfo goes through CallService to use that same path. The operation name sent
 * does not always match the method name, so check the string literal when matching a server
 * endpoint.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AdasQueryStateParameter;
import com.draronex.dcloud.models.AdasQueryStateServiceResult;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceParameter;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.EmailCheckResult;
import com.draronex.dcloud.models.EmulateServiceParameter;
import com.draronex.dcloud.models.EmulateServiceResult;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.FeedBackResult;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceResult;
import com.draronex.dcloud.models.GetVPINServiceParameter;
import com.draronex.dcloud.models.GetVPINServiceResult;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OSSBaseModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.PayServiceParameter;
import com.draronex.dcloud.models.PayServiceResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.PhoneCheckCodeResult;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;
import com.draronex.dcloud.models.ReportLocationServiceParameter;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StringServiceParameter;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.dcloud.models.ValidateContactWayResult;

/**
 * 授权服务客户端
 */
public class NetPadCloudAuthService extends NetPadCloudService {
    public NetPadCloudAuthService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * 登录
     */
    public OperatingResult<LoginServiceResult> login(LoginServiceParameter parameter) {
        // The anonymous TypeReference subclass keeps the full generic type, so fastjson can decode
        // the nested LoginServiceResult; the other methods follow the same pattern.
        return doInvoke("Login", parameter, new TypeReference<OperatingResult<LoginServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 获取Pin的详细信息
     */
    public OperatingResult<GetVPINServiceResult> getVPin(GetVPINServiceParameter parameter) {
        return doInvoke("GetVPIN", parameter, new TypeReference<OperatingResult<GetVPINServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 模拟连接
     */
    public OperatingResult<EmulateServiceResult> emulate(EmulateServiceParameter parameter) {
        return doInvoke("Emulate", parameter, new TypeReference<OperatingResult<EmulateServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 查询模拟连接状态
     */
    public OperatingResult<GetEmulateStateServiceResult> getEmulateState(GetEmulateStateServiceParameter parameter) {
        return doInvoke("GetEmulateState", parameter, new TypeReference<OperatingResult<GetEmulateStateServiceResult>>() {
        }, 0, 0);
    }


    /**
     * 获取VW Pin
     */
    public OperatingResult<StringServiceResult> getVWPin(AdvanceQueueAlgServiceParameter.VWPinParameter parameter) {
        // The result is a plain string wrapper; the state and order of the request are read
        // through getVWPinState and getVWPinOrder.
        return doInvoke("GetVWPin", parameter, new TypeReference<OperatingResult<StringServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 查询VW Pin状态
     */
    public OperatingResult<AdvanceQueueAlgServiceResult.VWPinStateResult> getVWPinState(AdvanceQueueAlgServiceParameter.VWPinStateParameter parameter) {
        return doInvoke("GetVWPinState", parameter, new TypeReference<OperatingResult<AdvanceQueueAlgServiceResult.VWPinStateResult>>() {
        }, 0, 0);
    }

    /**
     * 查询VW Pin订单
     */
    public OperatingResult<AdvanceQueueAlgServiceResult.VWPinOrderResult> getVWPinOrder(AdvanceQueueAlgServiceParameter.VWPinStateParameter parameter) {
        // Takes the same VWPinStateParameter type as getVWPinState, but sends "GetVWPinOrder" and
        // decodes an order result instead of a state.
        return doInvoke("GetVWPinOrder", parameter, new TypeReference<OperatingResult<AdvanceQueueAlgServiceResult.VWPinOrderResult>>() {
        }, 0, 0);
    }

    /**
     * 查询Pin价格
     */
    public OperatingResult<PayServiceResult.QueryPinPriceResult> queryPinPrice(PayServiceParameter.QueryPinPriceParameter parameter) {
        return doInvoke("QueryPinPrice", parameter, new TypeReference<OperatingResult<PayServiceResult.QueryPinPriceResult>>() {
        }, 0, 0);
    }

    /**
     * 生成支付二维码
     */
    public OperatingResult<PayServiceResult.GetPinQrcodeResult> getPinQrcode(PayServiceParameter.GetPinQrcodeParameter parameter) {
        return doInvoke("GetPinQrcode", parameter, new TypeReference<OperatingResult<PayServiceResult.GetPinQrcodeResult>>() {
        }, 0, 0);
    }

    /**
     * 根据二维码查询交易状态
     */
    public OperatingResult<PayServiceResult.GetTradeStateByQrcodeResult> getTradeStateByQrcode(StringServiceParameter parameter) {
        // Takes a generic StringServiceParameter rather than a pay-specific parameter type, unlike
        // the other pay operations.
        return doInvoke("GetTradeStateByQrcode", parameter, new TypeReference<OperatingResult<PayServiceResult.GetTradeStateByQrcodeResult>>() {
        }, 0, 0);
    }

    /**
     * 开始交易
     */
    public OperatingResult<StringServiceResult> beginTrade(PayServiceParameter.BeginTradeParameter parameter) {
        // The trade result comes back as a plain string wrapper, while endTrade returns only a
        // boolean result.
        return doInvoke("BeginTrade", parameter, new TypeReference<OperatingResult<StringServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 结束交易
     */
    public OperatingResult<BooleanServiceResult> endTrade(PayServiceParameter.EndTradeParameter parameter) {
        return doInvoke("EndTrade", parameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 激活账户
     */
    public OperatingResult<ActivateServiceResult> activateAccount(ActivateParameter parameter) {
        return doInvoke("ActivateAccount", parameter, new TypeReference<OperatingResult<ActivateServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 上报车辆VIN码
     */
    public OperatingResult<BooleanServiceResult> reportVIN(ReportVINServiceParameter parameter) {
        return doInvoke("ReportVIN", parameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {
        }, 0, 0);
    }


    /**
     * 获取Daida库地址
     */
    public OperatingResult<StringServiceResult> getDaidaLibUrl(PadCloudWebServiceParameter parameter) {
        return doInvoke("GetDaidaLibUrl", parameter, new TypeReference<OperatingResult<StringServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 检查应用程序的版本是否需要进行更新
     */
    public OperatingResult<CheckAppVersionServiceResult> checkAppVersion(CheckAppVersionServiceParameter parameter) {
        // The operation sent is "CheckVersion", not the method name.
        return doInvoke("CheckVersion", parameter, new TypeReference<OperatingResult<CheckAppVersionServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 发送手机验证码
     */
    public OperatingResult<PhoneCheckCodeResult> SendPhoneCheckCode(PhoneCheckCodeParameter parameter) {
        return doInvoke("SendPhoneCheckCode", parameter, new TypeReference<OperatingResult<PhoneCheckCodeResult>>() {
        }, 0, 0);
    }

    /**
     * 发送邮箱验证码
     */
    public OperatingResult<EmailCheckResult> SendEmailCheckCode(EmailCheckParmeter parameter) {
        return doInvoke("SendEmailCheckCode", parameter, new TypeReference<OperatingResult<EmailCheckResult>>() {
        }, 0, 0);
    }

    /**
     * 验证联系方式
     */
    public OperatingResult<ValidateContactWayResult> ValidateContactWay(ValidateContactWayParameter parameter) {
        return doInvoke("ValidateContactWay", parameter, new TypeReference<OperatingResult<ValidateContactWayResult>>() {
        }, 0, 0);
    }

    /**
     * 上报定位信息
     */
    public OperatingResult<BooleanServiceResult> reportLocation(ReportLocationServiceParameter parameter) {
        return doInvoke("ReportLocation", parameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 上报故障诊断结果
     */
    public OperatingResult<BooleanServiceResult> reportDiagnoseRecord(ReportDiagnoseRecordServiceParameter parameter) {
        return doInvoke("ReportDiagnoseRecord", parameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 获取OSS授权信息
     */
    public OperatingResult<OSSBaseModel> getAuthInfo(GetAuthFileParameter parameter) {
        // Sends "GetAuthFile" and decodes the reply as an OSSBaseModel.
        return doInvoke("GetAuthFile", parameter, new TypeReference<OperatingResult<OSSBaseModel>>() {
        }, 0, 0);
    }

    /**
     * 调用web service
     */
    public <T> OperatingResult<T> CallService(CallServiceParameter parameter, TypeReference<OperatingResult<T>> typeReference) {
        // A null or empty ContentType is replaced, and the default is written back into the
        // caller's object, so it persists if that object is reused.
        if (TextUtils.isEmpty(parameter.ContentType)) parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        // The caller picks T through typeReference, so one operation serves any result shape, as
        // DiagConfigService.getConfigOper does with a list of configurations.
        return doInvoke("CallService", parameter, typeReference,10000,10000);
    }


    /**
     * 在线S调用web service
     */
    public <T> OperatingResult<T> OnlineSCallService(CallServiceParameter parameter, TypeReference<OperatingResult<T>> typeReference) {
        // Same defaulting and arguments as CallService; only the operation name differs.
        if (TextUtils.isEmpty(parameter.ContentType)) parameter.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        return doInvoke("OnlineSCallService", parameter, typeReference,10000,10000);
    }

    /**
     * 激活ADAS功能
     */
    public OperatingResult<AdasActivateServiceResult> activateAdas(AdasActivateParameter parameter) {
        // The operation sent is "BindPart".
        return doInvoke("BindPart", parameter, new TypeReference<OperatingResult<AdasActivateServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 查询激活状态
     */
    public OperatingResult<AdasQueryStateServiceResult> queryAdasState(AdasQueryStateParameter parameter) {
        // The operation sent is "GetBindPart", the query counterpart of the "BindPart" call in
        // activateAdas.
        return doInvoke("GetBindPart", parameter, new TypeReference<OperatingResult<AdasQueryStateServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 联网激活第三方
     */
    public OperatingResult<ThirdActivateAccountServiceResult> thirdActivateAccount(ThirdActivateAccountParameter parameter) {
        return doInvoke("ThirdActivateAccount", parameter, new TypeReference<OperatingResult<ThirdActivateAccountServiceResult>>() {
        }, 0, 0);
    }

    /**
     * 查询服务区域
     */
    public OperatingResult<AreaAllowInfoServiceResult> queryAreaAllowInfo(CallServiceParameter params) {
        // Sets no Invoke or ServiceName itself, unlike DiagConfigService.getConfigOper, so those
        // values come from params as given; the default ContentType and the 10000, 10000 arguments
        // come from CallService.
        return CallService(params, new TypeReference<OperatingResult<AreaAllowInfoServiceResult>>() {
        });
    }

    /**
     * 提交反馈
     */
    public OperatingResult<FeedBackResult> feedbackCommit(FeedBackParameter parameter) {
        // The operation sent is "AddCustomerFeedback".
        return doInvoke("AddCustomerFeedback", parameter, new TypeReference<OperatingResult<FeedBackResult>>() {
        }, 0, 0);
    }

    /**
     * 上报信息到服务器
     */
    public OperatingResult<Object> reportVersionInfo(String parameter ) {
        // Passes a raw String instead of a model object as the request, and decodes the reply as
        // OperatingResult<Object>, so its data is left untyped.
        return doInvoke("SaveDeviceExtend", parameter , new TypeReference<OperatingResult<Object>>() {
        }, 0, 0);
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.11:7003/AuthService.asmx/";
    }
}
