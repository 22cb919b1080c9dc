package com.ralmezo.platform;

/**
 * Outcome of the last VCI connection attempt as the native engine reports it through MyExport's
 * callbacks: ERROR_NO_BIN when no firmware file was found for the VCI, ERROR_NO_CONFIG when the
 * VCI type has no start address in the VCI profile.
 */
public enum ConnectState {
    ERROR_NONE,
    ERROR_NO_BIN,
    ERROR_NO_CONFIG
}
