/*
 * Handles third-party account activation. activateThird sends the parameters to the cloud auth
 * service built from the model profile's URI and returns the result unchanged.
 * saveThirdActivateCfg stores a configuration in settings, and isActivateThird counts as activated
 * whenever that stored configuration can be read back.
 */
package com.draronex.appcore.thirdservice;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.settings.ApplicationEnvironment;

public class ThirdServiceManager {
    public static final String TAG = "ThirdServiceManager";
    private ApplicationEnvironment environment;
    private NetPadCloudAuthService authService;
    public ThirdServiceManager(ApplicationEnvironment environment) {
        this.environment=environment;
        authService = new NetPadCloudAuthService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
    }
    /**
     * Nothing is saved here, so the caller must pass the configuration to saveThirdActivateCfg for
     * isActivateThird to become true.
     */
    public OperatingResult<ThirdActivateAccountServiceResult> activateThird(ThirdActivateAccountParameter params){
        OperatingResult<ThirdActivateAccountServiceResult> res= authService.thirdActivateAccount(params);
        return res;
    }
    public boolean isActivateThird(){
        // This is true exactly when settings return a non-null profile read as
        // ThirdActivateAccountParameter.
        ThirdActivateAccountParameter cfg= (ThirdActivateAccountParameter) environment.getSettings().getThirdActivateProfile(ThirdActivateAccountParameter.class);
        return cfg!=null;
    }
    public void saveThirdActivateCfg(ThirdActivateAccountParameter cfg){
        environment.getSettings().saveThirdActivateCfg(cfg);
    }
}
