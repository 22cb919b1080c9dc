/*
 * Starts a CloudStandIn server in a temporary folder and writes a profile file whose modelProfile
 * entry holds the server's URIs. It then reloads the profile so that ModelProfile yields the VIN
 * database service address on that server. With two versions held there, it checks that the
 * service reports the newer one and that its URL downloads the right bytes. It also checks that a
 * query with nothing held returns an error code, and that a stopped server yields null. The server
 * is stopped again in tearDown, which covers tests that fail before reaching the stop.
 */
package com.draronex.dcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.VinDatabaseVersionResult;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.settings.ApplicationProfileStorage;
import com.draronex.settings.ModelProfile;
import com.peldatix.DiagnosticApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;

/**
 * The database upgraders' service, at the address the profile gives (a static of ModelProfile,
 * kept in the profile file under the key the stand-in names).
 */
@RunWith(RobolectricTestRunner.class)
public class VinDatabaseUpgradeServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudStandIn cloud;

    @After
    public void tearDown() {
        // cloud stays null when the test fails before the server starts.
        if (cloud != null) {
            cloud.stop();
        }
    }

    @Test
    public void newestDatabasesComeFromTheProfilesServer() throws Exception {
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start(tmp.newFolder("cloud"));
        // The profile is loaded once before the file exists and again with true after it is
        // written, so ModelProfile picks up the written URIs.
        ApplicationProfileStorage.load(app, false);
        File profile = new File(ProfileFileManager.getProfileFile(app));
        profile.getParentFile().mkdirs();
        // The whole profile file is one object whose modelProfile value is the server's URI map as
        // JSON.
        Files.write(profile.toPath(), ("{\"modelProfile\":" + JSON.toJSONString(cloud.getProfileUris()) + "}")
                .getBytes(StandardCharsets.UTF_8));
        ApplicationProfileStorage.load(app, true);
        String serviceUri = ModelProfile.getVinDatabaseUri();
        // On failure, the assertion message shows the address that was actually given.
        assertTrue(serviceUri, serviceUri.startsWith(cloud.getBaseUrl()));

        // the VIN database the server holds: its newest version, and the file at its address
        byte[] database = "vin database 2.10".getBytes(StandardCharsets.UTF_8);
        // The server keeps each version as vindb/<version>/vin.db; the answer below is 2.10 and
        // not 2.9, so the newest is not picked by plain string order, in which "2.9" sorts after
        // "2.10".
        File held = new File(cloud.getRoot(), "vindb/2.10/vin.db");
        held.getParentFile().mkdirs();
        Files.write(held.toPath(), database);
        new File(cloud.getRoot(), "vindb/2.9").mkdirs();
        // The older version holds a single byte, so fetching the wrong version's file would fail
        // the byte comparison.
        Files.write(new File(cloud.getRoot(), "vindb/2.9/vin.db").toPath(), new byte[]{1});
        VinDatabaseUpgradeService service = new VinDatabaseUpgradeService(serviceUri);
        StateResult<VinDatabaseVersionResult> vin = service.checkNewVersion();
        assertEquals(0, vin.code);
        assertEquals("2.10", vin.data.ver);
        File local = new File(tmp.getRoot(), "vin.db");
        // The file is fetched from the URL in the answer, not from one built here, so the address
        // the service returns is tested too.
        HttpHelper.downloadFile(vin.data.url, local.getPath(), null);
        assertArrayEquals(database, Files.readAllBytes(local.toPath()));

        // no vehicle database held: an error code, no data
        StateResult<VinDatabaseVersionResult> vehicle = service.checkVehicleDBVersion();
        // Nothing sits under a vehicle database path, so the answer is a StateResult with a
        // nonzero code rather than null.
        assertTrue(vehicle.code != 0);
        assertNull(vehicle.data);

        // no server: no answer
        cloud.stop();
        // With the server gone, checkNewVersion returns null instead of a StateResult.
        assertNull(service.checkNewVersion());
    }
}
