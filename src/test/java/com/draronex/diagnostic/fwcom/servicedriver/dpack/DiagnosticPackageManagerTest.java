/*
 * Drives a DiagnosticPackageManager whose callbacks come from a dynamic proxy that puts each
 * call's method name and arguments on a blocking queue. next waits for the next call with a given
 * name and discards the others, and tree asks again when a tree request gets no answer. Packages
 * are zips built on the fly: a name file per culture, plus a version folder holding a library and
 * any extra files. One test installs, reads info and the menu tree, switches culture, upgrades and
 * uninstalls. The other checks the failure result of an install for a missing linked package, a
 * truncated zip and a licence that cannot be generated.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.draronex.appcore.ManagersTestBoot;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.DeviceCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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
 * Package install, update, listing and uninstall as ApplicationContext does them: through a
 * DiagnosticPackageManager, the package service and installer it runs, on zips the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticPackageManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each element is {method name, argument array}, where the array is null for callbacks without
     * arguments.
     */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
    private DiagnosticPackageManager manager;
    private String root;

    @Before
    public void setUp() throws Exception {
        ManagersTestBoot.dropInstaller();
        root = DiagnosticPackageFileManager.getInstalledPackageRoot(app);
        assertTrue(new File(root).mkdirs());

        // The handler returns null for every call, which only suits callback methods that return
        // void or an object.
        IDiagnosticPackageManagerCallbacks callbacks = (IDiagnosticPackageManagerCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IDiagnosticPackageManagerCallbacks.class},
                (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args});
                    return null;
                });
        manager = new DiagnosticPackageManager(app, callbacks);
        manager.setCulture("en");
        // Runs whatever is queued on the main looper before waiting for onPMReady.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onPMReady", next("onPMReady")[0]);
    }

    @After
    public void tearDown() throws Exception {
        manager.dispose();
        ManagersTestBoot.dropInstaller();
    }

    /** Arguments of the next callback of that name. */
    private Object[] next(String name) throws InterruptedException {
        while (true) {
            Object[] call = calls.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + name, call);
            if (name.equals(call[0])) {
                // A proxy receives null arguments for a method without parameters, so the name is
                // then returned as the only element.
                return call[1] == null ? new Object[]{name} : (Object[]) call[1];
            }
        }
    }

    private DiagnosticPackageInfo packageInfo(String id) throws InterruptedException {
        assertTrue(manager.getPackageInfo(id, "test"));
        // The info arrives as the first argument of onPMGetPackageInfo, and is null for an id that
        // is not installed.
        return (DiagnosticPackageInfo) next("onPMGetPackageInfo")[0];
    }

    /** The service drops a tree request while it still builds the last one: asked again then. */
    private DiagnosticPackageMenuNode tree() throws InterruptedException {
        // Makes up to 20 requests, each followed by reading the queue until it stays empty for 500
        // ms; other callbacks read in the meantime are discarded.
        for (int tries = 0; tries < 20; tries++) {
            assertTrue(manager.getPackageTree("test"));
            Object[] call;
            while ((call = calls.poll(500, TimeUnit.MILLISECONDS)) != null) {
                if ("onPMGetPackageTree".equals(call[0])) {
                    return (DiagnosticPackageMenuNode) ((Object[]) call[1])[0];
                }
            }
        }
        throw new AssertionError("no onPMGetPackageTree");
    }

    private static DiagnosticPackageMenuNode item(DiagnosticPackageMenuNode node, String id) {
        // Nodes of type 1 carry package info and are matched on their application id; other nodes
        // are searched through their children, depth first.
        if (node.getType() == 1) {
            return node.getPackageInfo() != null && id.equals(node.getPackageInfo().getApplicationId()) ? node : null;
        }
        for (DiagnosticPackageMenuNode child : node.getChildren()) {
            DiagnosticPackageMenuNode found = item(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static DiagnosticPackageMenuNode child(DiagnosticPackageMenuNode node, String text) {
        for (DiagnosticPackageMenuNode child : node.getChildren()) {
            if (text.equals(child.getText())) {
                return child;
            }
        }
        // Fails with the parent node's path, to show where the walk stopped.
        throw new AssertionError("no " + text + " in " + node.getPath());
    }

    /** A package zip: Vehicles/Europe/<id>/ with an English and a Chinese name and V<version>/. */
    private File packageZip(String id, String version, String en, String zh, String... versionFiles) throws Exception {
        // Named id_version.zip in the cache folder, for example AUDI_1.00.zip.
        File zip = new File(app.getCacheDir(), id + "_" + version + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            String dir = "Vehicles/Europe/" + id + "/";
            entry(out, dir + "en.cfg", en.getBytes(StandardCharsets.UTF_8));
            // The Chinese name is stored in GBK, the charset MiscUtils.cultureToCharsetName gives
            // for zh-CN, while en.cfg is UTF-8.
            entry(out, dir + "zh-CN.cfg", zh.getBytes(Charset.forName("GBK")));
            // The library begins with the ELF magic bytes 0x7f 'E' 'L' 'F'.
            entry(out, dir + "V" + version + "/libscan.so", new byte[]{0x7f, 'E', 'L', 'F'});
            // Extra files come as name-and-content pairs, for example link.txt followed by its
            // text.
            for (int i = 0; i < versionFiles.length; i += 2) {
                entry(out, dir + "V" + version + "/" + versionFiles[i], versionFiles[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    private static void entry(ZipOutputStream out, String name, byte[] data) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    @Test
    public void installedPackageIsListedUpdatedAndUninstalled() throws Exception {
        File v1 = packageZip("AUDI", "1.00", "Audi", "奥迪");
        assertTrue(manager.install(v1.getPath(), root, false, null));
        // Completion reports the zip path, success, a code of 0 and an empty message.
        assertArrayEquals(new Object[]{v1.getPath(), true, 0, ""}, next("onPMInstallCompleted"));

        DiagnosticPackageInfo audi = packageInfo("AUDI");
        File home = new File(root, "Vehicles/Europe/AUDI");
        assertEquals("V1.00", audi.getVersionName());
        assertEquals("Audi", audi.getText());
        // The install path is the package folder under root, and the entry assembly is the library
        // inside the version folder.
        assertEquals(home.getPath(), audi.getInstallPath());
        assertEquals(new File(home, "V1.00/libscan.so").getPath(), audi.getEntryAssembly());

        // in the menu tree: a folder per segment of the package's parent path, the package in it
        DiagnosticPackageMenuNode folder = tree();
        // substring(1) drops the leading slash, so the walk passes a folder for every segment of
        // the absolute parent path, from the filesystem root down to Europe.
        for (String name : home.getParent().substring(1).split("/")) {
            folder = child(folder, name);
        }
        assertEquals("Europe", folder.getText());
        DiagnosticPackageMenuNode item = child(folder, "Audi");
        assertEquals(1, item.getType());
        assertEquals(home.getPath(), item.getPath());
        assertEquals("V1.00", item.getPackageInfo().getVersionName());

        // the texts follow the culture
        assertTrue(manager.setCulture("zh-CN"));
        // Under zh-CN the item text comes from zh-CN.cfg.
        assertEquals("奥迪", item(tree(), "AUDI").getText());
        assertTrue(manager.setCulture("en"));

        // a newer version replaces the older one
        File v2 = packageZip("AUDI", "1.10", "Audi A", "奥迪 A");
        assertTrue(manager.install(v2.getPath(), root, false, null));
        assertEquals(true, next("onPMInstallCompleted")[1]);
        audi = packageInfo("AUDI");
        assertEquals("V1.10", audi.getVersionName());
        // The V1.00 folder is removed rather than kept beside V1.10.
        assertFalse(new File(home, "V1.00").exists());
        assertEquals("Audi A", audi.getText());
        assertEquals("Audi A", item(tree(), "AUDI").getText());

        assertTrue(manager.uninstall("AUDI"));
        // Uninstall reports the id, success, 0 and a null message, whereas install gave an empty
        // string.
        assertArrayEquals(new Object[]{"AUDI", true, 0, null}, next("onPMUninstallCompleted"));
        assertFalse(home.exists());
        assertNull(packageInfo("AUDI"));
        assertNull(item(tree(), "AUDI"));
    }

    @Test
    public void failedInstallsReportTheInstallersError() throws Exception {
        // a package linked to one that is not installed
        File benz = packageZip("BENZ", "2.00", "Benz", "奔驰", "link.txt", "/Vehicles/Europe/AMG");
        // The link.txt in BENZ names the path of a package that was never installed.
        assertTrue(manager.install(benz.getPath(), root, false, null));
        Object[] result = next("onPMInstallCompleted");
        assertEquals(false, result[1]);
        assertEquals(1, result[2]);
        // The message lists the missing package ids as a JSON array.
        assertEquals("[\"AMG\"]", result[3]);
        assertNull(packageInfo("BENZ"));

        // a zip that breaks off in the middle of its data
        File broken = new File(app.getCacheDir(), "OPEL_V1.00.zip");
        byte[] data = new byte[64 * 1024];
        // Seeded random bytes barely compress, so halving the file cuts inside DATA.MDB's data;
        // the fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
            entry(out, "Vehicles/Europe/OPEL/en.cfg", "Opel".getBytes(StandardCharsets.UTF_8));
            entry(out, "Vehicles/Europe/OPEL/V1.00/DATA.MDB", data);
        }
        byte[] bytes = Files.readAllBytes(broken.toPath());
        Files.write(broken.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        assertTrue(manager.install(broken.getPath(), root, false, null));
        result = next("onPMInstallCompleted");
        assertEquals(broken.getPath(), result[0]);
        assertEquals(false, result[1]);
        // Both the truncated archive and, below, the failed licence give code 2, while the missing
        // link gave 1.
        assertEquals(2, result[2]);

        // on a device that needs licences, the package gets none: it is not installed
        shadowOf(app).setSystemService("draronex_service", new Object());
        // Sync time and serial number are set, but without the activation flag and client id the
        // device counts as not activated.
        Settings.System.putLong(app.getContentResolver(), "draronex_lastsynctime", System.currentTimeMillis());
        DeviceCompat.setSerialNo(app, "TEST0001");
        assertFalse(DeviceCompat.isActivated(app));
        File seat = packageZip("SEAT", "1.00", "Seat", "西雅特");
        assertTrue(manager.install(seat.getPath(), root, false, null));
        result = next("onPMInstallCompleted");
        assertEquals(false, result[1]);
        assertEquals(2, result[2]);
        // The installer's own message is passed through as the result text.
        assertEquals("generate license file failed.", result[3]);
        assertNull(packageInfo("SEAT"));
        // No licence file is left in the version folder after the failure.
        assertFalse(new File(root, "Vehicles/Europe/SEAT/V1.00/license.dat").exists());
    }
}
