package com.draronex.legacycore;

/**
 * Kind of USB serial device behind a KC501DeviceEx, decided by its vendor id.
 */
public enum DeviceType {
    Unknown,
    KC501,
    KC100,
    TOYOTA
}
