package com.draronex.settings;

import com.draronex.dcloud.models.VCIVersionResult;

import java.io.Serializable;
import java.util.Map;

/**
 * VCI hot-update profile
 * What the VCI hot-update file (hotvci.json) tells about VCI types the code does not list:
 * {"binsInfos": {"<hardware type>": {bins info}}, "startAddresses": {"<vci type>": address}}.
 */
public final class VCIProfile
        implements Serializable {

    /**
     * Firmware bins info, by hardware type
     */
    private Map<Integer, VCIVersionResult.BinsInfo> binsInfos;
    /**
     * Firmware start address, by VCI type
     */
    private Map<Integer, Integer> startAddresses;

    public Map<Integer, VCIVersionResult.BinsInfo> getBinsInfos() {
        return binsInfos;
    }

    public void setBinsInfos(Map<Integer, VCIVersionResult.BinsInfo> binsInfos) {
        this.binsInfos = binsInfos;
    }

    public Map<Integer, Integer> getStartAddresses() {
        return startAddresses;
    }

    public void setStartAddresses(Map<Integer, Integer> startAddresses) {
        this.startAddresses = startAddresses;
    }

    /**
     * @return the bins info of this hardware type, null when the file has none
     */
    public VCIVersionResult.BinsInfo getBinsInfo(int hardwareType) {
        return binsInfos == null ? null : binsInfos.get(hardwareType);
    }

    /**
     * @return the firmware start address of this VCI type, -1 when the file has none
     */
    public int getVCIStartAddress(int vciType) {
        Integer address = startAddresses == null ? null : startAddresses.get(vciType);
        return address == null ? -1 : address;
    }
}
