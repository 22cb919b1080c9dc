package com.peldatix;

import static com.draronex.appcore.ManagersTestBoot.packageFolder;
import static com.draronex.appcore.ManagersTestBoot.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.peldatix.start.AppHost;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's calls through the start, as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticApplicationPluginTest {

    @Rule
    public TemporaryFolder work = new TemporaryFolder();
    private AppHost host;

    @Before
    public void boot() throws Exception {
        // The host boots in the rule's root folder, which is new for each test.
        host = AppHost.boot(work.getRoot());
    }

    @After
    public void close() {
        host.close();
    }

    /** The payload of a line of {@link AppHost#received()}. */
    private static String payload(String line) {
        // Event lines read "... OK keep <json>" and replies read "... OK <json>"; " keep " is
        // tested first because an event line also contains " OK ", and cutting there would leave
        // "keep " in front of the JSON.
        String mark = line.contains(" keep ") ? " keep " : " OK ";
        return line.substring(line.indexOf(mark) + mark.length());
    }

    @Test
    public void thePageOpensItsEventChannelThenReadsAndChangesTheProfile() throws Exception {
        host.exec("initJavascriptContext", "[]");
        // a cancel's outcome is an event too, and the channel stays open for the next ones
        host.exec("downloadCancel", "[\"DG_BMW\"]");
        // The cancel's outcome comes as an event on call #1's open channel, not as a reply to
        // downloadCancel.
        String event = host.awaitMessage("\"from\":\"downloadCancel\"", 20000);
        assertTrue(event, event.startsWith("initJavascriptContext#1 OK keep "));
        host.exec("getLocalPackages", "[]");
        event = host.awaitMessage("LOCAL_PACKAGE_LIST", 20000);
        assertNotNull(event);
        assertTrue(event, event.startsWith("initJavascriptContext#1 OK keep "));

        host.exec("getApplicationProfile", "[]");
        // This is the host's fourth call (#4), after initJavascriptContext, downloadCancel and
        // getLocalPackages.
        JSONObject profile = JSON.parseObject(payload(host.awaitMessage("getApplicationProfile#4 OK", 10000)));
        assertEquals(AppHost.DEVICE_ID, profile.getJSONObject("userProfile").getString("deviceID"));
        assertTrue(profile.getJSONObject("modelProfile").getString("cloudPadServiceUri")
                .startsWith(host.cloud().getBaseUrl()));
        // Picks a culture other than the current one, so the change can be seen: zh-CN becomes en,
        // and anything else becomes zh-CN.
        String culture = "zh-CN".equals(profile.getJSONObject("userProfile").getString("culture")) ? "en" : "zh-CN";
        profile.getJSONObject("userProfile").put("culture", culture);
        JSONArray args = new JSONArray();
        args.add(profile.toJSONString());
        host.exec("setApplicationProfile", args.toJSONString());
        // The save is acknowledged by the reply "OK 1" to call #5.
        assertNotNull(host.awaitMessage("setApplicationProfile#5 OK 1", 10000));

        host.exec("getApplicationProfile", "[]");
        profile = JSON.parseObject(payload(host.awaitMessage("getApplicationProfile#6 OK", 10000)));
        assertEquals(culture, profile.getJSONObject("userProfile").getString("culture"));
    }

    @Test
    public void aPackageCopiedToTheDeviceIsInstalledListedAndRunToItsFirstScreen() throws Exception {
        // a package archive as a user copies it into the package folder: its engine file holds the
        // screens the engine stand-in plays
        zip(new File(packageFolder(host.activity()), "TESTDEMO.zip"), "Vehicles/TESTDEMO/en.cfg", "Test car",
                "Vehicles/TESTDEMO/V1.00/libscan.so", "screen menu\ntype 1\ntitle Test car\nitem Engine\n",
                "Vehicles/TESTDEMO/V1.00/DATA.MDB", "data");
        // installLocalPackage scans the package folder; LOCAL_PACKAGE_NUM reports 1 because one
        // archive was copied there.
        host.exec("initJavascriptContext", "[]");
        host.exec("installLocalPackage", "[]");
        assertNotNull(host.awaitMessage("\"code\":\"LOCAL_PACKAGE_NUM\",\"data\":1", 10000));
        assertNotNull(host.awaitMessage("PACKAGE_INSTALL_RESULT", 20000));

        host.exec("getLocalPackages", "[]");
        // Matches only a list whose children array has at least one entry.
        String list = host.awaitMessage("LOCAL_PACKAGE_LIST\",\"data\":{\"children\":[{", 10000);
        assertNotNull(list);
        assertTrue(list, list.contains("\"text\":\"Test car\"") && list.contains("TESTDEMO"));
        // The data file from the archive must land under the installed package root.
        assertTrue(new File(DiagnosticPackageFileManager.getInstalledPackageRoot(host.activity()),
                "Vehicles/TESTDEMO/V1.00/DATA.MDB").isFile());

        host.exec("runDiagnosticPackage", "[\"TESTDEMO\"]");
        JSONObject screen = JSON.parseObject(payload(host.awaitMessage("DIAGNOSTIC_DATA", 20000)))
                .getJSONObject("data");
        assertEquals("TESTDEMO", screen.getString("appId"));
        // Code 1 carries a screen; its title comes from the script's "title Test car" line.
        assertEquals(1, screen.getIntValue("code"));
        assertEquals("Test car", JSON.parseObject(screen.getString("body")).getString("title"));
        host.exec("forceStop", "[]");
        // Code 14 ends the run that forceStop stopped.
        assertNotNull(host.awaitMessage("\"code\":14", 20000));

        // a package that isn't installed ends at once, naming the package asked for
        host.exec("runDiagnosticPackage", "[\"NOPEDEMO\"]");
        // The run of a package that is not installed ends with the same code 14, and the event is
        // found by the package's name.
        JSONObject end = JSON.parseObject(payload(host.awaitMessage("NOPEDEMO", 20000))).getJSONObject("data");
        assertEquals(14, end.getIntValue("code"));
        JSONObject body = JSON.parseObject(end.getString("body"));
        // The end's body names error 10113 and the package that was asked for.
        assertEquals(10113, body.getIntValue("errorCode"));
        assertEquals("NOPEDEMO", body.getJSONObject("data").getString("packageName"));
    }
}
