package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import java.util.Date;

/**
 * One message of a diagnosis VM to its client: the package it comes from, when it was sent, its
 * type (120 a screen frame, 121 a user event), its code and its content (raw bytes).
 */
public class DummyDAVMNotification extends ServiceInvokeNotification {
    private String appId;
    private Date messageTime;
    private int messageType;
    private int messageCode;
    private Object messageContent;

    public static DummyDAVMNotification newInstance() {
        return new DummyDAVMNotification();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public Object getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(Object messageContent) {
        this.messageContent = messageContent;
    }
}
