/*
 * Runs VINDatabaseManager together with a started ApplicationContext and CloudStandIn. The test
 * installs the embedded VIN database through VINDatabaseInstaller and resolves a known VIN to
 * vehicle keys. Those keys go to the vehicle database searcher. The test then checks that an
 * unknown VIN is stored locally until sign-in and uploaded afterwards with its VIN, database
 * version and serial number. ManagersTestBoot.await polls each asynchronous step until its
 * condition holds.
 */
package com.draronex.appcore.localvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.ManagersTestBoot;
import com.draronex.appcore.database.UnknownVinDatabase;
import com.draronex.appcore.vsearch.VehicleModel;
import com.peldatix.DiagnosticApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class VINDatabaseManagerTest {
    private CloudStandIn cloud;
    private ApplicationContext context;

    @After
    public void tearDown() {
        if (context != null) {
            context.stop();
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    @Test
    public void knownVinGivesItsVehiclesAndUnknownVinIsRecordedThenUploaded() throws Exception {
        DiagnosticApplication app = ManagersTestBoot.app();
        cloud = ManagersTestBoot.startCloud(app);
        context = ManagersTestBoot.startContext(app);
        VINDatabaseManager vins = context.getVinDatabaseManager();

        // installEmbededVinDatabase
        String zip = vins.installDatabaseIfNecessary(app);
        // -1 means the installed callback has not fired yet. The result then reported is expected
        // to be 0.
        final AtomicInteger installed = new AtomicInteger(-1);
        VINDatabaseInstaller installer = vins.getInstaller();
        installer.setListener(new VINDatabaseInstaller.IVINDatabaseInstallerListener() {
            @Override
            public void onVINDatabaseInstalled(String nodeCode, String path, Exception e, int result) {
                installed.set(result);
            }

            @Override
            public void onVINDatabaseUninstalled(String name, Exception error, int code) {
            }
        });
        // The installer is started before install() is called.
        installer.start();
        assertTrue(installer.install(zip, VINDatabaseManager.EMBEDED_VERSION));
        ManagersTestBoot.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return installed.get() >= 0;
            }
        });
        assertEquals(0, installed.get());
        assertEquals("", vins.installDatabaseIfNecessary(app));
        // enterMainApplication
        context.getVehicleDatabaseManager().copyAssetDatabaseFileToReadableDirectory();

        // findVehicleByVin
        VINDatabase db = vins.getNewestDatabase();
        assertEquals(VINDatabaseManager.EMBEDED_VERSION, db.getVersion());
        // Returns a comma-separated list of vehicle keys, which is split below for
        // queryCodeNosByVehicles. For this VIN the list holds only "BMW".
        String keys = db.getSeacher().findVehicle("wba3a5c51cf256985");
        assertEquals("BMW", keys);
        List<VehicleModel> models = context.getVehicleDatabaseManager().getSearcher().queryCodeNosByVehicles(keys.split(","));
        assertEquals(1, models.size());
        assertEquals("DG_BMW", models.get(0).codeNo);
        assertEquals("Europe", models.get(0).categoryName);
        assertEquals("BMW", models.get(0).getVehicleName("en-US"));
        assertEquals("宝马", models.get(0).getVehicleName("zh-CN"));

        // An unknown VIN is kept while it can't be sent, and sent after the next sign-in.
        final String unknown = "ZZZ00000000000001";
        assertNull(db.getSeacher().findVehicle(unknown));
        // Recorded through a separate UnknownVinDatabase instance. It is expected to hold exactly
        // one row, because no one has signed in yet.
        context.getReportDataUploader().registerUnknownVin(unknown);
        final UnknownVinDatabase unknownVins = new UnknownVinDatabase(app);
        ManagersTestBoot.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unknownVins.getCount(null) == 1;
            }
        });
        // Signing in lets the uploader send the VIN. The wait ends when the local row is gone and
        // exactly one file sits under uploads/unknownvin.
        ManagersTestBoot.login(context, cloud);
        final File uploads = new File(cloud.getRoot(), "uploads/unknownvin");
        ManagersTestBoot.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unknownVins.getCount(null) == 0 && uploads.list() != null && uploads.list().length == 1;
            }
        });
        // The uploaded file is JSON whose "vin", "ver" and "sno" fields carry the VIN, the
        // embedded database version and the boot serial number.
        JSONObject sent = JSON.parseObject(new String(Files.readAllBytes(uploads.listFiles()[0].toPath()), "UTF-8"));
        assertEquals(unknown, sent.getString("vin"));
        assertEquals(VINDatabaseManager.EMBEDED_VERSION, sent.getString("ver"));
        assertEquals(ManagersTestBoot.SERIAL_NO, sent.getString("sno"));
    }
}
