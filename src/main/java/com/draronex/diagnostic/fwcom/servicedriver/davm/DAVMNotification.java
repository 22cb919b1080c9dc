package com.draronex.diagnostic.fwcom.servicedriver.davm;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * One message of a diagnosis VM in its own process: type (120 a screen frame, 121 a user event),
 * code and content as a hex string.
 */
public class DAVMNotification extends ServiceInvokeNotification {
    private int messageType;
    private int messageCode;
    private String messageContent;

    public int getMessageType() {
        return messageType;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public String getMessageContent() {
        return messageContent;
    }
}
