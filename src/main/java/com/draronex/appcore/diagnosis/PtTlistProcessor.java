/*
 * Turns a list message into the front end's list format and sends the user's selection back to the
 * diagnostic service. onProcess reads a text, a help text and a status byte for each item from the
 * message body. It posts the list as JSON with code 35 through the shared context, then clears the
 * item fields. onUserInput writes the chosen key into the kept message, serializes it into the
 * context's global buffer and posts it.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtTlistProcessor extends DiagnosisProcessor {

    private SharedMessage lastSharedMessage;
    private DiagnosticMessage.TListMessage mTListMessage;
    /**
     * Created on the first message and reused afterwards; setSource repositions it on each new
     * body.
     */
    private ByteUtils.Finder finder;

    protected PtTlistProcessor(ProcessorContext ctx, int nodeKey) {
        super(ctx, nodeKey);
    }

    @Override
    protected void onEnter(int nodeKey) {
        lastSharedMessage = null;
        mTListMessage = null;
    }

    @Override
    protected void onExit(int nodeKey) {
        lastSharedMessage = null;
        mTListMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient dvClient, SharedMessage sharedMessage, DAVMNotification notification) {
        if (mTListMessage == null) {
            mTListMessage = new DiagnosticMessage.TListMessage();
        }
        lastSharedMessage = sharedMessage;

        mTListMessage.title = sharedMessage.getHeader().getTitle();
        int itemCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        // A fresh array for each message, sized by the header's item count; a count of zero posts
        // an empty list.
        mTListMessage.items = new DiagnosticMessage.TListMessage.Item[itemCount];

        if (finder == null) {
            finder = new ByteUtils.Finder();
        }

        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        for (int i = 0; i < itemCount; i++) {
            // A failure is printed and the loop goes on, leaving that item partly filled; later
            // items read on from wherever the finder stopped.
            try {
                mTListMessage.items[i] = new DiagnosticMessage.TListMessage.Item();
                mTListMessage.items[i].text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                mTListMessage.items[i].help = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                // Masking keeps the status in the range 0 to 255.
                mTListMessage.items[i].status = finder.nextByte() & 0xFF;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The JSON text is built before the fields are cleared below, so clearing them does not
        // change what was posted.
        getContext().getGlobalDiagnosticMessage().setBody(mTListMessage.toJsonString());
        getContext().getGlobalDiagnosticMessage().setCode(35);
        getContext().postDiagnosticMessageToFrontEnd();
        mTListMessage.title = null;
        for (int i = 0; i < itemCount; i++) {
            try {
                mTListMessage.items[i].text = null;
                mTListMessage.items[i].help = null;
                mTListMessage.items[i] = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dvClient, SharedMessage sharedMessage, DummyDAVMNotification notification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        // Negative keys count as handled and send nothing.
        if (input.getKey() < 0) {
            return true;
        }

        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
        // The edited message is serialized into the shared global buffer, and its bytes are copied
        // with the current time into the global parameter before posting.
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }

}
