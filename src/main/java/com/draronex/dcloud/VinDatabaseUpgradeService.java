/*
 * Client for the VIN database and vehicle database version checks. Each check passes a null body
 * to the base address plus the call's name and returns the parsed StateResult, or null when the
 * call failed.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.VinDatabaseVersionResult;

/**
 * 数据库升级服务客户端: the newest VIN database and vehicle database.
 */
public class VinDatabaseUpgradeService extends StateCloudService {

    /**
     * @throws IllegalArgumentException when no address is given
     */
    public VinDatabaseUpgradeService(String cloudServiceUri) {
        super(cloudServiceUri);
        // TextUtils.isEmpty treats null and "" alike, so both are rejected. The check can only
        // come after super, since Java requires that call first.
        if (TextUtils.isEmpty(cloudServiceUri)) {
            throw new IllegalArgumentException("no service address");
        }
    }

    /**
     * 检测最新的VIN数据库
     */
    public StateResult<VinDatabaseVersionResult> checkNewVersion() {
        // The body is null because the call takes no parameters. Both checks pass the same
        // timeouts: 0 to connect and 10000 to receive.
        return httpPostForStateResult(fetchServiceUri("checkNewVersion"), null,
                new TypeReference<StateResult<VinDatabaseVersionResult>>() {
                }, 0, 10000);
    }

    /**
     * 检测最新的车型数据库
     */
    public StateResult<VinDatabaseVersionResult> checkVehicleDBVersion() {
        return httpPostForStateResult(fetchServiceUri("checkVehicleDBVersion"), null,
                new TypeReference<StateResult<VinDatabaseVersionResult>>() {
                }, 0, 10000);
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
