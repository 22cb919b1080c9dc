/*
 * Decodes a smart-diagnosis message into a SmartMessage posted with code 34. The message holds a
 * bottom button, then items that each carry a flag, name, result, status, button text, button
 * state and total/current counters. onUserInput only stores non-negative keys. The next onProcess
 * unlocks the context with the stored key, or with 65529 when none is pending, so input is
 * answered after the following screen update. One SmartMessage is created on first entry and
 * reused after that.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtSmartProcessor extends DiagnosisProcessor {

    private SharedMessage lastSharedMessage;
    /**
     * Kept after onExit, so a later entry still holds the previous title and items until onProcess
     * overwrites them.
     */
    private DiagnosticMessage.SmartMessage lastMessage = null;
    private UserInput lastInput;

    protected PtSmartProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int preType) {
        getContext().startLogTraceIfNecessary();
        lastSharedMessage = null;

        if (lastMessage == null) {
            lastMessage = new DiagnosticMessage.SmartMessage();
        }
    }

    @Override
    protected void onExit(int curType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage message, DAVMNotification notification) {
        lastSharedMessage = message;

        lastMessage.title = message.getHeader().getTitle();

        message.getHeader().getFixedHeader().getFlag();
        // Here the item index field gives the number of items.
        int h = message.getHeader().getFixedHeader().getItemIndex();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());

        // The bottom button's text and state byte come before the items in the body.
        lastMessage.bottomBtnText = finder.nextCString("UTF-8");
        lastMessage.bottomBtnState = finder.nextByte();

        lastMessage.items = new DiagnosticMessage.SmartMessage.SmartItem[h];

        for (int i = 0; i < h; ++i) {
            // A failed read is printed. That slot keeps whatever fields were already set, and the
            // loop goes on.
            try {
                lastMessage.items[i] = new DiagnosticMessage.SmartMessage.SmartItem();
                lastMessage.items[i].flag = finder.nextCString("UTF-8");
                lastMessage.items[i].name = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                lastMessage.items[i].result = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                lastMessage.items[i].status = finder.nextCString("UTF-8");
                lastMessage.items[i].button = finder.nextCString("UTF-8");
                lastMessage.items[i].btnState = finder.nextByte();
                lastMessage.items[i].total = (int) finder.nextInt();
                lastMessage.items[i].current = (int) finder.nextInt();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        String json = JSON.toJSONString(lastMessage);
        getContext().getGlobalDiagnosticMessage().setBody(json);
        getContext().getGlobalDiagnosticMessage().setCode(34);
        getContext().postDiagnosticMessageToFrontEnd();

        // Pending input from onUserInput is used once and consumed; without it, 65529 is passed.
        int keyOrId;
        if(lastInput != null && lastInput.isValid()) {
            keyOrId = lastInput.getKey();
            lastInput.consume();
        }
        else {
            keyOrId = 65529;
        }

        getContext().unlockUsedByCdsAct(keyOrId, 0 ,0);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage message, DummyDAVMNotification notification) {
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        // Negative keys are consumed and dropped. Other keys wait for the next onProcess, and the
        // method always returns true.
        if (input.getKey() < 0) {
            input.consume();
        }
        else {
            lastInput = input;
        }

        return true;
    }
}
