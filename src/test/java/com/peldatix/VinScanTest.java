/*
 * Sets start.vin before boot so AppHost plugs the VCI into a vehicle with this VIN, then runs a
 * VIN scan and checks that its end event carries the VIN and that report 1 is a VINSCAN report
 * with the VIN in its remarks.
 */
package com.peldatix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peldatix.start.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's VIN scan through the start, the VCI plugged into a vehicle of the start's VIN. */
@RunWith(RobolectricTestRunner.class)
public class VinScanTest {

    /**
     * Differs from AppHost.VIN, so a match proves the property was used rather than the default.
     */
    private static final String VIN = "1HGCM82633A004352";

    @Rule
    public TemporaryFolder work = new TemporaryFolder();
    private AppHost host;

    @Before
    public void boot() throws Exception {
        // plugVciIntoVehicle reads this in the AppHost constructor, so it must come before boot.
        System.setProperty("start.vin", VIN);
        host = AppHost.boot(work.getRoot());
    }

    @After
    public void close() {
        host.close();
        // Cleared after close so later tests booting in the same JVM get the default vehicle.
        System.clearProperty("start.vin");
    }

    @Test
    public void theScanTellsTheVehiclesVinAndKeepsItAsAVinScanReport() throws Exception {
        host.exec("initJavascriptContext", "[]");
        host.exec("startScanVin", "[]");
        assertNotNull(host.awaitMessage("\"code\":\"VIN_SCAN_BEGIN\"", 30000));
        String end = host.awaitMessage("\"code\":\"VIN_SCAN_END\"", 30000);
        // end may be null after a timeout, so the null check sits inside the assertion.
        assertTrue(end, end != null && end.contains("\"data\":\"" + VIN + "\""));

        // The work folder is new for each test, and report 1 is expected to be this scan's.
        host.exec("getDiagReportDetail", "[1]");
        String report = host.awaitMessage("DIAGNOSTIC_REPORT_DETAIL", 10000);
        assertTrue(report, report != null && report.contains("\"category\":\"VINSCAN\"")
                && report.contains("\"remarks\":\"" + VIN + "\""));
    }
}
