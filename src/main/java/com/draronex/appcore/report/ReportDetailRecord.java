package com.draronex.appcore.report;

import com.draronex.appcore.database.DiagnosticReportModel;

/**
 * A report as the page and the uploaders see it: the stored row, its detail and, for QC uploads,
 * the repair shop.
 */
public class ReportDetailRecord {
    public DiagnosticReportModel master;
    public ReportTempData detail;
    public RepairShopInfo shop;
}
