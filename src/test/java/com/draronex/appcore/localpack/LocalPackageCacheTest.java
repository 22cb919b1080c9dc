/*
 * Checks the JSON that LocalPackageCache builds as the installed packages change. Each test uses a
 * fresh ApplicationContext and starts only the cache and the package manager. A Semaphore gets one
 * permit for each cache update event. The test builds an archive in the installed-package root,
 * installs it with LocalPackageInstaller, and waits for updates until the package appears. It then
 * uninstalls the package and waits until it is gone.
 */
package com.draronex.appcore.localpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.ManagersTestBoot;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.peldatix.DiagnosticApplication;
import com.peldatix.LocalPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The package list the page gets (getLocalPackages) as ApplicationContext keeps it, after archives
 * copied into the package root are installed (installLocalPackage) and a package is uninstalled
 * (uninstallPackage).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPackageCacheTest {

    private final DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
    private ApplicationContext context;

    @Before
    public void setUp() throws Exception {
        // Run both before and after so that no installer state is carried from one test into the
        // next.
        ManagersTestBoot.dropInstaller();
        context = new ApplicationContext(app.getEnvironmentBuilder());
    }

    @After
    public void tearDown() throws Exception {
        if (context.getDiagnosticPackageManager() != null) {
            context.getDiagnosticPackageManager().dispose();
        }
        ManagersTestBoot.dropInstaller();
    }

    @Test
    public void listFollowsLocalInstallAndUninstall() throws Exception {
        LocalPackageCache cache = context.getLocalPackageCache();
        // Starts with no permits; each update event adds one, and tryAcquire waits up to 10 s for
        // the next.
        Semaphore updated = new Semaphore(0);
        cache.addEventListener(updated::release);
        cache.start();
        // what onStart does for the package manager (the whole start needs the native engine)
        Method init = ApplicationContext.class.getDeclaredMethod("initDiagnosticPackageManager");
        init.setAccessible(true);
        init.invoke(context);
        // Runs the work posted to the main looper so the first update can fire.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updated.tryAcquire(10, TimeUnit.SECONDS));
        assertFalse(cache.getCacheJson().contains("MAZDA"));

        String root = DiagnosticPackageFileManager.getInstalledPackageRoot(app);
        File zip = new File(root, "MAZDA_V3.00.zip");
        // Fails if the root directory already exists, so each run starts with an empty package
        // root.
        assertTrue(zip.getParentFile().mkdirs());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The en.cfg text becomes the listed "text", and the V3.00 folder becomes
            // "versionName". The .so entry starts with the ELF magic bytes.
            out.putNextEntry(new ZipEntry("Vehicles/Asia/MAZDA/en.cfg"));
            out.write("Mazda".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Vehicles/Asia/MAZDA/V3.00/libscan.so"));
            out.write(new byte[]{0x7f, 'E', 'L', 'F'});
        }

        LocalPackageInstaller installer = new LocalPackageInstaller();
        assertEquals(1, installer.checkout());
        installer.install(context, root);
        String json = null;
        // Several updates may arrive before MAZDA shows up, so the loop keeps taking permits. It
        // fails if 10 s pass with no update.
        while (json == null || !json.contains("MAZDA")) {
            assertTrue("MAZDA not listed", updated.tryAcquire(10, TimeUnit.SECONDS));
            json = cache.getCacheJson();
        }
        assertTrue(json.contains("\"text\":\"Mazda\""));
        assertTrue(json.contains("\"versionName\":\"V3.00\""));

        assertTrue(context.getDiagnosticPackageManager().uninstall("MAZDA"));
        // The same wait in reverse: it stops once an update's JSON no longer mentions MAZDA.
        while (json.contains("MAZDA")) {
            assertTrue("MAZDA still listed", updated.tryAcquire(10, TimeUnit.SECONDS));
            json = cache.getCacheJson();
        }
        assertNotNull(json);
    }
}
