package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 未知VIN上报: a VIN that no package knows, sent through the auth service's gateway.
 */
public class UnknownVinService extends NetPadCloudService {

    public UnknownVinService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * Fills the gateway call (service, path and form content) and sends it.
     *
     * @param parameter carries the session and culture
     * @return Result is the back-end service's answer; null when the call failed
     */
    public OperatingResult<StateResult> reportUnknownVin(CallServiceParameter parameter, String sno, String vin, String ver) {
        parameter.ServiceName = "draronex.net.unknownvin";
        parameter.Invoke = "/unknownvin/report";
        try {
            parameter.Content = "sno=" + URLEncoder.encode(sno == null ? "" : sno, "UTF-8")
                    + "&vin=" + URLEncoder.encode(vin == null ? "" : vin, "UTF-8")
                    + "&ver=" + URLEncoder.encode(ver == null ? "" : ver, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        if (TextUtils.isEmpty(parameter.ContentType)) parameter.ContentType = MIME_FORM;
        return doInvoke("CallService", parameter, new TypeReference<OperatingResult<StateResult>>() {
        }, 10000, 10000);
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
