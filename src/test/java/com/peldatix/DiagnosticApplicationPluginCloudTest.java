package com.peldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.session.SessionManager;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.peldatix.start.AppHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud jobs as the page starts them, against the cloud stand-in: sign-in, activation,
 * uploads, and the results the page gets when the cloud answers an error or can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticApplicationPluginCloudTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    /** Boots the app and opens the page's event channel. */
    private ApplicationContext boot() throws Exception {
        host = AppHost.boot(tmp.newFolder("work"));
        host.exec("initJavascriptContext", "[]");
        host.await(200, 2000);
        return ApplicationContext.getApplicationContext();
    }

    /** The data of the next event with this code that reaches the page. */
    private JSONObject nextEvent(String code) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String message : host.await(100, 500)) {
                int json = message.indexOf('{');
                if (json >= 0 && message.contains("\"code\":\"" + code + "\"")) {
                    return JSON.parseObject(message.substring(json));
                }
            }
        }
        throw new AssertionError("no " + code + " reached the page");
    }

    private static void commonPost(AppHost host, String type, String data) throws Exception {
        JSONObject post = new JSONObject();
        post.put("type", type);
        post.put("data", data);
        host.exec("commonPost", "[" + post.toJSONString() + "]");
    }

    private File onlyUpload(String kind) {
        File[] files = new File(host.cloud().getRoot(), "uploads/" + kind).listFiles();
        assertNotNull(kind + " stored", files);
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void signInAndActivationAsTheCloudAnswers() throws Exception {
        ApplicationContext context = boot();
        SessionManager sessions = context.getSessionManager();

        // the session manager signs in when it starts; the page reads that session
        long end = System.currentTimeMillis() + 10000;
        while (sessions.getCurrentSession() == null && System.currentTimeMillis() < end) {
            host.await(50, 100);
        }
        commonPost(host, "getSessionInfo", "");
        JSONObject login = nextEvent("LOGIN_RESULT").getJSONObject("data");
        assertEquals(0, login.getIntValue("ErrorCode"));
        assertEquals(AppHost.SERIAL_NO, login.getJSONObject("Result").getString("SerialNo"));
        assertFalse(login.getJSONObject("Result").getString("SessionID").isEmpty());
        assertEquals("demo", login.getJSONObject("Result").getString("AccountName"));
        // the account holds no licence: the authorization stays expired
        assertTrue(sessions.isAuthorizationExpires());

        // activation is refused, both ways the page asks for it, and the device stays inactive
        commonPost(host, "activateAccount", "{\"SerialNo\":\"" + AppHost.SERIAL_NO + "\",\"Phone\":\"555\"}");
        assertEquals(403, nextEvent("ACCOUNT_ACTIVATE_RESULT").getJSONObject("data").getIntValue("errorCode"));
        commonPost(host, "activateInformation", "{\"isAccount\":\"1\",\"isEmail\":\"0\"}");
        assertEquals(0, nextEvent("EVENT_ACTIVATECALL_BACK").getIntValue("data"));
        assertFalse(DeviceCompat.isActivated(RuntimeEnvironment.getApplication()));
        assertEquals(AppHost.DEVICE_ID, DeviceCompat.getDeviceID(RuntimeEnvironment.getApplication()));

        // an account the cloud doesn't hold: its error, in the page's login range
        context.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().setDeviceID("NOT-HELD");
        sessions.forceLogin();
        assertEquals(20102, nextEvent("LOGIN_RESULT").getJSONObject("data").getIntValue("ErrorCode"));

        // no cloud: no connection (11)
        host.cloud().stop();
        sessions.forceLogin();
        assertEquals(20111, nextEvent("LOGIN_RESULT").getJSONObject("data").getIntValue("ErrorCode"));
    }

    @Test
    public void uploadsReachTheStoreAndAFailedOneIsReported() throws Exception {
        ApplicationContext context = boot();
        host.exec("login", "[]");
        long end = System.currentTimeMillis() + 10000;
        while (context.getSessionManager().getCurrentSession() == null && System.currentTimeMillis() < end) {
            host.await(50, 100);
        }

        // feedback: its picture goes to the file store, then the record names the stored picture
        File picture = tmp.newFile("shot.png");
        byte[] pixels = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        Files.write(picture.toPath(), pixels);
        String feedback = "{\"questionType\":\"2\",\"feedbackContent\":\"it broke\",\"contactNum\":\"555\","
                + "\"fileList\":[{\"path\":\"" + picture.getPath() + "\"}]}";
        host.exec("commitFeedBackInfo", JSON.toJSONString(new String[]{feedback}));
        assertEquals(0, nextEvent("FEED_BACK_COMMIT").getJSONObject("data").getIntValue("ErrorCode"));
        JSONObject stored = JSON.parseObject(new String(Files.readAllBytes(onlyUpload("feedback").toPath()), StandardCharsets.UTF_8));
        assertEquals("it broke", stored.getString("Content"));
        assertEquals("2", stored.getString("BackType"));
        assertEquals(AppHost.SERIAL_NO, stored.getString("SNo"));
        String pictureUrl = stored.getJSONArray("Imgs").getString(0);
        assertTrue(pictureUrl, pictureUrl.endsWith("/DiagnosisLogs/" + AppHost.SERIAL_NO + "/shot.png"));
        try (InputStream in = new URL(pictureUrl).openStream()) {
            assertArrayEquals(pixels, in.readAllBytes());
        }
        // feedback without a picture is sent as it is
        host.exec("commitFeedBackInfo", JSON.toJSONString(new String[]{
                "{\"questionType\":\"2\",\"feedbackContent\":\"no picture\",\"contactNum\":\"555\"}"}));
        assertEquals(0, nextEvent("FEED_BACK_COMMIT").getJSONObject("data").getIntValue("ErrorCode"));

        // an operation record (the plugin's saveRecord) goes to the log service
        DiagnosisLog log = new DiagnosisLog();
        log.rep_guid = "guid-1";
        log.vin = "LSVAA4182E2100001";
        log.sno = AppHost.SERIAL_NO;
        assertTrue(context.getReportDataUploader().upLoadOperatingRecord(log, 1));
        JSONObject record = JSON.parseObject(new String(Files.readAllBytes(onlyUpload("logs").toPath()), StandardCharsets.UTF_8));
        assertEquals("guid-1", record.getString("rep_guid"));
        assertEquals("LSVAA4182E2100001", record.getString("vin"));

        // no cloud: the record isn't taken, and the page hears that the picture wasn't stored
        host.cloud().stop();
        assertFalse(context.getReportDataUploader().upLoadOperatingRecord(log, 1));
        host.exec("commitFeedBackInfo", JSON.toJSONString(new String[]{feedback}));
        JSONObject pictures = JSON.parseObject(nextEvent("FEED_BACK_IMG_LIST_MIDDLE").getString("data"));
        assertFalse(pictures.getJSONArray("pictureList").getJSONObject(0).getBooleanValue("status"));
    }
}
