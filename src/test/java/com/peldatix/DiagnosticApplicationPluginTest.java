package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.start.AppHost;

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
        host = AppHost.boot(work.getRoot());
    }

    @After
    public void close() {
        host.close();
    }

    /** The payload of a line of {@link AppHost#received()}. */
    private static String payload(String line) {
        String mark = line.contains(" keep ") ? " keep " : " OK ";
        return line.substring(line.indexOf(mark) + mark.length());
    }

    @Test
    public void thePageOpensItsEventChannelThenReadsAndChangesTheProfile() throws Exception {
        host.exec("initJavascriptContext", "[]");
        host.exec("getLocalPackages", "[]");
        String event = host.awaitMessage("LOCAL_PACKAGE_LIST", 20000);
        assertNotNull(event);
        assertTrue(event, event.startsWith("initJavascriptContext#1 OK keep "));

        host.exec("getApplicationProfile", "[]");
        JSONObject profile = JSON.parseObject(payload(host.awaitMessage("getApplicationProfile#3 OK", 10000)));
        assertEquals(AppHost.DEVICE_ID, profile.getJSONObject("userProfile").getString("deviceID"));
        assertTrue(profile.getJSONObject("modelProfile").getString("cloudPadServiceUri")
                .startsWith(host.cloud().getBaseUrl()));
        String culture = "zh-CN".equals(profile.getJSONObject("userProfile").getString("culture")) ? "en" : "zh-CN";
        profile.getJSONObject("userProfile").put("culture", culture);
        JSONArray args = new JSONArray();
        args.add(profile.toJSONString());
        host.exec("setApplicationProfile", args.toJSONString());
        assertNotNull(host.awaitMessage("setApplicationProfile#4 OK 1", 10000));

        host.exec("getApplicationProfile", "[]");
        profile = JSON.parseObject(payload(host.awaitMessage("getApplicationProfile#5 OK", 10000)));
        assertEquals(culture, profile.getJSONObject("userProfile").getString("culture"));
    }
}
