package com.draronex.appcore.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ManagersTestBoot;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.diagnostic.fs.DiagnosticReportFileManager;
import com.peldatix.DiagnosticApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {

    @Test
    public void reportOfARunIsListedReadUpdatedAndRemoved() throws Exception {
        DiagnosticApplication app = ManagersTestBoot.app();
        // Built as DiagnosticPackageRunner builds it; a run collects into it as ProcessorContext does.
        ReportManager manager = new ReportManager(DiagnosticReportFileManager.getExternalStorageReportDir(app), app);
        ReportDataCollector collector = manager.getReportDataCollector();

        File trace = ManagersTestBoot.write(new File(DiagnosticReportFileManager.newTraceFile("DG_BMW", app)), "trace");
        collector.startCollection("DG_BMW", "V1.00", "BMW", "DIAGNOSIS");
        collector.collectTraceFile(trace.getPath());
        collector.collectVehicleName("BMW X5");
        int reportId = collector.stopCollection();
        assertTrue(reportId > 0);
        collector.startCollection(null, null, null, "VINSCAN");
        assertTrue(collector.stopCollection() > reportId);

        // getDiagReports: VIN scans are left out; the list carries no detail.
        SearchResult<DiagnosticReportModel> list = manager.getReportsSummary(null, 0, 0, true);
        assertEquals(1, list.getTotal());
        DiagnosticReportModel listed = list.getData()[0];
        assertEquals(reportId, listed.reportId);
        assertEquals("BMW X5", listed.vehicle);
        assertEquals("DG_BMW", listed.pack_id);
        assertEquals(trace.getPath(), listed.trace_file);
        assertNull(listed.content);
        assertEquals(2, manager.getReportsSummary(null, 0, 0, false).getTotal());

        // getDiagReportDetail
        ReportDetailRecord detail = manager.getReportDetail(reportId, false);
        assertEquals("BMW X5", detail.detail.getVehicleName());
        assertEquals("", detail.master.remarks);
        assertNull(detail.master.content);

        // updateDiagReport: the page sends the report back as JSON
        File picture = ManagersTestBoot.write(new File(app.getFilesDir(), "att/p1.jpg"), "jpg");
        JSONObject page = new JSONObject();
        page.put("reportId", reportId);
        page.put("bill_order", "ORD-7");
        page.put("cust_name", "Ann");
        page.put("att_file1", picture.getPath());
        page.put("remarks", "brakes checked");
        DiagnosticReportModel edit = JSON.parseObject(page.toJSONString(), DiagnosticReportModel.class);
        assertTrue(manager.addAdditionInformation(edit.reportId, edit.bill_order, edit.cust_name, edit.cust_email,
                edit.cust_tel, edit.cust_addr, edit.att_file1, edit.att_file2, edit.att_file3, edit.remarks));
        detail = manager.getReportDetail(reportId, true);
        assertEquals("Ann", detail.master.cust_name);
        assertEquals("ORD-7", detail.master.bill_order);
        assertEquals("brakes checked", detail.master.remarks);
        assertTrue(detail.master.content.length > 0);
        assertFalse(manager.addAdditionInformation(reportId + 100, null, null, null, null, null, null, null, null, "x"));

        // removeDiagReport takes the report's files with it
        assertTrue(manager.removeReportDeep(reportId));
        assertNull(manager.getReportDetail(reportId, false));
        assertFalse(trace.exists());
        assertFalse(picture.exists());
        assertEquals(0, manager.getReportsSummary(null, 0, 0, true).getTotal());
    }
}
