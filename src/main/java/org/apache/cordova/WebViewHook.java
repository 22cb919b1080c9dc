package org.apache.cordova;

import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Lets a web view be made in a process that runs as the system user, as the A30 series apps do:
 * Android refuses that unless the web view provider is already set, so this sets it before
 * Cordova makes its web view. Not part of Cordova.
 */
public class WebViewHook {
    private static final String TAG = "WebViewHook";

    public static void hook() {
        if (Process.myUid() != Process.SYSTEM_UID) {
            return;
        }
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field providerField = factoryClass.getDeclaredField("sProviderInstance");
            providerField.setAccessible(true);
            if (providerField.get(null) != null) {
                return;
            }
            Method getProviderClass = factoryClass.getDeclaredMethod("getProviderClass");
            getProviderClass.setAccessible(true);
            Class<?> providerClass = (Class<?>) getProviderClass.invoke(null);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
            delegateConstructor.setAccessible(true);
            Object delegate = delegateConstructor.newInstance();
            Object provider;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
                providerConstructor.setAccessible(true);
                provider = providerConstructor.newInstance(delegate);
            } else {
                Field methodNameField = factoryClass.getDeclaredField("CHROMIUM_WEBVIEW_FACTORY_METHOD");
                methodNameField.setAccessible(true);
                Method create = providerClass.getMethod((String) methodNameField.get(null), delegateClass);
                provider = create.invoke(null, delegate);
            }
            providerField.set(null, provider);
            Log.d(TAG, "web view provider set");
        } catch (Exception e) {
            Log.e(TAG, "hook failed: " + e);
        }
    }
}
