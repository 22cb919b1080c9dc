/*
 * Checks that a link package's run opens another package at a menu. LINKDEMO carries no script of
 * its own, only a link.json naming MAINDEMO's folder and the menu path ["Engine"], so a link run
 * must land on MAINDEMO's Engine screen. The second test alternates link runs and plain runs, to
 * check that a plain run after a link run starts the package asked for at its first screen and
 * that a later link run still routes. Each run is stopped with forceStop, and the n-th code-14 end
 * is awaited before the next run, since screens and ends are counted across the whole host
 * session.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ManagersTestBoot;
import com.peldatix.start.AppHost;

import java.io.File;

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
        // The host is closed in finally, so a failed assertion does not leave it running.
        AppHost host = bootWithPackages();
        try {
            host.exec("runDiagnosticLinkPackageEX", "[\"LINKDEMO\",\"MAINDEMO\",\"0\"]");
            assertEquals("MAINDEMO Engine", screen(host, 1));
        } finally {
            host.close();
        }
    }

    @Test
    public void aPlainRunAfterALinkRunRunsThePackageAskedForFromItsFirstScreen() throws Exception {
        AppHost host = bootWithPackages();
        try {
            host.exec("runDiagnosticLinkPackageEX", "[\"LINKDEMO\",\"MAINDEMO\",\"0\"]");
            assertEquals("MAINDEMO Engine", screen(host, 1));
            host.exec("forceStop", "[]");
            // awaitNth counts matches since boot, so each stop waits for one more end than the one
            // before.
            ManagersTestBoot.awaitNth(host, "\"code\":14}", 1);

            host.exec("runDiagnosticPackage", "[\"OTHERDEMO\"]");
            assertEquals("OTHERDEMO Other car", screen(host, 2));
            host.exec("forceStop", "[]");
            ManagersTestBoot.awaitNth(host, "\"code\":14}", 2);

            host.exec("runDiagnosticPackage", "[\"MAINDEMO\"]");
            assertEquals("MAINDEMO Main car", screen(host, 3));
            host.exec("forceStop", "[]");
            ManagersTestBoot.awaitNth(host, "\"code\":14}", 3);

            host.exec("runDiagnosticLinkPackageEX", "[\"LINKDEMO\",\"MAINDEMO\",\"0\"]");
            assertEquals("MAINDEMO Engine", screen(host, 4));
        } finally {
            host.close();
        }
    }

    /** Boots the app with a main package, a link package routing to its Engine menu, and another package. */
    private AppHost bootWithPackages() throws Exception {
        AppHost host = AppHost.boot(work.getRoot());
        File folder = ManagersTestBoot.packageFolder(host.activity());
        // MAINDEMO's script has a top screen titled Main car with items Body and Engine, and a
        // second screen titled Engine.
        ManagersTestBoot.zip(new File(folder, "MAINDEMO.zip"), "Vehicles/MAINDEMO/en.cfg", "Main car",
                "Vehicles/MAINDEMO/V1.00/libscan.so", "screen top\ntype 1\ntitle Main car\nitem Body\nitem Engine\n"
                        + "on 1 engine\nscreen engine\ntype 1\ntitle Engine\nitem Read codes\n");
        ManagersTestBoot.zip(new File(folder, "LINKDEMO.zip"), "Vehicles/LINKDEMO/en.cfg", "Linked car",
                "Vehicles/LINKDEMO/V1.00/link.json", "{\"path\":\"Vehicles/MAINDEMO\",\"menu\":[\"Engine\"]}");
        ManagersTestBoot.zip(new File(folder, "OTHERDEMO.zip"), "Vehicles/OTHERDEMO/en.cfg", "Other car",
                "Vehicles/OTHERDEMO/V1.00/libscan.so", "screen top\ntype 1\ntitle Other car\nitem Engine\n");
        host.exec("initJavascriptContext", "[]");
        host.exec("installLocalPackage", "[]");
        // Data 3 means all three archives in the package folder were found.
        assertNotNull(host.awaitMessage("\"code\":\"LOCAL_PACKAGE_NUM\",\"data\":3", 10000));
        for (String id : new String[] {"MAINDEMO", "LINKDEMO", "OTHERDEMO"}) {
            // Each archive's install must report success, with up to 30 seconds for each.
            assertNotNull(host.awaitMessage(id + ".zip\",\"success\":true", 30000));
        }
        return host;
    }

    /** The package and title of screen n of the session. */
    private static String screen(AppHost host, int n) throws Exception {
        // n counts screen events ("code":1) since boot, so screen(host, 3) is the third screen
        // shown in the session, not the third of the current run.
        String line = ManagersTestBoot.awaitNth(host, "\"code\":1}", n);
        JSONObject screen = JSON.parseObject(line.substring(line.indexOf('{'))).getJSONObject("data");
        // Returns the appId and the title joined by a space, for example "MAINDEMO Engine".
        return screen.getString("appId") + " " + JSON.parseObject(screen.getString("body")).getString("title");
    }
}
