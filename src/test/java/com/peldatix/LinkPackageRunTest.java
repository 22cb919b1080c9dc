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
        AppHost host = AppHost.boot(work.getRoot());
        try {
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
            host.exec("initJavascriptContext", "[]");
            host.exec("installLocalPackage", "[]");
            assertNotNull(host.awaitMessage("\"code\":\"LOCAL_PACKAGE_NUM\",\"data\":2", 10000));
            assertNotNull(host.awaitMessage("MAINDEMO.zip\",\"success\":true", 30000));
            assertNotNull(host.awaitMessage("LINKDEMO.zip\",\"success\":true", 30000));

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
}
