package com.draronex.diagnostic.davm.handle;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.v1.dummy.DummyMessageHandlerPipeline;
import com.draronex.diagnostic.davm.v1.dummy.DummyVM;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import java.util.Arrays;
import java.util.Date;

/**
 * Last step of a dummy VM's pipeline: sends each message to the VM's client as a
 * DummyDAVMNotification whose content is the message body (cut to the message size when that is
 * smaller).
 */
public class DummyRemoteNotifyHandler implements DummyMessageHandlerPipeline.Handler<NativeMessage> {
    private static final String TAG = "DummyRemoteNotifyHandler";

    @Override
    public void handle(DummyVM<NativeMessage> vm, NativeMessage message) {
        DummyClientInfo client = vm.getRemoteClient();
        if (client == null) {
            return;
        }

        byte[] body = message.getBody();
        if (body != null && message.getSize() > 0 && message.getSize() < body.length) {
            body = Arrays.copyOf(body, message.getSize());
        }

        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(vm.getPackageInfo().getApplicationId());
        notification.setMessageTime(new Date());
        notification.setMessageType(message.getType() & 0xFF);
        notification.setMessageCode(message.getCode() & 0xFF);
        notification.setMessageContent(body);
        client.getClient().serviceNotify(notification, "DummyDAVMNotification");
    }
}
