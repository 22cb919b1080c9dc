package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.peldatix.start.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A link package's run through the start: the main package opens at the link's menu. */
@RunWith(RobolectricTestRunner.class)
public class LinkPackageRunTest {

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Test
    public void aLinkRunLandsOnTheMenuItsLinkNames() throws Exception {
        AppHost host = bootWithPackages();
        try {
            host.exec("runDiagnosticLinkPackageEX", "[\"LINKDEMO\",\"MAINDEMO\",\"0\"]");
            String line = host.awaitMessage("DIAGNOSTIC_DATA", 20000);
            assertNotNull(line);
            JSONObject screen = JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("data");
            assertEquals(1, screen.getIntValue("code"));
            assertEquals("Engine", JSON.parseObject(screen.getString("body")).getString("title"));
        } finally {
            host.close();
        }
    }

    @Test
    public void aPlainRunAfterALinkRunRunsThePackageAskedForFromItsFirstScreen() throws Exception {
        AppHost host = bootWithPackages();
        try {
            host.exec("runDiagnosticLinkPackageEX", "[\"LINKDEMO\",\"MAINDEMO\",\"0\"]");
            assertEquals("MAINDEMO Engine", nextScreen(host, 0));
            host.exec("forceStop", "[]");
            awaitCount(host, "\"code\":14}", 1);

            host.exec("runDiagnosticPackage", "[\"OTHERDEMO\"]");
            assertEquals("OTHERDEMO Other car", nextScreen(host, 1));
            host.exec("forceStop", "[]");
            awaitCount(host, "\"code\":14}", 2);

            host.exec("runDiagnosticPackage", "[\"MAINDEMO\"]");
            assertEquals("MAINDEMO Main car", nextScreen(host, 2));
            host.exec("forceStop", "[]");
            awaitCount(host, "\"code\":14}", 3);

            host.exec("runDiagnosticLinkPackageEX", "[\"LINKDEMO\",\"MAINDEMO\",\"0\"]");
            assertEquals("MAINDEMO Engine", nextScreen(host, 3));
        } finally {
            host.close();
        }
    }

    /** Boots the app with a main package, a link package routing to its Engine menu, and another package. */
    private AppHost bootWithPackages() throws Exception {
        AppHost host = AppHost.boot(work.getRoot());
        File folder = new File(DiagnosticPackageFileManager.getInstalledPackageExternalRoot(host.activity())
                .replace("/Vehicles", ""));
        folder.mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder, "MAINDEMO.zip")))) {
            out.putNextEntry(new ZipEntry("Vehicles/MAINDEMO/en.cfg"));
            out.write("Main car".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Vehicles/MAINDEMO/V1.00/libscan.so"));
            out.write(("screen top\ntype 1\ntitle Main car\nitem Body\nitem Engine\non 1 engine\n"
                    + "screen engine\ntype 1\ntitle Engine\nitem Read codes\n").getBytes(StandardCharsets.UTF_8));
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder, "LINKDEMO.zip")))) {
            out.putNextEntry(new ZipEntry("Vehicles/LINKDEMO/en.cfg"));
            out.write("Linked car".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Vehicles/LINKDEMO/V1.00/link.json"));
            out.write("{\"path\":\"Vehicles/MAINDEMO\",\"menu\":[\"Engine\"]}".getBytes(StandardCharsets.UTF_8));
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder, "OTHERDEMO.zip")))) {
            out.putNextEntry(new ZipEntry("Vehicles/OTHERDEMO/en.cfg"));
            out.write("Other car".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Vehicles/OTHERDEMO/V1.00/libscan.so"));
            out.write("screen top\ntype 1\ntitle Other car\nitem Engine\n".getBytes(StandardCharsets.UTF_8));
        }
        host.exec("initJavascriptContext", "[]");
        host.exec("installLocalPackage", "[]");
        assertNotNull(host.awaitMessage("\"code\":\"LOCAL_PACKAGE_NUM\",\"data\":3", 10000));
        for (String id : new String[] {"MAINDEMO", "LINKDEMO", "OTHERDEMO"}) {
            assertNotNull(host.awaitMessage(id + ".zip\",\"success\":true", 30000));
        }
        return host;
    }

    /** Waits for screen number seen + 1 of the session; gives its package and title. */
    private static String nextScreen(AppHost host, int seen) throws Exception {
        String line = awaitCount(host, "\"code\":1}", seen + 1);
        JSONObject screen = JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("data");
        return screen.getString("appId") + " " + JSON.parseObject(screen.getString("body")).getString("title");
    }

    /** Waits until count messages containing text reached the page; returns the last of them. */
    private static String awaitCount(AppHost host, String text, int count) throws Exception {
        for (int i = 0; i < 400; i++) {
            int found = 0;
            for (String line : host.received()) {
                if (line.contains(text) && ++found == count) {
                    return line;
                }
            }
            host.awaitMessage("\u0000", 50);
        }
        throw new AssertionError("no message " + count + " with " + text);
    }
}
