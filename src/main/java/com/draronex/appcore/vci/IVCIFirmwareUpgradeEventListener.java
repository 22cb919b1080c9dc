package com.draronex.appcore.vci;

/**
 * Outcome of VCIFirmwareUpgradeManager.firmwareUpgrade().
 */
public interface IVCIFirmwareUpgradeEventListener {

    /**
     * @param result 0 done, 1 no VCI channel, 2 no firmware file for the VCI, 3 the download
     *               failed
     */
    void onFirmwareUpgradeResult(int result);
}
