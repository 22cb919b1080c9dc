/*
 * Shows a picture screen: the message title plus a prompt and an image path read from the body are
 * posted as a JSON PictureMessage with code 26. The message is kept until a key comes back. Only
 * keys 0 and 0xFFFC are forwarded; they are written as the selected index and the same message is
 * sent to the DAVM. onEnter and onExit clear the stored message, so a key is handled only after
 * onProcess has run.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtPicProcessor extends DiagnosisProcessor {

    private SharedMessage lastSharedMessage;

    protected PtPicProcessor(ProcessorContext context, int type) {
        super(context, type);
    }

    @Override
    protected void onEnter(int lastType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int nextType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient davmClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        lastSharedMessage = sharedMessage;

        DiagnosticMessage.PictureMessage message = new DiagnosticMessage.PictureMessage();
        message.title = sharedMessage.getHeader().getTitle();

        ByteUtils.Finder f = new ByteUtils.Finder();
        f.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        try {
            // Prompt and path are read in that order. If reading fails, fields not yet read stay
            // unset and the message is still posted.
            message.prompt = f.nextCString("UTF-8");
            message.path = f.nextCString("UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        sendDiagnosisMessageToFrontEnd(JSON.toJSONString(message), 26);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmClient, SharedMessage sharedMessage, DummyDAVMNotification davmNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Other keys return false and leave the DAVM waiting.
        switch (userInput.getKey()) {
            case 0:
            case 0xFFFC:
                lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
                sendSharedMessageToDAVM(lastSharedMessage);
                return true;

            default:
                return false;

        }
    }

}
