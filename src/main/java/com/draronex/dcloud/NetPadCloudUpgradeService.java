/*
 * Each call posts its parameter as JSON to the operation of the same name through doInvoke and
 * reads the answer as an OperatingResult of the type the call names, or null when the post failed
 * or the answer was unreadable. All four calls pass 0 for both the connect and the receive
 * timeout, where the other clients here pass 10000 to receive. Calls are synchronous, so each
 * blocks its caller until the service answers or the call fails.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.AuLanguage;
import com.draronex.dcloud.models.DiagnosticDecouplingParameter;
import com.draronex.dcloud.models.GetLanguageInfoParameter;
import com.draronex.dcloud.models.GetLatestProductPdfParameter;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ProductManualResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;

import java.util.List;

/**
 * 升级服务客户端: languages, package update lists, the product manual and the per-model
 * configuration.
 */
public class NetPadCloudUpgradeService extends NetPadCloudService {

    public NetPadCloudUpgradeService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * 获取服务端的语言列表
     */
    public OperatingResult<List<AuLanguage>> getLanguageInfo(GetLanguageInfoParameter parameter) {
        return doInvoke("GetLanguageInfo", parameter, new TypeReference<OperatingResult<List<AuLanguage>>>() {
        }, 0, 0);
    }

    /**
     * 获取诊断软件包更新列表
     */
    public OperatingResult<List<UpdateSoftWithSecurity>> getUpdateListEx(GetUpdateListParameter parameter) {
        return doInvoke("GetUpdateListEx", parameter, new TypeReference<OperatingResult<List<UpdateSoftWithSecurity>>>() {
        }, 0, 0);
    }

    /**
     * 获取最新的产品说明书
     */
    public OperatingResult<ProductManualResult> getLatestProductPdf(GetLatestProductPdfParameter parameter) {
        return doInvoke("GetLatestProductPdf", parameter, new TypeReference<OperatingResult<ProductManualResult>>() {
        }, 0, 0);
    }

    /**
     * 获取诊断解耦配置; the entries are handed to the decoupling profile as they come.
     */
    public OperatingResult<List<Object>> getDiagnosticDecouplingConfig(DiagnosticDecouplingParameter parameter) {
        return doInvoke("GetDiagnosticDecouplingConfig", parameter, new TypeReference<OperatingResult<List<Object>>>() {
        }, 0, 0);
    }

    @Override
    protected String getTestServiceUri() {
        // No test address is named, so the configured address is used even with test on.
        return null;
    }
}
