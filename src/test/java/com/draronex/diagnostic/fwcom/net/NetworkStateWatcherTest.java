/*
 * Checks the network watcher that the application builds into its environment. The test swaps the
 * active NetworkInfo in Robolectric's ConnectivityManager shadow and sends CONNECTIVITY_ACTION
 * broadcasts. Each real change must flip the environment's isNetworkAvailable and reach, once, a
 * listener added through the environment builder.
 */
package com.draronex.diagnostic.fwcom.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.draronex.settings.ApplicationEnvironment;
import com.peldatix.DiagnosticApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateWatcherTest {

    @Test
    public void theEnvironmentAndItsListenersFollowTheNetwork() {
        // the watcher the app's start builds into its environment
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        ApplicationEnvironment environment = app.getEnvironment();
        // Robolectric starts with a connected active network, so the watcher begins in the
        // available state.
        assertTrue(environment.isNetworkAvailable());
        List<String> heard = new ArrayList<>();
        app.getEnvironmentBuilder().addNetworkStateListener(new INetworkStateWatcherCallback() {
            @Override
            public void onNetworkAvailable() {
                heard.add("up");
            }

            @Override
            public void onNetworkUnavailable() {
                heard.add("down");
            }
        });

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored at the end.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A Wi-Fi network that is available but in the DISCONNECTED state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper; idling it delivers the broadcast before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(environment.isNetworkAvailable());

        // a broadcast that changes nothing is not passed on
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The state is still down after this broadcast, so the listener must not hear a second
        // down; the final list proves it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(environment.isNetworkAvailable());
        // Exactly one call per change, in the order the changes happened.
        assertEquals("[down, up]", heard.toString());
    }
}
