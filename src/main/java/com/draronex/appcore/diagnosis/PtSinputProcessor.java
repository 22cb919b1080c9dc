/*
 * Builds a smart-input form from a message and returns the user's entries to DAVM. onProcess reads
 * title/default pairs as text fields, up to the item count. It stops early at a title starting
 * with "@PROMPT", whose following string becomes the prompt. It then reads an image URL and
 * content text, and sends the JSON with code 31. onUserInput accepts keys 1, 2 and 65532. Only key
 * 1 with one parameter per field encodes the entries into a new body with selected index 0; every
 * other accepted case sends selected index 65532.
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

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PtSinputProcessor extends DiagnosisProcessor {

    private SharedMessage lastSharedMessage;
    /**
     * Reused across messages. onUserInput compares the number of parameters with its field count.
     */
    private DiagnosticMessage.SInputMessage lastSInputMessage;

    protected PtSinputProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage message, DAVMNotification notification) {
        lastSharedMessage = message;

        if (lastSInputMessage != null) {
            lastSInputMessage.fields = null;
        } else {
            lastSInputMessage = new DiagnosticMessage.SInputMessage();
        }

        lastSInputMessage.title = message.getHeader().getTitle();

        message.getHeader().getFixedHeader().getFlag();
        int h = message.getHeader().getFixedHeader().getItemCount();

        lastSInputMessage.fields = null;
        List<DiagnosticMessage.InputMessage.InputField> items = new ArrayList<DiagnosticMessage.InputMessage.InputField>();

        /* Smart Input */
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        // Each field is a title string, a default string, and one byte that is read and discarded.
        for (int i = 0; i < h; ++i) {
            String inputTitle = finder.nextCString("UTF-8");
            // The marker ends field reading, and the image URL and content text are read right
            // after the prompt string. With an item count of 3 and the marker second, only one
            // field results.
            if(inputTitle.startsWith("@PROMPT")) {
                lastSInputMessage.prompt = finder.nextCString("UTF-8");
                break;
            }

            String defaultValue = finder.nextCString("UTF-8");
            finder.nextByte();
            DiagnosticMessage.InputMessage.InputField f0 = new DiagnosticMessage.InputMessage.InputField();
            f0.defaultValue = new String[1];
            f0.defaultValue[0] = defaultValue;
            f0.enabled = true;
            f0.fieldText = inputTitle;
            f0.fieldType = DiagnosticMessage.InputMessage.FieldType.TEXT;
            items.add(f0);
        }
        // The array is sized to the fields actually read, which can be fewer than h.
        lastSInputMessage.fields = new DiagnosticMessage.InputMessage.InputField[items.size()];
        items.toArray(lastSInputMessage.fields);
        items.clear();

        //resolve the url of the picture
        lastSInputMessage.imgUrl = finder.nextCString("UTF-8");
        lastSInputMessage.contentText = finder.nextCString("UTF-8");

        String json = JSON.toJSONString(lastSInputMessage);

        sendDiagnosisMessageToFrontEnd(json, 31);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage message, DummyDAVMNotification notification) {
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput input) {

        // Other keys return false and nothing is sent.
        if (input.getKey() != 1 && input.getKey() != 2 && input.getKey() != 65532) {
            return false;
        }

        // Key 2, key 65532, missing parameters, or a parameter count that differs from the field
        // count all send 65532 as the selected index and leave the body unchanged.
        if (input.getKey() != 1 || input.getParameters() == null || input.getParameters().length != lastSInputMessage.fields.length) {
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(65532);
        } else {
            ByteBuf bb = PooledByteBufAllocator.DEFAULT.buffer();
            for (int i = 0; i < lastSInputMessage.fields.length; ++i) {
                try {
                    // Each value is encoded as a C string in the charset that matches the user's
                    // culture and appended. An unsupported charset only skips that value.
                    bb.writeBytes(ByteUtils.convertCStringBytes(input.getParameters()[i], MiscUtils.cultureToCharsetName(getContext().getApplicationSettings().getUserProfile().getCulture())));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // If nothing was written, the body becomes a single zero byte instead of being empty.
            // The pooled buffer is released once its bytes are copied out.
            if (bb.readableBytes() > 0) {
                lastSharedMessage.setBody(ByteBufUtil.getBytes(bb));
            } else {
                lastSharedMessage.setBody(new byte[]{0});
            }
            bb.release();
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(0);
        }

        sendSharedMessageToDAVM(lastSharedMessage);

        return true;
    }

    @Override
    protected void onEnter(int preType) {

    }

    @Override
    protected void onExit(int curType) {

    }
}
