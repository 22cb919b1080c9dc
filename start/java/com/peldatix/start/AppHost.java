package com.peldatix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.draronex.settings.ApplicationProfileStorage;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import standin.cloud.CloudStandIn;
import standin.vci.StandInVci;
import standin.vci.StandInVciServer;

/**
 * The app on its host, for the start and the tests: boots {@code DiagnosticApplication} and
 * {@code MainActivity} in Robolectric as a device would, with the stand-in cloud and VCI in place,
 * and plays the web page's part through Cordova's own bridge (the calls the page's
 * {@code cordova.exec} makes), collecting every message the page would receive.
 */
public final class AppHost {

    public static final String SERVICE = "DiagnosticApplicationPlugin";
    /** The device's identity, as its vendor setup writes it (activation is not part of it). */
    public static final String SERIAL_NO = "980000000001";
    public static final String DEVICE_ID = "H6D-0001";
    /** The vehicle the VCI is plugged into, unless start properties say otherwise (README). */
    public static final String VIN = "WBA3A5C51CF256985";
    public static final String BATTERY_VOLTS = "12.6";
    public static final int PINS = 26;

    private final DiagnosticApplication app;
    private final CloudStandIn cloud;
    private final StandInVciServer vci;
    private final ActivityController<MainActivity> controller;
    private final File screens;
    private final List<String> received = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final Map<String, String> actions = new HashMap<>();
    private int secret = -1;
    private int callbacks;
    private int reported;

    private AppHost(File work) throws Exception {
        app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        screens = new File(work, "screens");
        // the device: its identity and the Wi-Fi network whose gateway is the VCI (this machine)
        Settings.System.putString(app.getContentResolver(), "draronex_serialno", SERIAL_NO);
        Settings.System.putString(app.getContentResolver(), "draronex_deviceid", DEVICE_ID);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, first byte lowest
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        vci = new StandInVciServer(new StandInVci(SERIAL_NO, 1, 0x0100), "127.0.0.1", 9999);
        plugVciIntoVehicle(vci.getVci());
        // its shared storage volume
        ShadowEnvironment.addExternalDir("emulated/0");
        // the cloud, and the profile pointing the app at it
        cloud = CloudStandIn.start(new File(work, "cloud"));
        cloud.addAccount(DEVICE_ID, SERIAL_NO, "demo");
        ApplicationProfileStorage.load(app, false);
        File profile = new File(app.getFilesDir(), "Diagnosis/profile/profile.json");
        profile.getParentFile().mkdirs();
        Files.write(profile.toPath(), ("{\"modelProfile\":"
                + JSON.toJSONString(modelProfile()) + "}")
                .getBytes(StandardCharsets.UTF_8));
        ApplicationProfileStorage.load(app, true);
        reportOwnTasks();
        // the device's battery level, which Android always reports
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // MainActivity loads its page from a thread; Cordova creates the plugin on that load
        while (plugin() == null) {
            settle(50);
        }
        answerPermissions(controller.get());
        saveScreen(controller.get());
        // the page's cordova.js opens the bridge first
        secret = Integer.parseInt(bridge().promptOnJsPrompt("file:///android_asset/www/index.html",
                "", "gap_init:0"));
    }

    /**
     * The profile's model settings: the cloud's addresses, and the settings of the JSON file that
     * {@code -Dstart.modelProfile} names (as a device's profile file holds them) over them.
     */
    private Map<String, Object> modelProfile() throws Exception {
        Map<String, Object> model = new HashMap<>(cloud.getProfileUris());
        String settings = System.getProperty("start.modelProfile");
        if (settings != null) {
            model.putAll(JSON.parseObject(new String(Files.readAllBytes(new File(settings).toPath()),
                    StandardCharsets.UTF_8)));
        }
        return model;
    }

    /**
     * Android lists an app's own tasks to it: here the app's one task (its activities share the
     * app's task affinity), whose top is the activity resumed last of those not destroyed.
     */
    private void reportOwnTasks() {
        final List<Activity> stack = new ArrayList<>();
        final ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                stack.remove(activity);
                stack.add(activity);
                publish();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                stack.remove(activity);
                publish();
            }

            /** Updates the task in place: the engine's thread that reads it never finds it gone. */
            private void publish() {
                if (stack.isEmpty()) {
                    return;
                }
                task.baseActivity = stack.get(0).getComponentName();
                task.topActivity = stack.get(stack.size() - 1).getComponentName();
                task.numActivities = stack.size();
                if (manager.getRunningTasks(1).isEmpty()) {
                    shadowOf(manager).setTasks(Collections.singletonList(task));
                }
            }
        });
    }

    /** Boots the app in the running Robolectric environment; work holds the stand-ins' files. */
    public static AppHost boot(File work) throws Exception {
        return new AppHost(work);
    }

    public DiagnosticApplicationPlugin plugin() {
        return controller.get().getApplicationPlugin();
    }

    public CloudStandIn cloud() {
        return cloud;
    }

    public StandInVciServer vci() {
        return vci;
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Calls an action as the page does; the returned id names its callback in {@link #received}. */
    public String exec(String action, String jsonArgs) throws Exception {
        String callbackId = SERVICE + (++callbacks);
        actions.put(callbackId, action + "#" + callbacks);
        decode(bridge().jsExec(secret, SERVICE, action, callbackId, jsonArgs));
        return callbackId;
    }

    /**
     * Lets the app run until nothing reached the page for quietMs (at most maxMs); returns what
     * reached it since the last call.
     */
    public List<String> await(long quietMs, long maxMs) throws Exception {
        long end = System.currentTimeMillis() + maxMs;
        long quietEnd = System.currentTimeMillis() + quietMs;
        while (System.currentTimeMillis() < Math.min(end, quietEnd)) {
            int before = received.size();
            settle(50);
            decode(bridge().jsRetrieveJsMessages(secret, false));
            openStartedActivities();
            if (received.size() > before) {
                quietEnd = System.currentTimeMillis() + quietMs;
            }
        }
        List<String> news = new ArrayList<>(received.subList(reported, received.size()));
        reported = received.size();
        return news;
    }

    /** Waits until a message containing text reaches the page; returns it, or null after maxMs. */
    public String awaitMessage(String text, long maxMs) throws Exception {
        long end = System.currentTimeMillis() + maxMs;
        int checked = 0;
        while (System.currentTimeMillis() < end) {
            for (; checked < received.size(); checked++) {
                if (received.get(checked).contains(text)) {
                    return received.get(checked);
                }
            }
            settle(50);
            decode(bridge().jsRetrieveJsMessages(secret, false));
            openStartedActivities();
        }
        return null;
    }

    /** Every message the page received so far, one a line: callback, status, keep, payload. */
    public List<String> received() {
        return received;
    }

    /** Ends the app as its exit does, then the stand-ins; the process's static context goes with it. */
    public void close() {
        plugin().endApplication();
        DiagnosticApplicationPlugin.applicationContext = null;
        cloud.stop();
        vci.close();
    }

    /** Lets ms pass, for the app's threads and for Robolectric's clock that their delays run on. */
    private void settle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private CordovaBridge bridge() throws Exception {
        SystemWebViewEngine engine = (SystemWebViewEngine) plugin().webView.getEngine();
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        return (CordovaBridge) field.get(engine);
    }

    /**
     * The vehicle of the start properties start.vin, start.battery (volts) and start.pins (volts,
     * one a pin, comma-separated; by default PINS pins at the battery voltage).
     */
    private static void plugVciIntoVehicle(StandInVci box) {
        String battery = System.getProperty("start.battery", BATTERY_VOLTS);
        String[] pins = System.getProperty("start.pins", "").trim().split("\\s*,\\s*");
        if (pins.length == 1 && pins[0].isEmpty()) {
            pins = new String[PINS];
            Arrays.fill(pins, battery);
        }
        short[] pinMillivolts = new short[pins.length];
        for (int i = 0; i < pins.length; i++) {
            pinMillivolts[i] = (short) Math.round(Double.parseDouble(pins[i]) * 1000);
        }
        box.plugInto(System.getProperty("start.vin", VIN),
                (int) Math.round(Double.parseDouble(battery) * 1000), pinMillivolts);
    }

    /** The user answers the app's permission dialog by allowing what it asks. */
    private void answerPermissions(Activity activity) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(50);
    }

    /** A screen the app opens is started too, and saved as a PNG. */
    private void openStartedActivities() throws Exception {
        destroyFinished();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                received.add("STARTED " + intent.getAction());
                continue;
            }
            String name = intent.getComponent().getClassName();
            received.add("STARTED " + name);
            if (name.equals(MainActivity.class.getName())) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity started;
            try {
                ActivityController<? extends Activity> built = Robolectric.buildActivity(type, intent).setup();
                opened.add(built);
                started = built.get();
            } catch (RuntimeException e) {
                received.add("CRASH " + name + ": " + e);
                continue;
            }
            settle(200);
            saveScreen(started);
        }
    }

    /** Destroys the opened screens that finished, as Android does. */
    private void destroyFinished() {
        for (Iterator<ActivityController<? extends Activity>> it = opened.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> screen = it.next();
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                it.remove();
            }
        }
    }

    /** Saves the activity's screen as a PNG named after its class. */
    private void saveScreen(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        screens.mkdirs();
        File png = new File(screens, activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        received.add("SCREEN " + png.getPath());
    }

    /** Splits what the bridge hands the page into its messages (Cordova's "length space message"). */
    private void decode(String packed) {
        if (packed == null || packed.isEmpty()) {
            return;
        }
        int i = 0;
        while (i < packed.length()) {
            int space = packed.indexOf(' ', i);
            int length = Integer.parseInt(packed.substring(i, space));
            String message = packed.substring(space + 1, space + 1 + length);
            i = space + 1 + length;
            if (message.charAt(0) == 'J') {
                received.add("JS " + message.substring(1));
                continue;
            }
            // (S|F)(keep)(status) callbackId payload
            boolean keep = message.charAt(1) == '1';
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            int status = Integer.parseInt(message.substring(2, idStart - 1));
            String callbackId = message.substring(idStart, idEnd);
            String payload = message.substring(idEnd + 1);
            if (payload.startsWith("s") || payload.startsWith("n")) {
                payload = payload.substring(1);
            }
            String action = actions.containsKey(callbackId) ? actions.get(callbackId) : callbackId;
            received.add(action + " " + PluginResult.Status.values()[status].name()
                    + (keep ? " keep " : " ") + payload);
        }
    }
}
