package com.draronex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.dpack.PackageCacheFactory;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.peldatix.DiagnosticApplication;

import java.io.File;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticPackageUpdaterManagerTest {
    private CloudStandIn cloud;
    private ApplicationContext context;

    /**
     * Both fields are assigned inside the test, so the null checks let teardown run even when the
     * test fails before they exist.
     */
    @After
    public void tearDown() {
        if (context != null) {
            context.stop();
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    /**
     * Returns path and content pairs. For ("DG_UP", "V1.00") this gives en.cfg holding the name,
     * then Vehicles/DG_UP/V1.00/libscan.so with "scan DG_UP V1.00", then DATA.MDB.
     */
    private static String[] packageFiles(String code, String version, String name) {
        return new String[]{"Vehicles/" + code + "/en.cfg", name,
                "Vehicles/" + code + "/" + version + "/libscan.so", "scan " + code + " " + version,
                "Vehicles/" + code + "/" + version + "/DATA.MDB", "data"};
    }

    private void serverHolds(String code, String version, String fileName) throws Exception {
        ManagersTestBoot.zip(new File(cloud.getRoot(), "packages/EN/" + code + "/" + version + "/" + fileName),
                packageFiles(code, version, code + " car"));
    }

    private static void installed(File root, String code, String version) throws Exception {
        String[] files = packageFiles(code, version, code + " car");
        // Even indices are paths and odd indices their contents. The files are written in place
        // with no install step.
        for (int i = 0; i < files.length; i += 2) {
            ManagersTestBoot.write(new File(root, files[i]), files[i + 1]);
        }
    }

    @Test
    public void checkListsNewerPackagesAndDownloadAndInstallInstallsOne() throws Exception {
        DiagnosticApplication app = ManagersTestBoot.app();
        cloud = ManagersTestBoot.startCloud(app);
        // A ".ZIP" download is saved as ".zip"; the install finds it under that name.
        serverHolds("DG_NEW", "V2.00", "DG_NEW.ZIP");
        // Same version as the installed copy, so it must not be listed.
        serverHolds("DG_SAME", "V1.00", "DG_SAME.zip");
        // V1.50 against the installed V1.00, so it must be listed as an update.
        serverHolds("DG_UP", "V1.50", "DG_UP.zip");
        File packageRoot = new File(DiagnosticPackageFileManager.getInstalledPackageRoot(app));
        installed(packageRoot, "DG_SAME", "V1.00");
        installed(packageRoot, "DG_UP", "V1.00");

        context = new ApplicationContext(app.getEnvironmentBuilder());
        final DiagnosticPackageUpdaterManager manager = context.getDiagnosticPackageUpdaterManager();
        // An AtomicReference carries the list from the callback to the polling check, which may
        // run on another thread.
        final AtomicReference<List<DiagnosticPackageUpdaterManager.RemotePackageState>> prepared = new AtomicReference<>();
        // Only the prepared-list callback matters here; the per-state and batch callbacks are left
        // empty.
        manager.addStateListener(new DiagnosticPackageUpdaterManager.IDiagnosticPackageUpdaterManagerCallback() {
            @Override
            public void updaterStateChange(DiagnosticPackageUpdaterManager.RemotePackageState state) {
            }

            @Override
            public void updaterBatchStateChange(List<DiagnosticPackageUpdaterManager.RemotePackageState> states) {
            }

            @Override
            public void updaterStateListPrepared(List<DiagnosticPackageUpdaterManager.RemotePackageState> states) {
                prepared.set(states);
            }
        });

        // A sign-in starts the update check (checkDiagnosticPackage logs in when there is no session).
        ManagersTestBoot.start(context);
        ManagersTestBoot.login(context, cloud);
        ManagersTestBoot.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prepared.get() != null;
            }
        });
        // A TreeSet sorts the entries, so the assertion holds whatever order the list comes in:
        // "DG_NEW V2.00" sorts before "DG_UP V1.50".
        TreeSet<String> listed = new TreeSet<>();
        for (DiagnosticPackageUpdaterManager.RemotePackageState state : prepared.get()) {
            listed.add(state.getRemotePackage().CodeNo + " " + state.getRemotePackage().Version);
        }
        // DG_SAME is installed in the version the server holds
        assertEquals("[DG_NEW V2.00, DG_UP V1.50]", listed.toString());

        manager.downloadAndInstall("DG_NEW");
        // The state object is fetched once, and the await below keeps re-reading its state until
        // it reaches PROCESSED.
        final DiagnosticPackageUpdaterManager.RemotePackageState state = manager.getAllRemotePackageStates().get("DG_NEW");
        ManagersTestBoot.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state.getState() == DiagnosticPackageUpdaterManager.RemotePackageState.PROCESSED;
            }
        });
        assertEquals(0, state.getErrorCode());
        // Reads the installed package back through an en-US file package cache to confirm that
        // V2.00 is the recorded version.
        IPackageCache cache = PackageCacheFactory.buildFilePackageCacheEx("en-US", app);
        DiagnosticPackageInfo info = cache.filterByCulture("en-US", "DG_NEW");
        assertEquals("V2.00", info.getVersionName());
        // Both package files must have been extracted under the new version folder.
        assertTrue(new File(packageRoot, "Vehicles/DG_NEW/V2.00/libscan.so").isFile());
        assertTrue(new File(packageRoot, "Vehicles/DG_NEW/V2.00/DATA.MDB").isFile());
    }
}
