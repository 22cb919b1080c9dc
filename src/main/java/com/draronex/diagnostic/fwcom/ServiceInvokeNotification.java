package com.draronex.diagnostic.fwcom;

/**
 * Base of the notifications a service sends to a client: which service call it answers (service
 * name and invoke id), the client it goes to, and the outcome.
 */
public class ServiceInvokeNotification {
    private String serviceName;
    private String invokeId;
    private long clientId;
    private int errorCode;
    private String errorText;
    private boolean hasError;
    private boolean canceled;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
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

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
