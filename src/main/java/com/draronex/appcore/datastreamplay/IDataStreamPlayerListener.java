package com.draronex.appcore.datastreamplay;

/**
 * Receives the player's START, FRAME and STOP notifications, on the player's threads.
 */
public interface IDataStreamPlayerListener {
    void onDataStreamPlayNotify(DataStreamPlayerNotification notification);
}
