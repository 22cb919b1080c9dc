package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ManagersTestBoot;
import com.draronex.xsettings.ui.MainSettingActivity;
import com.peldatix.start.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Installs, the app's own update and the settings as the page starts them, through the start. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticApplicationPluginSetupTest {

    /**
     * Gives each test its own folder, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder work = new TemporaryFolder();
    private AppHost host;

    @Before
    public void boot() throws Exception {
        host = AppHost.boot(work.newFolder("host"));
        host.exec("initJavascriptContext", "[]");
    }

    @After
    public void close() {
        host.close();
    }

    /** The data of the event that reaches the page with this text. */
    private JSONObject event(String text) throws Exception {
        // The assertion fails with the searched text as its message when no matching line arrives
        // within the 20 seconds.
        String line = host.awaitMessage(text, 20000);
        assertNotNull(text, line);
        // Event lines carry a prefix up to " keep ", which is six characters long; the JSON after
        // it holds the event under "data".
        return JSON.parseObject(line.substring(line.indexOf(" keep ") + 6)).getJSONObject("data");
    }

    /**
     * Builds CODE.zip holding en.cfg with the display name "CODE car" and a libscan.so with a
     * one-screen script, each entry path followed by its content as these calls pass them.
     */
    private File archive(String code) throws Exception {
        return ManagersTestBoot.zip(new File(work.getRoot(), code + ".zip"), "Vehicles/" + code + "/en.cfg", code + " car",
                "Vehicles/" + code + "/V1.00/libscan.so", "screen menu\ntype 1\ntitle Car\n");
    }

    @Test
    public void installPackagesInstallsEachArchiveAndReportsABrokenOne() throws Exception {
        // A file with a .zip name but plain text inside, so its install must be reported as
        // failed.
        File broken = work.newFile("BROKEN.zip");
        Files.write(broken.toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
        JSONArray args = new JSONArray();
        args.add(archive("ONEDEMO").getPath());
        args.add(archive("TWODEMO").getPath());
        args.add(broken.getPath());
        host.exec("installPackages", args.toJSONString());
        // One result event is expected per path, found by its path; success must be true for all
        // but the broken archive, and the path is the assertion message.
        for (String path : args.toJavaList(String.class)) {
            JSONObject result = event("\"path\":\"" + path + "\"");
            assertEquals(path, !path.equals(broken.getPath()), result.getBooleanValue("success"));
        }
        host.await(2000, 20000); // the list reloads after each install
        host.exec("getLocalPackages", "[]");
        String list = null;
        // The last LOCAL_PACKAGE_LIST line seen is kept, since each reload can send one.
        for (String line : host.await(1000, 10000)) {
            list = line.contains("LOCAL_PACKAGE_LIST") ? line : list;
        }
        assertTrue(list, list != null && list.contains("ONEDEMO") && list.contains("TWODEMO"));
    }

    @Test
    public void installMasterAppTellsThePageOfAServedAppAndOfAMissingOne() throws Exception {
        File apk = new File(host.cloud().getRoot(), "apps/app.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        String base = host.cloud().getBaseUrl() + "files/apps/";
        host.exec("installMasterApp", "[\"" + base + "app.apk\", true]");
        JSONObject state = event("NEW_APP_PREPARED");
        assertEquals("DOWNLOADED", state.getString("state"));
        assertTrue(state.getBooleanValue("success"));
        // totalSize 3 is the number of bytes written above.
        assertEquals(3, state.getLongValue("totalSize"));

        // none.apk is not served, so the download ends with the HTTP 404 in errorCode, and the
        // event is found by its URL.
        host.exec("installMasterApp", "[\"" + base + "none.apk\", true]");
        state = event(base + "none.apk");
        assertFalse(state.getBooleanValue("success"));
        assertEquals(404, state.getIntValue("errorCode"));
    }

    @Test
    public void requestStoragePermissionOpensAllFilesAccess() throws Exception {
        host.exec("requestStoragePermission", "[]");
        // Asking for the permission starts the system all-files-access screen, which the host
        // reports as a STARTED line.
        assertNotNull(host.awaitMessage("STARTED android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", 10000));
    }

    @Test
    public void theSettingsScreenSelectsTheCurrentLanguage() throws Exception {
        host.exec("getApplicationProfile", "[]");
        // Replies are numbered by call order on the host: initJavascriptContext was #1, so this
        // call is #2 and the next is #3.
        String line = host.awaitMessage("getApplicationProfile#2 OK", 10000);
        // " OK " is four characters; the profile JSON follows it.
        JSONObject profile = JSON.parseObject(line.substring(line.indexOf(" OK ") + 4));
        profile.getJSONObject("userProfile").put("culture", "fr-FR");
        JSONArray args = new JSONArray();
        args.add(profile.toJSONString());
        host.exec("setApplicationProfile", args.toJSONString());
        assertNotNull(host.awaitMessage("setApplicationProfile#3 OK 1", 10000));

        host.exec("startXSettings", "[]");
        // The host's message naming MainSettingActivity.png is awaited before any activity is
        // looked up.
        assertNotNull(host.awaitMessage("MainSettingActivity.png", 20000));
        Activity screen = null;
        // Takes the last resumed MainSettingActivity; screen stays null if none is resumed.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof MainSettingActivity) {
                screen = activity;
            }
        }
        // Language buttons are found by tag; "fr" must be checked, since the culture was set to
        // fr-FR above.
        RadioButton french = screen.getWindow().getDecorView().findViewWithTag("fr");
        assertTrue(french.isChecked());
    }
}
