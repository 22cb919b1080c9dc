package com.draronex.appcore.device.attribute;

/**
 * Screen light changes: 1 when the screen came on, 0 when it went off.
 */
public interface ScreenShineListion {

    void onScreenState(int state);
}
