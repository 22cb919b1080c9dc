package com.draronex.legacycore;

/**
 * Receiver a KC501DeviceEx hands its data to; the checkout only stores and returns it.
 */
public interface IKC501DataReceiver {
}
