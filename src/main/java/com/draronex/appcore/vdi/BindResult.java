package com.draronex.appcore.vdi;

/**
 * Outcome of binding a VDI by its serial number, as the page gets it: whether a VDI with that
 * serial answered (isBin) and the address it answered from.
 */
public class BindResult {
    public boolean isBin;
    public String serialNo;
    public String ip;
}
