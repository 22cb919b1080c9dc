/*
 * Turns a device message into a version-information page: header-counted name/value string pairs
 * plus a set of buttons. The result is serialized to JSON with code 8, stored on the context and
 * posted to the front end. The raw message is kept in lastSharedMessage so that onUserInput can
 * send it back with the user's focus and selected indices. onProcess must therefore run before
 * onUserInput in each visit; enter and exit clear both fields.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 版本信息
 */
public class PtVerProcessor extends DiagnosisProcessor
{
    /**
     * Template for the reply built in onUserInput.
     */
    private SharedMessage lastSharedMessage;
    private DiagnosticMessage.VersionMessage lastVersionMessage;

    protected PtVerProcessor(ProcessorContext context, int currentActionNodeId)
    {
        super(context, currentActionNodeId);
    }

    @Override
    protected void onEnter(int lastActionNodeId)
    {
        lastSharedMessage = null;
        lastVersionMessage = null;
    }

    @Override
    protected void onExit(int nextActionNodeId)
    {
        lastSharedMessage = null;
        lastVersionMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient driver, SharedMessage message, DAVMNotification notification)
    {
        // A set flag is cleared and the last path removed, so this happens once per flag setting.
        if (DataStreamActivityRpc.lastActionCanBeDispose) {
            DataStreamActivityRpc.lastActionCanBeDispose = !DataStreamActivityRpc.lastActionCanBeDispose;
            DataStreamActivityRpc.removeLastPath();
        }

        // Logs an analytics event each time a version page is processed.
        UMengHelper.onEvent(UMengEvent.DiagReadECU);

        lastSharedMessage = message;

        if (lastVersionMessage == null) {
            lastVersionMessage = new DiagnosticMessage.VersionMessage();
            lastVersionMessage.items = null;
        }

        lastVersionMessage.title = message.getHeader().getTitle();
        List<DiagnosticMessage.DTCMessage.ButtonItem> buttons = new ArrayList<>();

        // Items are selectable when the header flag is positive.
        lastVersionMessage.canSelectItem = message.getHeader().getFixedHeader().getFlag() > 0;
        int counter = message.getHeader().getFixedHeader().getItemCount();
        // Rebuilt on every call, sized by the header's item count.
        lastVersionMessage.items = new DiagnosticMessage.VersionMessage.VersionItem[counter];

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        // Each item is two C-strings, name then value. A failed read leaves that slot null and the
        // loop continues.
        for (int i = 0; i < counter; i++) {
            try {
                DiagnosticMessage.VersionMessage.VersionItem item = new DiagnosticMessage.VersionMessage.VersionItem();

                item.name = finder.nextCString("UTF-8");
                item.value = finder.nextCString("UTF-8");

                lastVersionMessage.items[i] = item;
            } catch (Exception e) {
                // do nothing
            }
        }

        // Each set bit reads one more C-string label after the items, bit 0x01 first. For example,
        // button = 3 yields two buttons with keys 65504 then 65505.
        int button = message.getHeader().getFixedHeader().getButton();
        boolean hasButton1 = ((button & 0x01/*按钮1MASK*/) > 0);
        boolean hasButton2 = ((button & 0x02/*按钮2MASK*/) > 0);

        if (hasButton1) {
            DiagnosticMessage.DTCMessage.ButtonItem item = new DiagnosticMessage.DTCMessage.ButtonItem();

            item.text = finder.nextCString("UTF-8");
            item.mask = 0;
            item.enabled = true;
            item.key = 65504;

            buttons.add(item);
        }

        if (hasButton2) {
            DiagnosticMessage.DTCMessage.ButtonItem item = new DiagnosticMessage.DTCMessage.ButtonItem();

            item.text = finder.nextCString("UTF-8");
            item.mask = 0;
            item.enabled = true;
            item.key = 65505;

            buttons.add(item);
        }

        // A positive state adds OK (key 65530) and Cancel (key 65532); otherwise a single OK with
        // key 65532 is added. The texts are resource-name strings passed as-is.
        if (message.getHeader().getFixedHeader().getState() > 0) {
            DiagnosticMessage.DTCMessage.ButtonItem item = new DiagnosticMessage.DTCMessage.ButtonItem();

            item.text = "R.text.OK";
            item.mask = 0;
            item.enabled = true;
            item.key = 65530;

            buttons.add(item);

            item = new DiagnosticMessage.DTCMessage.ButtonItem();
            item.text = "R.text.Cancel";
            item.mask = 0;
            item.enabled = true;
            item.key = 65532;

            buttons.add(item);
        } else {
            DiagnosticMessage.DTCMessage.ButtonItem item = new DiagnosticMessage.DTCMessage.ButtonItem();

            item.text = "R.text.OK";
            item.mask = 0;
            item.enabled = true;
            item.key = 65532;

            buttons.add(item);
        }

        // One of the state branches always adds a button, so the list is never empty here.
        if (buttons.size() > 0) {
            DiagnosticMessage.DTCMessage.ButtonItem[] bi = new DiagnosticMessage.DTCMessage.ButtonItem[buttons.size()];
            buttons.toArray(bi);

            lastVersionMessage.buttons = bi;
            buttons.clear();
        }

        // Kept on the context as well as posted as JSON.
        getContext().setLastVersionMessage(lastVersionMessage);
        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(lastVersionMessage));
        getContext().getGlobalDiagnosticMessage().setCode(8);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient driver, SharedMessage message, DummyDAVMNotification notification)
    {
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput)
    {
        // 用户输入部分
        if (userInput.getParameters() != null && userInput.getParameters().length > 0) {
            // 焦点索引
            lastSharedMessage.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(userInput.getParameters()[0]));
        }

        // The key becomes the selected index. The stored message is then reserialized, timestamped
        // and posted to the DAVM, and the method always returns true.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());

        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();

        return true;
    }
}
