package com.draronex.appcore;

/**
 * Receives notifications of one type.
 */
public interface INotificationListener<T> {
    void onNotification(T data);
}
