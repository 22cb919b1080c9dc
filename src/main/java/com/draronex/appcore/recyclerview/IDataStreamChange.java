/*
 * Callback that hands one DiagnosticMessage.CDSMessage to its implementer through onChange.
 */
package com.draronex.appcore.recyclerview;

import com.draronex.appcore.diagnosis.DiagnosticMessage;

public interface IDataStreamChange {
    void onChange(DiagnosticMessage.CDSMessage message);
}
