package com.draronex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.session.SessionManager;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.peldatix.DiagnosticApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;

/**
 * The app's profile as the app reads it: ApplicationSettings over ApplicationProfileStorage, the
 * file <filesDir>/Diagnosis/profile/profile.json.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationProfileStorageTest {

    /**
     * The Robolectric application cast to DiagnosticApplication, so the cast fails if the test run
     * builds another Application class.
     */
    private final DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();

    /**
     * A new File is built on each call, so delete() and isFile() always see the file's current
     * state on disk.
     */
    private File profileFile() {
        return new File(ProfileFileManager.getProfileFile(app));
    }

    /**
     * Parent folders are made first because the profile folder need not exist yet after a delete;
     * Files.write replaces any earlier content.
     */
    private void writeProfile(String json) throws Exception {
        File file = profileFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void waitForTheStartUpLoad() {
        // the app's start loads the profile on a worker; a file written before that ends may be
        // overwritten by it
        ApplicationProfileStorage.load(app, false);
    }

    /**
     * Read through the environment on each call rather than kept in a field, so the settings seen
     * after a reload are the reloaded ones.
     */
    private ApplicationSettings settings() {
        return app.getEnvironment().getSettings();
    }

    @Test
    public void freshInstallGetsTheDefaultsAndKeepsThem() throws Exception {
        // With no file on disk, the forced reload takes the first-run path and builds defaults.
        profileFile().delete();
        ApplicationProfileStorage.load(app, true);

        UserProfile user = settings().getUserProfile();
        Locale locale = Locale.getDefault();
        // The default culture is the language alone when the locale has no country (for example
        // "en"), otherwise language and country joined by a dash (for example "en-US").
        String culture = locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
        assertEquals(culture, user.getCulture());
        assertEquals("Metric", user.getUnit());
        assertFalse(user.isAutoDownloadAndInstallAvailableNewPackages());
        ModelProfile model = settings().getModelProfile();
        assertEquals(Integer.valueOf(10), model.getTryoutTimes());
        assertEquals(Boolean.FALSE, model.getSupportBPIC());
        assertEquals(Boolean.TRUE, model.getSupportResetAuth());
        assertNotNull(model.getCloudPadServiceUri());
        assertNull(settings().getUIPackage());
        assertNull(app.getEnvironment().getUiVersionName());

        // the defaults are written at once, and read back as they are
        assertTrue(profileFile().isFile());
        // The file is parsed as UTF-8 JSON with fastjson, so this checks what was written to disk
        // and not only the object in memory.
        JSONObject saved = JSON.parseObject(new String(Files.readAllBytes(profileFile().toPath()), StandardCharsets.UTF_8));
        assertEquals("Metric", saved.getJSONObject("userProfile").getString("unit"));
        assertEquals(model.getCloudPadServiceUri(), saved.getJSONObject("modelProfile").getString("cloudPadServiceUri"));
    }

    @Test
    public void saveThenLoadGivesTheSameProfile() {
        ApplicationProfileStorage.load(app, true);
        UserProfile user = settings().getUserProfile();
        user.setCulture("de");
        user.setAccountName("tester");
        UserProfile.FavouriteBluetoothDevice device = new UserProfile.FavouriteBluetoothDevice();
        device.setName("VCI-1");
        device.setMac("00:11:22:33:44:55");
        // The device is added to the favourites, then chosen as the last device by its MAC, so the
        // same object is reachable twice in the profile.
        user.addFavouriteBluetoothDevice(device);
        user.setLastBluetoothDeviceByMac("00:11:22:33:44:55");
        settings().getModelProfile().setCloudLogServiceUri("http://127.0.0.1:1/log/");
        assertTrue(settings().persist());
        // Kept as text so it can be compared with the reloaded profile; fastjson writes "$ref" for
        // an object it meets a second time, which the check below rules out.
        String before = settings().getApplicationProfile(false).toString();
        // the JSON the page gets names the last device itself
        assertFalse(before.contains("$ref"));

        // The forced reload reads the file that persist just wrote; isChanged must be false
        // because nothing has been set since that load.
        ApplicationProfile loaded = ApplicationProfileStorage.load(app, true);
        settings().getUserProfile();
        assertEquals(before, loaded.toString());
        assertEquals("VCI-1", loaded.getUserProfile().getLastBluetoothDevice().getName());
        assertFalse(loaded.isChanged());
    }

    @Test
    public void savedServerAddressesAreTheOnesTheAppUses() throws Exception {
        CloudStandIn cloud = CloudStandIn.start(Files.createTempDirectory("cloud").toFile());
        try {
            cloud.addAccount("C100", "SN100", "tester");
            Map<String, String> uris = cloud.getProfileUris();
            writeProfile("{\"userProfile\":{\"deviceID\":\"C100\"},\"modelProfile\":" + JSON.toJSONString(uris) + "}");
            ApplicationProfileStorage.load(app, true);

            ModelProfile model = settings().getModelProfile();
            assertEquals(uris.get("CloudPadServiceUri"), model.getCloudPadServiceUri());
            assertEquals(uris.get("VciCheckingVerUri"), model.getVciCheckingVerUri());
            // VinDatabaseUri and EcuDataUri are read through static getters on ModelProfile, not
            // through the loaded instance.
            assertEquals(uris.get("VinDatabaseUri"), ModelProfile.getVinDatabaseUri());
            assertEquals(uris.get("EcuDataUri"), ModelProfile.getEcuDataUri());

            // signed in the way ApplicationContext builds and starts its session manager
            SessionManager sessionManager = new SessionManager(app.getEnvironmentBuilder());
            // Released by the first session callback; the 10-second await keeps a sign-in that
            // never answers from hanging the test.
            CountDownLatch done = new CountDownLatch(1);
            AtomicReference<OperatingResult<LoginServiceResult>> result = new AtomicReference<>();
            sessionManager.addSessionListener(data -> {
                result.set(data);
                done.countDown();
            });
            sessionManager.start();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            sessionManager.stop();
            assertEquals(0, result.get().ErrorCode);
            assertEquals("SN100", result.get().Result.SerialNo);
            assertFalse(DeviceCompat.isActivated(app));

            // a later save keeps the addresses
            assertTrue(settings().persist());
            ApplicationProfileStorage.load(app, true);
            assertEquals(uris.get("VinDatabaseUri"), ModelProfile.getVinDatabaseUri());
            assertEquals(uris.get("CloudPadServiceUri"), settings().getModelProfile().getCloudPadServiceUri());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void upgradeFillsWhatAnOldProfileLacks() throws Exception {
        // An old profile holding only culture, deviceID, cloudPadServiceUri and supportBPIC; every
        // other field must come from the defaults.
        writeProfile("{\"userProfile\":{\"culture\":\"fr\",\"deviceID\":\"C7\"},"
                + "\"modelProfile\":{\"cloudPadServiceUri\":\"http://127.0.0.1:2/AuthService.asmx/\",\"supportBPIC\":true}}");
        ApplicationProfileStorage.load(app, true);

        UserProfile user = settings().getUserProfile();
        assertEquals("fr", user.getCulture());
        assertEquals("C7", user.getDeviceID());
        assertEquals("Metric", user.getUnit());
        ModelProfile model = settings().getModelProfile();
        assertEquals("http://127.0.0.1:2/AuthService.asmx/", model.getCloudPadServiceUri());
        assertEquals(Boolean.TRUE, model.getSupportBPIC());
        assertEquals(Integer.valueOf(10), model.getTryoutTimes());
        assertNotNull(model.getCloudUpgradeServiceUri());
        assertNotNull(model.getUnitList());

        // what was filled is saved
        JSONObject saved = JSON.parseObject(new String(Files.readAllBytes(profileFile().toPath()), StandardCharsets.UTF_8));
        // The filled defaults (unit Metric, tryoutTimes 10) are on disk next to the culture the
        // old file gave.
        assertEquals("Metric", saved.getJSONObject("userProfile").getString("unit"));
        assertEquals(10, saved.getJSONObject("modelProfile").getIntValue("tryoutTimes"));
        assertEquals("fr", saved.getJSONObject("userProfile").getString("culture"));
    }

    @Test
    public void loadFromTwoThreadsAtStartGivesOneProfile() throws Exception {
        // Reflection on the private static cache, so each round can clear it and both threads
        // start with no profile loaded.
        Field loaded = ApplicationProfileStorage.class.getDeclaredField("profile");
        loaded.setAccessible(true);
        // Ten rounds give the two loads more chances to overlap.
        for (int round = 0; round < 10; round++) {
            profileFile().delete();
            loaded.set(null, null);
            // Both threads wait at the two-party barrier and are released together, so their load
            // calls begin at almost the same moment.
            CyclicBarrier barrier = new CyclicBarrier(2);
            AtomicReference<ApplicationProfile> other = new AtomicReference<>();
            Thread worker = new Thread(() -> {
                try {
                    barrier.await(5, TimeUnit.SECONDS);
                    other.set(ApplicationProfileStorage.load(app, false));
                } catch (Exception e) {
                    // An exception thrown here ends only the worker; other stays null, and
                    // assertSame then fails on the main thread.
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            barrier.await(5, TimeUnit.SECONDS);
            ApplicationProfile mine = ApplicationProfileStorage.load(app, false);
            worker.join(5000);
            // Both threads must get the very same instance, and a later load must return it again.
            assertSame(mine, other.get());
            assertSame(mine, ApplicationProfileStorage.load(app, false));
        }
        // After all rounds the file on disk still parses as a profile, so the concurrent loads
        // left it whole.
        assertNotNull(ApplicationProfile.fromJSON(new String(Files.readAllBytes(profileFile().toPath()), StandardCharsets.UTF_8)));
    }
}
