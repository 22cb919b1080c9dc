/*
 * Drives two complete diagnostic runs of one installed vehicle package through AppHost, answering
 * each screen as the page receives it, and then works on the two reports those runs leave: it
 * lists, filters and pages them, reads one report's detail, updates it, removes the other and
 * mails attachments. awaitNth counts matching lines across everything the host has received so
 * far, so the occurrence number passed to it depends on every earlier step. For that reason,
 * reordering or adding exec calls changes the numbers that must be awaited. Each test gets a fresh
 * host rooted in its own temporary folder.
 */
package com.draronex.appcore.report;

import static com.draronex.appcore.ManagersTestBoot.awaitNth;
import static com.draronex.appcore.ManagersTestBoot.packageFolder;
import static com.draronex.appcore.ManagersTestBoot.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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

/** Reports of ordinary runs, through the start as the page reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {

    /** Menu, engine control (system id 4660 and the path), codes, data stream, versions, end. */
    private static final String SCREENS = "screen menu\ntype 1\ntitle Report car\nitem Engine\non 0 ctrl\n"
            + "screen ctrl\ntype 12\nbyte 2\nbyte 0\nbinary 00\ndword 4660\nstring Report car->Engine\non * dtc\n"
            + "screen dtc\ntype 9\ntitle Codes\ncount 1\nstring P0300\nstring Misfire\nstring Current\nstring\n"
            + "string\nstring\nstring\nstring\nstring\nword 0\non 65532 cds\n"
            + "screen cds\ntype 10\ntitle Live data\ncount 1\nbinary 0002\nstring Engine speed\nstring 750\n"
            + "string rpm\nstring\nstring\nstring\nstring\non 65532 ver\n"
            + "screen ver\ntype 8\ntitle Versions\ncount 1\nstring Software\nstring 1.2.3\non * end\n"
            + "screen end\ntype 14\n";

    /**
     * A fresh folder for each test; it is the host's working root and also holds the mail
     * attachments.
     */
    @Rule
    public TemporaryFolder work = new TemporaryFolder();
    private AppHost host;

    @Before
    public void boot() throws Exception {
        // Runs before each test, so the package folder, the stored reports and host.cloud() all
        // live under the temporary root.
        host = AppHost.boot(work.getRoot());
    }

    @After
    public void close() {
        // Runs after each test, whether it passed or failed, so no host outlives its folder.
        host.close();
    }

    @Test
    public void eachRunLeavesAReportThatIsListedShownChangedRemovedAndMailed() throws Exception {
        // The zip call pairs entry names with contents: a language file naming the car, and a
        // library entry whose text is the SCREENS script that the runs step through.
        zip(new File(packageFolder(host.activity()), "RPTDEMO.zip"), "Vehicles/RPTDEMO/en.cfg", "Report car",
                "Vehicles/RPTDEMO/V1.00/libscan.so", SCREENS);
        host.exec("initJavascriptContext", "[]");
        host.exec("installLocalPackage", "[]");
        // Only the arrival of an install result within 20 s is checked, not what it says.
        assertNotNull(host.awaitMessage("PACKAGE_INSTALL_RESULT", 20000));

        int[] ids = new int[2];
        // Two runs give the listing more than one report; because awaited events accumulate, run N
        // waits for the Nth menu, codes screen and so on.
        for (int run = 1; run <= 2; run++) {
            host.exec("runDiagnosticPackage", "[\"RPTDEMO\"]");
            awaitNth(host, "\"code\":1}", run);
            // Key 0 takes the menu's Engine item to the control screen (type 12, system id 4660),
            // which moves on any key to the codes screen.
            host.exec("diagnosticSelect", "[{\"key\":0}]");
            awaitNth(host, "\"code\":9}", run);
            // the data stream is shown again and again: its first showing in this run is awaited
            long streams = host.received().stream().filter(line -> line.contains("\"code\":10}")).count();
            host.exec("diagnosticSelect", "[{\"key\":65532}]");
            awaitNth(host, "\"code\":10}", (int) streams + 1);
            // The test expects backing out of the data stream to bring up the versions screen
            // (type 8).
            host.exec("diagnosticBack", "[]");
            awaitNth(host, "\"code\":8}", run);
            host.exec("diagnosticSelect", "[{\"key\":65532}]");
            // the report prompt: the user adds the VIN and mileage
            awaitNth(host, "\"code\":106}", run);
            // params holds one JSON string inside the JSON array, hence the double escaping; run 1
            // sends VIN1 and run 2 sends VIN2.
            host.exec("diagnosticInputEx", "[{\"pt\":14,\"key\":1,\"params\":[\"{\\\"vin\\\":\\\"VIN" + run
                    + "\\\",\\\"mileage\\\":\\\"1200\\\",\\\"unit\\\":\\\"0\\\"}\"]}]");
            // The code-14 event's body is itself a JSON string, so it is parsed a second time to
            // reach reportId.
            ids[run - 1] = JSON.parseObject(data(awaitNth(host, "\"code\":14}", run)).getString("body")).getIntValue("reportId");
            assertTrue(ids[run - 1] > 0);
        }
        assertNotEquals(ids[0], ids[1]);

        // Both runs went through the control screen's dword 4660, so both reports match the
        // filter.
        host.exec("getDiagReports", "[\"vehSysId='4660'\", 0, 10]");
        assertEquals(2, data(awaitNth(host, "DIAGNOSTIC_REPORT_SET", 1)).getIntValue("total"));
        host.exec("getDiagReports", "[\"vehSysId='1'\", 0, 10]");
        assertEquals(0, data(awaitNth(host, "DIAGNOSTIC_REPORT_SET", 2)).getIntValue("total"));
        // With an empty filter and the last two arguments set to 1 and 1, one entry comes back
        // although two reports exist.
        host.exec("getDiagReports", "[\"\", 1, 1]");
        JSONArray page = data(awaitNth(host, "DIAGNOSTIC_REPORT_SET", 3)).getJSONArray("data");
        assertEquals(1, page.size());

        host.exec("getDiagReportDetail", "[" + ids[0] + "]");
        JSONObject detail = data(awaitNth(host, "DIAGNOSTIC_REPORT_DETAIL", 1)).getJSONObject("detail");
        assertEquals("VIN1", detail.getString("vin"));
        // The single module carries the control screen's path as its name, plus the values shown
        // on the codes, data and versions screens.
        JSONObject module = detail.getJSONArray("vehicleModules").getJSONObject(0);
        assertEquals("Report car->Engine", module.getString("moduleName"));
        assertEquals("P0300", module.getJSONArray("troubleCodes").getJSONObject(0).getString("Code"));
        assertEquals("750", module.getJSONArray("dataStreams").getJSONObject(0).getString("text"));
        assertEquals("1.2.3", module.getJSONArray("ecuInfos").getJSONObject(0).getString("Value"));

        host.exec("updateDiagReport", "[{\"reportId\":" + ids[0] + ",\"cust_name\":\"Ann\",\"remarks\":\"checked\"}]");
        awaitNth(host, "DIAGNOSTIC_REPORT_UPDATE_RESULT\",\"data\":true", 1);
        // The Ex form splits master and detail fields; the assertions below show cust_name from
        // the first update survives while remarks is replaced.
        host.exec("updateDiagReportEx", "[{\"master\":{\"reportId\":" + ids[0] + ",\"remarks\":\"rechecked\"},"
                + "\"detail\":{\"vehicleName\":\"Van\"}}]");
        awaitNth(host, "DIAGNOSTIC_REPORT_UPDATE_RESULT\",\"data\":true", 2);
        host.exec("getDiagReportDetail", "[" + ids[0] + "]");
        detail = data(awaitNth(host, "DIAGNOSTIC_REPORT_DETAIL", 2));
        assertEquals("Ann", detail.getJSONObject("master").getString("cust_name"));
        assertEquals("rechecked", detail.getJSONObject("master").getString("remarks"));
        assertEquals("Van", detail.getJSONObject("detail").getString("vehicleName"));

        String remove = host.exec("removeDiagReport", "[" + ids[1] + "]");
        // exec returns an id that starts with AppHost.SERVICE; the removal is confirmed by a line
        // carrying the rest of that id and "OK 1".
        assertNotNull(host.awaitMessage("removeDiagReport#" + remove.substring(AppHost.SERVICE.length()) + " OK 1", 10000));
        host.exec("getDiagReports", "[\"\", 0, 10]");
        assertEquals(1, data(awaitNth(host, "DIAGNOSTIC_REPORT_SET", 4)).getIntValue("total"));

        File pdf = new File(work.getRoot(), "report.pdf");
        File png = new File(work.getRoot(), "report.png");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        JSONArray mail = new JSONArray();
        mail.add("Report");
        mail.add("ann@example.com");
        mail.add("Your car");
        mail.add(pdf.getPath());
        // The PNG is given as a file URI and the PDF as a plain path; both arrive as attachments.
        mail.add("file://" + png.getPath());
        host.exec("sendEmail", mail.toJSONString());
        assertTrue(data(awaitNth(host, "SEND_MAIL_RESULT", 1)).getBooleanValue("state"));
        // Each sent mail becomes one folder under the cloud root's uploads/mail, holding the
        // attachments under their own names.
        File[] sent = new File(host.cloud().getRoot(), "uploads/mail").listFiles();
        assertEquals(1, sent.length);
        assertTrue(new File(sent[0], "report.pdf").isFile() && new File(sent[0], "report.png").isFile());
    }

    /** The data of an event that reached the page. */
    private static JSONObject data(String line) {
        // Event lines carry their JSON after the " keep " marker, and the added 6 is that marker's
        // length; every line passed here is expected to contain it.
        return JSON.parseObject(line.substring(line.indexOf(" keep ") + 6)).getJSONObject("data");
    }
}
