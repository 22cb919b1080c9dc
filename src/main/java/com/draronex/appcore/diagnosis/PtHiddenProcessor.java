/*
 * Turns a DAVM message that describes a hidden-function screen into JSON for the front end, and
 * returns user changes to DAVM. onProcess decodes the body in a fixed order: prompt, two hex
 * blobs, then list or checkbox fields, a second prompt and the buttons. It posts the result with
 * code 22. onUserInput writes option changes into the saved message's header and body, then sends
 * that message back with the pressed key. Both steps share the last message and the parsed screen,
 * which is why onProcess must run before any input is handled.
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

public class PtHiddenProcessor extends DiagnosisProcessor {

    private SharedMessage lastSharedMessage;
    private DiagnosticMessage.HiddenFuncMessage lastHiddenFuncMessage;

    protected PtHiddenProcessor(ProcessorContext context, int id) {
        super(context, id);
    }

    @Override
    protected void onEnter(int previousID) {
        this.lastHiddenFuncMessage = null;
        this.lastSharedMessage = null;
    }

    @Override
    protected void onExit(int nextID) {
        this.lastHiddenFuncMessage = null;
        this.lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage message, DAVMNotification notification) {
        this.lastSharedMessage = message;

        // The reused object has each field nulled first, so nothing from the previous screen
        // survives if parsing stops early.
        if (this.lastHiddenFuncMessage != null) {
            this.lastHiddenFuncMessage.binData = null;
            this.lastHiddenFuncMessage.buttons = null;
            this.lastHiddenFuncMessage.fields = null;
            this.lastHiddenFuncMessage.dataSource = null;
            this.lastHiddenFuncMessage.prompt = null;
            this.lastHiddenFuncMessage.functionData = null;
            this.lastHiddenFuncMessage.title = null;
        } else {
            this.lastHiddenFuncMessage = new DiagnosticMessage.HiddenFuncMessage();
        }
        this.lastHiddenFuncMessage.title = message.getHeader().getTitle();
        this.lastHiddenFuncMessage.functionData = new DiagnosticMessage.HiddenFuncMessage.FunctionData();
        this.lastHiddenFuncMessage.dataSource = new DiagnosticMessage.HiddenFuncMessage.DataSource();
        this.lastHiddenFuncMessage.dataSource.selectCount = message.getHeader().getFixedHeader().getFocusIndex();
        this.lastHiddenFuncMessage.dataSource.selectIndex = message.getHeader().getFixedHeader().getItemIndex();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());


        // Any read error is caught and printed, and the partly filled screen is still posted
        // below.
        try {
            this.lastHiddenFuncMessage.functionData.prompt = finder.nextCString("UTF-8");
            this.lastHiddenFuncMessage.functionData.hexContent = MiscUtils.byteArrayToHexString(finder.nextArray());
            this.lastHiddenFuncMessage.dataSource.hexContent = MiscUtils.byteArrayToHexString(finder.nextArray());
            // The number of fields comes from the header item count; the slots after an unknown
            // field type stay null.
            int fieldCount = message.getHeader().getFixedHeader().getItemCount();
            this.lastHiddenFuncMessage.fields = new DiagnosticMessage.InputMessage.InputField[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                int ftype = finder.nextByte();
                DiagnosticMessage.InputMessage.InputField field = new DiagnosticMessage.InputMessage.InputField();
                if (ftype == 1) { // Field Type - LIST
                    field.fieldType = DiagnosticMessage.InputMessage.FieldType.LIST;
                    field.fieldText = finder.nextCString("UTF-8");
                    // A 16-bit count of option strings follows, then a 16-bit index that picks the
                    // selected one among them.
                    int count = finder.nextShort();
                    field.defaultValue = new String[count];
                    for (int j = 0; j < count; j++) {
                        field.defaultValue[j] = finder.nextCString("UTF-8");
                    }
                    field.selectedValue = field.defaultValue[finder.nextShort()];
                } else if (ftype == 0) { // Field Type - CHECKBOX
                    field.fieldType = DiagnosticMessage.InputMessage.FieldType.CHECKBOX;
                    // Checkbox layout: tips string (skipped), label, then one state byte stored as
                    // "1" or "0".
                    finder.nextCString("UTF-8"); // tips text, not used
                    field.fieldText = finder.nextCString("UTF-8");
                    field.defaultValue = new String[]{finder.nextByte() > 0 ? "1" : "0"};
                } else {
                    // An unknown type ends the field loop without reading its enabled byte, and
                    // the prompt and buttons are then read from wherever the reader stopped.
                    break;
                }
                field.enabled = finder.nextByte() > 0;
                this.lastHiddenFuncMessage.fields[i] = field;
            }

            this.lastHiddenFuncMessage.prompt = finder.nextCString("UTF-8");
            // The number of buttons comes from the header; each button is a label followed by an
            // enabled byte.
            int buttonCount = message.getHeader().getFixedHeader().getButton();
            this.lastHiddenFuncMessage.buttons = new DiagnosticMessage.DTCMessage.ButtonItem[buttonCount];
            for (int i = 0; i < buttonCount; i ++) {
                DiagnosticMessage.DTCMessage.ButtonItem button = new DiagnosticMessage.DTCMessage.ButtonItem();
                button.text = finder.nextCString("UTF-8");
                button.enabled = finder.nextByte() > 0;
                this.lastHiddenFuncMessage.buttons[i] = button;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        String json = JSON.toJSONString(lastHiddenFuncMessage);
        getContext().getGlobalDiagnosticMessage().setBody(json);
        getContext().getGlobalDiagnosticMessage().setCode(22);
        getContext().postDiagnosticMessageToFrontEnd();

    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient client, SharedMessage message, DummyDAVMNotification notification) {
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        // Reply body for a value change: checkbox is {0, state, 0}, list is {1, high byte, low
        // byte} of the chosen index.
        byte[] buffer = new byte[3];
        boolean haveParameter = (input.getParameters() != null && input.getParameters().length > 0);
        if (haveParameter) {
            // 65518: option item index changed, 65519: option item value changed
            if (input.getKey() == 65518) {
                this.lastSharedMessage.getHeader().getFixedHeader().setItemIndex(Integer.valueOf(input.getParameters()[0]));
            } else if (input.getKey() == 65519) {
                int optionIndex = Integer.valueOf(input.getParameters()[0]);
                this.lastSharedMessage.getHeader().getFixedHeader().setItemIndex(optionIndex);
                // parameters[0] is the field index, which must match the fields parsed by
                // onProcess; parameters[1] is the new value.
                DiagnosticMessage.InputMessage.InputField theOption = lastHiddenFuncMessage.fields[optionIndex];
                if (theOption.fieldType == DiagnosticMessage.InputMessage.FieldType.CHECKBOX) {
                    buffer[0] = 0;
                    buffer[1] = (byte)(Integer.valueOf(input.getParameters()[1]) > 0 ? 1 : 0);
                    buffer[2] = 0;
                } else {
                    // The value is cut to 16 bits and stored big-endian: 300 is 0x012C, giving {1,
                    // 0x01, 0x2C}.
                    int sv = Integer.valueOf(input.getParameters()[1]) & 0xFFFF;
                    buffer[0] = 1;
                    buffer[1] = (byte)((sv & 0xFF00) >> 8);
                    buffer[2] = (byte)(sv & 0xFF);
                }
                this.lastSharedMessage.setBody(buffer);
            }
        }

        // Every path ends here, including input with no parameters, which sends the message
        // unchanged apart from the key.
        this.lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
        sendSharedMessageToDAVM(this.lastSharedMessage);
        return true;
    }

}
