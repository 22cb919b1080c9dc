package com.draronex.appcore.report;

import com.draronex.appcore.database.DiagnosticReportModel;

/**
 * Receives each report the ReportGenerator finishes.
 */
public interface IReportGeneratorNotifier {
    /**
     * @return true when the report was stored; its reportId is then set.
     */
    boolean onReportGenerated(DiagnosticReportModel model);
}
