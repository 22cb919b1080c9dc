/*
 * Decodes a list of items into a ProgMessage and posts it to the front end as JSON with code 19;
 * each item has an explanation, a value, button text and a flag byte. It also sends button presses
 * back to DAVM. The ProgMessage object is reused across onProcess calls, and onEnter and onExit
 * drop it. The last shared message is kept so that processProgInput can rewrite its body and
 * indices and resend it. Input is handled only when the stored message's fixed-header type is one
 * of six listed values.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtProgProcessor extends DiagnosisProcessor {


    /**
     * Reused between messages in the same state; each onProcess replaces its title and items.
     */
    private DiagnosticMessage.ProgMessage lastProgMessage;
    private SharedMessage lastSharedMessage;

    protected PtProgProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int preType) {
        lastProgMessage = null;
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int curType) {
        lastProgMessage = null;
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage message, DAVMNotification notification) {
        lastSharedMessage = message;

        if (lastProgMessage != null) {
            lastProgMessage.items = null;
        } else {
            lastProgMessage = new DiagnosticMessage.ProgMessage();
        }
        lastProgMessage.title = message.getHeader().getTitle();

        // The item count sizes the array. In the body, each item is three UTF-8 C strings followed
        // by one byte.
        int h = message.getHeader().getFixedHeader().getItemCount();

        lastProgMessage.items = new DiagnosticMessage.ProgMessage.ProgItem[h];

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());

        for (int i = 0; i < h; ++i) {
            // A failed read is printed, that slot stays null, and the loop goes on to the next
            // index.
            try {
                DiagnosticMessage.ProgMessage.ProgItem item = new DiagnosticMessage.ProgMessage.ProgItem();
                item.explain = finder.nextCString("UTF-8");
                item.value = finder.nextCString("UTF-8");
                item.buttonText = finder.nextCString("UTF-8");
                item.flag = finder.nextByte();
                // The id is the item's 0-based position in the list.
                item.id = i;
                lastProgMessage.items[i] = item;
            } catch (Exception e){
                e.printStackTrace();
            }

        }
        String json = JSON.toJSONString(lastProgMessage);
        getContext().getGlobalDiagnosticMessage().setBody(json);
        getContext().getGlobalDiagnosticMessage().setCode(19);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage message, DummyDAVMNotification notification) {
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        int requestType = lastSharedMessage.getHeader().getFixedHeader().getType();
        // Only types 5, 6, 7, 17, 18 and 19 take input here; for any other type the method returns
        // false and nothing is sent.
        boolean isEx = requestType == 5
                || requestType == 6
                || requestType == 7
                || requestType == 18
                || requestType == 17
                || requestType == 19;
        if (!isEx) {
            return false;
        }

        // The culture from the user profile is handed to buildMessageBody together with the
        // entered values.
        String lang = getContext()
                .getApplicationContext()
                .getEnvironmentBuilder()
                .getEnvironment()
                .getSettings()
                .getUserProfile()
                .getCulture();

        processProgInput(input.getKey(), input.getParameters(), lang);
        return true;
    }

    private boolean processProgInput(int key, String[] inputData, String lang) {

        // The body is replaced only when values were entered and buildMessageBody returns
        // non-null; otherwise the previous body is sent again.
        if (inputData != null && inputData.length > 0) {
            byte[] body = buildMessageBody(inputData, lang);
            if (body != null) {
                lastSharedMessage.setBody(body);
            }
        }

        // The key is written to both the selected and the focus index before serialization, so the
        // copy posted to DAVM carries both.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
        lastSharedMessage.getHeader().getFixedHeader().setFocusIndex(key);

        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());

        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

        getContext().postMessageToDAVMAutoReset();
        return true;
    }
}
