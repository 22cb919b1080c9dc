package com.draronex.appcore.serialport;

/**
 * Receives each complete frame read from the serial port (on the reader thread).
 */
public interface ISerialMessage {
    void onReceive(byte[] data);
}
