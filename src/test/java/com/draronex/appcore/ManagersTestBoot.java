package com.draronex.appcore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.dpack.DiagnosticPackageInstaller;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.settings.ApplicationProfileStorage;
import com.peldatix.DiagnosticApplication;
import com.peldatix.start.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;

/**
 * Test support for the managers ApplicationContext creates: the cloud stand-in with the app's
 * profile pointed at it, the context started as the plugin starts it, and small file helpers.
 */
public final class ManagersTestBoot {
    public static final String CLIENT_ID = "TESTDEVICE01";
    public static final String SERIAL_NO = "SN000001";

    private ManagersTestBoot() {
    }

    public static DiagnosticApplication app() {
        return (DiagnosticApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in and points the profile at it; it holds no account until login.
     */
    public static CloudStandIn startCloud(DiagnosticApplication app) throws IOException {
        CloudStandIn cloud = CloudStandIn.start(Files.createTempDirectory("cloud").toFile());
        JSONObject model = new JSONObject();
        for (Map.Entry<String, String> e : cloud.getProfileUris().entrySet()) {
            model.put(Character.toLowerCase(e.getKey().charAt(0)) + e.getKey().substring(1), e.getValue());
        }
        JSONObject user = new JSONObject();
        user.put("deviceID", CLIENT_ID);
        JSONObject profile = new JSONObject();
        profile.put("modelProfile", model);
        profile.put("userProfile", user);
        // The first load (started by the application) writes the default profile: let it end
        // before the test's profile is written.
        ApplicationProfileStorage.load(app, false);
        write(new File(ProfileFileManager.getProfileFile(app)), profile.toJSONString());
        ApplicationProfileStorage.load(app, true);
        return cloud;
    }

    /**
     * Builds and starts the context as the plugin does.
     */
    public static ApplicationContext startContext(DiagnosticApplication app) throws Exception {
        return start(new ApplicationContext(app.getEnvironmentBuilder()));
    }

    public static ApplicationContext start(ApplicationContext context) throws Exception {
        dropInstaller();
        context.start();
        shadowOf(Looper.getMainLooper()).idle();
        return context;
    }

    /**
     * The package installer is a process-wide singleton holding the app of an earlier test: it is
     * stopped and forgotten, so the next one is made for the test's own app.
     */
    public static void dropInstaller() throws Exception {
        Field instance = DiagnosticPackageInstaller.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DiagnosticPackageInstaller old = (DiagnosticPackageInstaller) instance.get(null);
        if (old != null) {
            old.stop();
            instance.set(null, null);
        }
    }

    /**
     * Gives the stand-in this device's account, signs in as the plugin's login action does and
     * waits for the session.
     */
    public static void login(ApplicationContext context, CloudStandIn cloud) throws Exception {
        cloud.addAccount(CLIENT_ID, SERIAL_NO, "tester");
        long end = System.currentTimeMillis() + 15000;
        OperatingResult<LoginServiceResult> session;
        while ((session = context.getSessionManager().getCurrentSession()) == null || session.ErrorCode != 0) {
            assertTrue("no session: " + JSON.toJSONString(session), System.currentTimeMillis() < end);
            // refused while the sign-in of the start is still under way
            context.getSessionManager().login();
            tick();
            Thread.sleep(20);
        }
    }

    /**
     * Waits up to 15 s for the condition. Meanwhile the main looper runs and the clock, which
     * Robolectric holds, moves on with real time, so delayed messages of the machines' threads
     * fall due.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            tick();
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper and moves the clock on by 20 ms.
     */
    public static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The folder a user copies package archives into, which installLocalPackage installs from.
     */
    public static File packageFolder(Context context) {
        return new File(DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context).replace("/Vehicles", ""));
    }

    /**
     * Waits until n messages containing text reached the page; returns the n-th.
     */
    public static String awaitNth(AppHost host, String text, int n) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            List<String> hits = host.received().stream().filter(line -> line.contains(text)).collect(Collectors.toList());
            if (hits.size() >= n) {
                return hits.get(n - 1);
            }
            host.await(50, 50);
        }
        throw new AssertionError("no message " + n + " with " + text);
    }

    /**
     * A zip of entries given as name, text, name, text...
     */
    public static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }
}
