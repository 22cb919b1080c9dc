package com.draronex.appcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.settings.ApplicationProfileStorage;
import com.peldatix.DiagnosticApplication;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;

/**
 * Runs packages through the runner as ApplicationContext joins it: the dummy DAVM service, its V1
 * VM and the engine stand-in (libdraronex.so), which plays the screens the package's libscan.so
 * holds.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticPackageRunnerTest {

    /** A menu of two items; the first leads to a message, OK comes back, back ends the package. */
    private static final String SCREENS = "screen menu\ntype 1\ntitle Demo car\nitem Engine\nitem Body\n"
            + "on 0 engine\non 0xFFFC end\n"
            + "screen engine\ntype 4\ntitle Engine\nitem Engine is fine\non 0xFFFA menu\n"
            + "screen end\ntype 14\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private CloudStandIn cloud;
    private ApplicationContext applicationContext;
    private final BlockingQueue<String[]> messages = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object[]> userMessages = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object[]> installs = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start(temp.newFolder("cloud"));
        JSONObject model = new JSONObject();
        model.putAll(cloud.getProfileUris());
        JSONObject profile = new JSONObject();
        profile.put("modelProfile", model);
        File profileFile = new File(ProfileFileManager.getProfileFile(app));
        profileFile.getParentFile().mkdirs();
        Files.write(profileFile.toPath(), profile.toJSONString().getBytes(StandardCharsets.UTF_8));
        ApplicationProfileStorage.load(app, true);

        applicationContext = new ApplicationContext(app.getEnvironmentBuilder());
        applicationContext.addApplicationContextListener((IApplicationContextCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IApplicationContextCallback.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onDiagnosticMessageArrived":
                            DiagnosticMessage m = (DiagnosticMessage) args[0];
                            messages.add(new String[]{m.getAppId(), String.valueOf(m.getCode()), m.getBody()});
                            break;
                        case "onDiagnosticUserMessageArrived":
                        case "onPMInstallCompleted":
                            (method.getName().startsWith("onPM") ? installs : userMessages).add(args);
                            break;
                        default:
                            break;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        applicationContext.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws InterruptedException {
        awaitRunEnded();
        applicationContext.stop();
        cloud.stop();
    }

    @Test
    public void installedPackagePlaysItsScreensUntilItsEndOrAStopAndTrialsRunOut() throws Exception {
        install("TESTDEMO", SCREENS);
        Context context = applicationContext.getContext();
        int trials = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getTryoutTimes();
        context.getSharedPreferences("TryoutManager", Context.MODE_PRIVATE).edit()
                .putInt("tryout_ANY_DIAGNOSIS_PACKAGE", trials - 2).commit();
        DiagnosticPackageRunner runner = applicationContext.getDiagnosticPackageRunner();

        assertTrue(runner.run("TESTDEMO"));
        JSONObject menu = next(1, "TESTDEMO");
        assertEquals("Demo car", menu.getString("title"));
        assertArrayEquals(new Object[]{"Engine", "Body"}, menu.getJSONArray("items").toArray());

        runner.select(0, null);
        assertEquals("Engine is fine", next(4, "TESTDEMO").getString("text"));
        assertTrue(runner.getDiagnosticPath());
        Object[] path = userMessages.poll(10, TimeUnit.SECONDS);
        assertNotNull("no diagnostic path", path);
        assertEquals(1, path[1]);
        assertEquals("Demo car->Engine", new String((byte[]) path[2], StandardCharsets.UTF_8));

        runner.select(0xFFFA, null);
        assertEquals("Demo car", next(1, "TESTDEMO").getString("title"));
        runner.back();
        JSONObject end = next(14, "TESTDEMO");
        assertEquals(0, end.getIntValue("errorCode"));
        assertEquals("R.text.DIAGNOSEEND", end.getString("errorText"));

        // the page's forceStop: the engine ends the package with its end screen
        awaitRunEnded();
        assertTrue(runner.run("TESTDEMO"));
        next(1, "TESTDEMO");
        assertTrue(runner.forceStop());
        assertEquals(0, next(14, "TESTDEMO").getIntValue("errorCode"));

        // these two runs used the last trials of this device, which is not activated
        awaitRunEnded();
        assertTrue(runner.run("TESTDEMO"));
        JSONObject refused = next(14, "");
        assertEquals(10115, refused.getIntValue("errorCode"));
        assertEquals("R.text.TRYOUTLIMITED", refused.getString("errorText"));
    }

    @Test
    public void missingPackageOrEngineFileEndsWithTheRunnersErrorAndABrokenEngineFileEndsTheRun() throws Exception {
        DiagnosticPackageRunner runner = applicationContext.getDiagnosticPackageRunner();

        // the page's runDiagnosticPackageEx (run() alone keeps no app id for its error message)
        runner.runEx("NOSUCHDEMO", 0, null);
        JSONObject notInstalled = next(14, "NOSUCHDEMO");
        assertEquals(10113, notInstalled.getIntValue("errorCode"));
        assertEquals("R.text.DiagnosticPackageNotFound", notInstalled.getString("errorText"));
        assertEquals("NOSUCHDEMO", notInstalled.getJSONObject("data").getString("packageName"));

        install("NOENGINEDEMO", null);
        runner.runEx("NOENGINEDEMO", 0, null);
        JSONObject noEngine = next(14, "NOENGINEDEMO");
        assertEquals(10113, noEngine.getIntValue("errorCode"));
        assertEquals("NOENGINEDEMO", noEngine.getJSONObject("data").getString("packageName"));
        assertEquals("NOENGINEDEMO car", noEngine.getJSONObject("data").getString("showName"));

        // an engine file that holds no screens: the package starts, and its run still ends
        install("BROKENDEMO", "\u007fELF\u0002\u0001\u0001");
        runner.runEx("BROKENDEMO", 0, null);
        JSONObject broken = next(14, "BROKENDEMO");
        assertEquals(0, broken.getIntValue("errorCode"));
    }

    /** The body of the next front-end message, which must have this code and app id. */
    private JSONObject next(int code, String appId) throws InterruptedException {
        String[] message = messages.poll(10, TimeUnit.SECONDS);
        assertNotNull("no message " + code, message);
        assertEquals(message[2], String.valueOf(code), message[1]);
        assertEquals(appId, message[0]);
        return JSON.parseObject(message[2]);
    }

    /** The runner tears a run down after the end message went out; waits for that. */
    private void awaitRunEnded() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (applicationContext.getDavmDummyService().getRunningPackage() != null) {
            assertTrue("run did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Installs a package through the package manager; no engine file when screens is null. */
    private void install(String id, String screens) throws Exception {
        File zip = ManagersTestBoot.zip(new File(temp.getRoot(), id + ".zip"), "Vehicles/" + id + "/en.cfg", id + " car",
                "Vehicles/" + id + "/V1.00/" + (screens == null ? "data.MDB" : "libscan.so"), screens == null ? "" : screens);
        String root = DiagnosticPackageFileManager.getInstalledPackageRoot(applicationContext.getContext());
        assertTrue(applicationContext.getDiagnosticPackageManager().install(zip.getPath(), root, true, null));
        Object[] result = installs.poll(10, TimeUnit.SECONDS);
        assertNotNull("install of " + id + " did not finish", result);
        assertEquals("install of " + id + ": " + result[3], Boolean.TRUE, result[1]);
    }
}
