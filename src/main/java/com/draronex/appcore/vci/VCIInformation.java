package com.draronex.appcore.vci;

/**
 * What the page is told about the VCI: the firmware version it runs and its type (as the engine
 * reports them), and the firmware file kept for that type with its version.
 */
public class VCIInformation {
    public int vciFwVersion;
    public byte vciType;
    public String vciName;
    public String vciLocalFilePath;
    public int localFwVersion;
}
