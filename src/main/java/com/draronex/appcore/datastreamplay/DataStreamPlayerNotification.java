package com.draronex.appcore.datastreamplay;

import com.draronex.appcore.diagnosis.DiagnosticMessage;

import java.io.Serializable;

/**
 * Player state sent to the page as JSON: state START, FRAME or STOP; the frame's message; the
 * frame count and the 1-based index of the frame; errorCode 0 or 40001..40003 with its text.
 */
public class DataStreamPlayerNotification implements Serializable {
    private String state;
    private DiagnosticMessage.CDSMessage frameData;
    private int frameCount;
    private int currentFrameIndex;
    private int errorCode;
    private String errorText;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public DiagnosticMessage.CDSMessage getFrameData() {
        return frameData;
    }

    public void setFrameData(DiagnosticMessage.CDSMessage frameData) {
        this.frameData = frameData;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getCurrentFrameIndex() {
        return currentFrameIndex;
    }

    public void setCurrentFrameIndex(int currentFrameIndex) {
        this.currentFrameIndex = currentFrameIndex;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
