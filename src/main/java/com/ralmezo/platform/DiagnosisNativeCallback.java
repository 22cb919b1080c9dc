package com.ralmezo.platform;

/**
 * Events of the native diagnosis engine, delivered through MyExportEnvironment on the thread the
 * engine calls back on.
 */
public interface DiagnosisNativeCallback {

    /**
     * A screen of the running diagnostic package is ready to be read through MyExport.share*.
     */
    void onNativeMessagePrepared();

    /**
     * Progress of a VCI firmware download, in percent.
     */
    void onVCIFirmwareUpgradeProgressChanged(int ratio);

    /**
     * Progress of a zoo firmware download, in percent.
     */
    void onZooFirmwareUpgradeProgressChanged(int ratio);

    /**
     * The engine has closed the package's dynamic library.
     */
    void onCloseDynamicLibraryCompleted();

    /**
     * A user message of the running package (type 121) with its code and content, e.g. 2 the
     * VIN scan begins, 3 the scanned VIN.
     */
    void onNativeUserMessage(int code, byte[] content);
}
