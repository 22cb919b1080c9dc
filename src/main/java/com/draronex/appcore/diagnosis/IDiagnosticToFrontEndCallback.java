package com.draronex.appcore.diagnosis;

/**
 * Where the processors' messages for the front end go.
 */
public interface IDiagnosticToFrontEndCallback {
    /**
     * A screen message (code and JSON body).
     */
    void onDiagnosticMessageArrived(DiagnosticMessage message);

    /**
     * A user message of the engine (type 121) with its code and raw payload.
     */
    void onDiagnosticUserMessageArrived(int msgType, int msgCode, byte[] msgContent);
}
