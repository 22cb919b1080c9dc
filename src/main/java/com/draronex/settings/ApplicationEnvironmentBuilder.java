/*
 * Builds one ApplicationEnvironment from app version data, settings, a netport type and live
 * network state, and relays network events to registered listeners. buildEnvironment chains the
 * steps in a fixed order and starts the NetworkStateWatcher, whose callback is this builder. Each
 * network event first updates the environment's network flag, then notifies a snapshot of the
 * listener list. The listener list is guarded by its own monitor, while the environment object is
 * shared with whoever gets it from getEnvironment.
 */
package com.draronex.settings;

import android.content.Context;

import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.net.NetworkStateWatcher;

import java.util.ArrayList;

/**
 * 应用环境构建器
 */
public final class ApplicationEnvironmentBuilder
        implements INetworkStateWatcherCallback {

    /**
     * 环境
     */
    private ApplicationEnvironment environment;
    /**
     * 上下文
     */
    private Context context;
    /**
     * 网络状态监听器
     */
    private NetworkStateWatcher networkStateWatcher;

    /**
     * Accessed only while synchronized on the list itself; callbacks run on a copy, so they are
     * invoked outside the lock.
     */
    private ArrayList<INetworkStateWatcherCallback> networkStateWatcherListeners;

    public ApplicationEnvironmentBuilder(
            Context context
    ) {
        this.context = context;
        networkStateWatcher = new NetworkStateWatcher(
                context
        );
        // Watcher events arrive in onNetworkAvailable and onNetworkUnavailable below, which update
        // the environment before fanning out to listeners.
        networkStateWatcher.setCallback(this);

        environment = new ApplicationEnvironment();
        networkStateWatcherListeners = new ArrayList<>();
    }

    public Context getContext() {
        return context;
    }

    /**
     * 添加网络状态监听者
     * @param callback
     */
    public void addNetworkStateListener(
            INetworkStateWatcherCallback callback
    ) {
        synchronized (networkStateWatcherListeners) {
            // Null callbacks and ones already registered are ignored, so each listener is notified
            // at most once per event.
            if (callback != null &&
                    !networkStateWatcherListeners.contains(callback)) {
                networkStateWatcherListeners.add(callback);
            }
        }
    }

    /**
     * 移除网络状态监听者
     * @param callback
     */
    public void removeNetworkStateListener(
            INetworkStateWatcherCallback callback
    ) {
        synchronized (networkStateWatcherListeners) {
            if (callback != null &&
                    networkStateWatcherListeners.contains(callback)) {
                networkStateWatcherListeners.remove(callback);
            }
        }
    }

    /**
     * 构建通用配置
     * @return
     */
    public ApplicationEnvironmentBuilder buildCommon() {
        environment.setDebug(false);
        environment.setAppVersion(AppUtils.getVerName(context));
        environment.setAppVersionCode(AppUtils.getVersionCode(context));
        return this;
    }

    /**
     * 构建动态配置
     * @return
     */
    public ApplicationEnvironmentBuilder buildDynamic() {
        // The flag starts false here and becomes true when the watcher reports the network
        // available.
        environment.setNetworkAvailable(false);
        return this;
    }

    /**
     * 构建静态配置
     * @return
     */
    public ApplicationEnvironmentBuilder buildStatic() {
        environment.setSettings(ApplicationSettings.getInstance(context));
        return this;
    }

    /**
     * 启动网络状态监听
     * @return
     */
    public ApplicationEnvironmentBuilder startWatchNetworkState() {
        networkStateWatcher.start();
        return this;
    }

    /**
     * 停止网络状态监听
     * @return
     */
    public ApplicationEnvironmentBuilder stopWatchNetworkState() {
        networkStateWatcher.stop();
        return this;
    }

    public ApplicationEnvironment getEnvironment() {
        return environment;
    }

    /**
     * 构建Netport设备环境
     * @return
     */
    public ApplicationEnvironmentBuilder buildNetport() {
        int netportType = DeviceCompat.getNetportType(context);
        environment.setNetportType(netportType);
        return this;
    }

    /**
     * 构建设备环境
     * @return
     */
    public ApplicationEnvironment buildEnvironment() {
        // buildDynamic resets the network flag to false before the watcher is started, so an early
        // availability event is not overwritten afterwards.
        return this
                .buildCommon()
                .buildStatic()
                .buildDynamic()
                .startWatchNetworkState()
                .buildNetport()
                .getEnvironment();
    }

    /**
     * 网络可用时回调
     */
    @Override
    public void onNetworkAvailable() {
        environment.setNetworkAvailable(true);
        // Iterating a copy lets a listener add or remove listeners during its callback without a
        // ConcurrentModificationException. An exception from one listener is swallowed, so the
        // rest are still notified.
        for (INetworkStateWatcherCallback item : copyListeners()) {
            try {
                item.onNetworkAvailable();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 网络不可用时回调
     */
    @Override
    public void onNetworkUnavailable() {
        environment.setNetworkAvailable(false);
        for (INetworkStateWatcherCallback item : copyListeners()) {
            try {
                item.onNetworkUnavailable();
            } catch (Exception e) {
            }
        }
    }

    private ArrayList<INetworkStateWatcherCallback> copyListeners() {
        synchronized (networkStateWatcherListeners) {
            return new ArrayList<>(networkStateWatcherListeners);
        }
    }
}
