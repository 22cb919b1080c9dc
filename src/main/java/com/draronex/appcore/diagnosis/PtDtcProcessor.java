/*
 * Turns a DTC list message from the diagnostic VM into a DTC message for the front end and sends
 * the user's choice back. onProcess parses the title, four strings per item, button names, skipped
 * byte pairs and optional per-item button masks, then stores the result on the context and posts
 * it. onUserInput writes the pressed key, and for some keys a focus index, into the last received
 * message and posts it back to the VM. Both methods are synchronized because they share
 * lastDTCMessage and lastSharedMessage, which onEnter and onExit clear.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtDtcProcessor extends DiagnosisProcessor {

    /**
     * Reused across messages and refilled in place; it is null until the first message after
     * entering.
     */
    private DiagnosticMessage.DTCMessage lastDTCMessage;
    /**
     * Latest message from the VM, kept so a user choice can be written into it and sent back.
     */
    private SharedMessage lastSharedMessage;

    protected PtDtcProcessor(ProcessorContext context, int processorType) {
        super(context, processorType);
    }

    @Override
    protected void onEnter(int fromType) {
        lastSharedMessage = null;
        lastDTCMessage = null;
    }

    @Override
    protected void onExit(int toType) {
        lastSharedMessage = null;
        lastDTCMessage = null;
    }

    @Override
    protected synchronized void onProcess(DAVMServiceClient sc, SharedMessage sharedMessage, DAVMNotification notification) {
        // Records a DTC read event in analytics each time a list arrives.
        UMengHelper.onEvent(UMengEvent.DiagReadDTC);

        if(lastDTCMessage == null) {
            lastDTCMessage = new DiagnosticMessage.DTCMessage();
        }

        lastSharedMessage = sharedMessage;
        lastDTCMessage.title = sharedMessage.getHeader().getTitle();

        int getChildItemSize = sharedMessage.getHeader().getFixedHeader().getItemCount();
        // The item count comes from the fixed header, not from the body, and a count of 0 gives an
        // empty list.
        lastDTCMessage.items = new DiagnosticMessage.DTCMessage.DTCItem[getChildItemSize];

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        for(int i=0; i<getChildItemSize; i++) {
            // A failed read leaves that item with whatever fields were already set and moves on,
            // so the array holds no null entries.
            try {
                lastDTCMessage.items[i] = new DiagnosticMessage.DTCMessage.DTCItem();
                lastDTCMessage.items[i].name = finder.nextCString("UTF-8");
                lastDTCMessage.items[i].text = finder.nextCString("UTF-8");
                lastDTCMessage.items[i].state = finder.nextCString("UTF-8");
                lastDTCMessage.items[i].help = finder.nextCString("UTF-8");
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Bits 0x02, 0x04, 0x08 and 0x10 enable erase, freeze and the two custom buttons. For
        // example, 0x06 shows erase and freeze, and bit 0x01 is ignored.
        int masks = sharedMessage.getHeader().getFixedHeader().getButton();

        // skip the string before the button names
        finder.nextCString("UTF-8");
        // All four names are read even when their buttons are off, so the fields after them stay
        // aligned.
        String eraseName = finder.nextCString("UTF-8");
        String freezeName = finder.nextCString("UTF-8");
        String userName1 = finder.nextCString("UTF-8");
        String userName2 = finder.nextCString("UTF-8");

        // Reset first so buttons from an earlier message do not carry over.
        lastDTCMessage.erase = lastDTCMessage.freeze = lastDTCMessage.user1 = lastDTCMessage.user2 = null;
        // 0x1E is the union of the four button bits.
        if((masks & 0x1E) > 0) {

            if((masks & 0x02) > 0) {//erase

                lastDTCMessage.erase = new DiagnosticMessage.DTCMessage.ButtonItem();
                // Each button's key is the value onUserInput later receives and writes back as the
                // selected index.
                lastDTCMessage.erase.key = 0xFFF1;
                lastDTCMessage.erase.text = TextUtils.isEmpty(eraseName) ? "Erase" :eraseName;
                lastDTCMessage.erase.enabled = false;
            }

            if((masks & 0x04) > 0) {//freeze
                lastDTCMessage.freeze = new DiagnosticMessage.DTCMessage.ButtonItem();
                lastDTCMessage.freeze.key = 0xFFF5;
                lastDTCMessage.freeze.text = TextUtils.isEmpty(freezeName) ? "Freeze":freezeName;
                lastDTCMessage.freeze.enabled = false;
            }

            if((masks & 0x08) > 0) {//custom button 1
                lastDTCMessage.user1 = new DiagnosticMessage.DTCMessage.ButtonItem();
                lastDTCMessage.user1.key = 0xFFE0;
                lastDTCMessage.user1.text = TextUtils.isEmpty(userName1) ? "Button1":userName1;
                lastDTCMessage.user1.enabled = false;
            }

            if((masks & 0x10) > 0) {//custom button 2
                lastDTCMessage.user2 = new DiagnosticMessage.DTCMessage.ButtonItem();
                lastDTCMessage.user2.key = 0xFFE1;
                lastDTCMessage.user2.text = TextUtils.isEmpty(userName2) ? "Button2":userName2;
                lastDTCMessage.user2.enabled = false;
            }
        }

        // Two bytes per item, and then two per header flag count, are skipped to reach the mask
        // bytes.
        for(int i=0; i<getChildItemSize; i++) {
            finder.nextByte();
            finder.nextByte();
        }

        for(int i=0; i<sharedMessage.getHeader().getFixedHeader().getFlag(); i++) {
            finder.nextByte();
            finder.nextByte();
        }

        for(int i=0; i<getChildItemSize; i++) {
            // Mask bytes are present only when the header state is 1; otherwise every item gets 0.
            int btnLen = (sharedMessage.getHeader().getFixedHeader().getState() == 1) ? finder.nextByte() & 0XFF : 0;
            lastDTCMessage.items[i].btnMask = btnLen;
        }

        getContext().setLastDTCMessage(lastDTCMessage);

        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(lastDTCMessage));
        getContext().getGlobalDiagnosticMessage().setCode(9);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient sc, SharedMessage sharedMessage, DummyDAVMNotification notification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected synchronized boolean onUserInput(DiagnosisProcessor.UserInput input) {
        // A negative key, or no message to answer, is accepted without sending anything.
        if(input.getKey() < 0 || lastSharedMessage == null) return true;

        boolean isParameterExists = input.getParameters() != null && input.getParameters().length>0;

        if(isParameterExists) {

            switch (input.getKey()) {
                case 0xFFE0://user custom1 button item
                case 0xffe1://user custom2 button item
                case 0xFFF5://freeze
                    // The first parameter must be a decimal integer. For freeze it must also index
                    // an existing item, whose name is kept as the freeze code.
                    lastSharedMessage.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(input.getParameters()[0]));
                    if(input.getKey() == 0xFFF5) {
                        getContext().setFreezeDtcCode(lastDTCMessage.items[Integer.valueOf(input.getParameters()[0])].name);
                    }
                    break;
            }
        }

        // The pressed key goes back as the selected index, for example 0xFFF1 for erase.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
        // The message is serialized into the shared buffer, and its bytes are copied out with a
        // timestamp before posting.
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());

        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();

        return true;
    }
}
