/*
 * Turns a form packet into a JSON input message for the front end and returns the user's entries
 * in that same packet. onProcess reads the title and item count from the header and walks the body
 * with a ByteUtils.Finder, building one LIST or CHECKBOX field per entry plus an optional TEXT
 * prompt, then posts the result with code 33. The packet is kept in lastSharedMessage, so
 * onUserInput needs an earlier onProcess call; a zero key rewrites that packet's body from the
 * entered values and sends it to the DAVM side.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * PTForm输入处理器
 */
public class PtFormProcessor extends DiagnosisProcessor {
    /**
     * 上一包消息
     */
    private SharedMessage lastSharedMessage;

    protected PtFormProcessor(ProcessorContext context, int element) {
        super(context, element);
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage,
                             DAVMNotification notification) {
        // Kept so that processMultiInput can rewrite and resend this same packet when the user
        // confirms.
        lastSharedMessage = sharedMessage;

        // 读标题
        String title = sharedMessage.getHeader().getTitle();

        // 读列表项
        int inputFieldCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        String fieldText;
        String defaultValue;
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        DiagnosticMessage.InputMessage inputMessage = new DiagnosticMessage.InputMessage();
        inputMessage.title = title;

        List<DiagnosticMessage.InputMessage.InputField> inputFields = new ArrayList<>();
        String[] defaultValues;
        boolean isRequired;
        boolean enabled;
        // Only count - 1 entries are read as fields, each as an attribute byte, a label, a default
        // string and an enabled byte. The last counted entry is read after the loop as the prompt
        // pair.
        for(int i=0; i<inputFieldCount - 1; i++) {
            byte attribute = finder.nextByte();
            fieldText = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            defaultValue = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            enabled = finder.nextByte() > 0;

            // Bit 7 clear marks the field required, and the low seven bits pick the kind: 2 is a
            // checkbox and any other value is a list. For example, 0x82 is an optional checkbox
            // and 0x01 is a required list.
            isRequired = (attribute & (1 << 7)) == 0;
            // The pattern is a regex, so this splits on a literal pipe. An empty string gives no
            // entries, which is why the first element is checked before use.
            defaultValues = TextUtils.split(defaultValue, "\\|");
            DiagnosticMessage.InputMessage.InputField inputField;
            if ((attribute & 0x7F) != 2) {
                inputField = new DiagnosticMessage.InputMessage.InputField();
                inputField.fieldType = DiagnosticMessage.InputMessage.FieldType.LIST;
                inputField.defaultValue = defaultValues;
                inputField.fieldText = fieldText;
                String head = defaultValues.length > 0 ? defaultValues[0] : "";
                // A leading '@' holds the preselected value ahead of the options. With "@B|A|B|C",
                // selectedValue is "B" and the options are A, B, C. With "@B" alone, the options
                // become null. With a bare "@", the selection is empty and the options keep every
                // entry.
                if(head.startsWith("@")) {
                    // 获取selectedValue
                    String selectedValue = head.substring(head.indexOf("@") + 1);
                    if(!TextUtils.isEmpty(selectedValue)) {
                        inputField.selectedValue = selectedValue;
                        if(defaultValues.length >= 2) {
                            // 获取defaultValue
                            inputField.defaultValue = new String[defaultValues.length - 1];
                            System.arraycopy(defaultValues, 1, inputField.defaultValue, 0, inputField.defaultValue.length);
                        }
                        else
                            inputField.defaultValue = null;
                    }
                    else
                        inputField.selectedValue = "";
                }
                else
                    inputField.selectedValue = "";
            }
            else {
                inputField = new DiagnosticMessage.InputMessage.InputField();
                inputField.fieldType = DiagnosticMessage.InputMessage.FieldType.CHECKBOX;
                inputField.fieldText = fieldText;
                // For a checkbox, the '@' is stripped from the first entry in place, so "@1"
                // becomes "1"; the selection still starts as "0".
                if(defaultValues.length > 0 && defaultValues[0].startsWith("@")) {
                    String checkedValue = defaultValues[0].substring(defaultValues[0].indexOf("@") + 1);
                    if(!TextUtils.isEmpty(checkedValue)) {
                        defaultValues[0] = checkedValue;
                    }
                }
                inputField.defaultValue = defaultValues;
                inputField.selectedValue = "0";
            }

            inputField.enabled = enabled;
            inputField.isRequired = isRequired;
            inputFields.add(inputField);
        }

        // 读@PROMPT
        fieldText = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
        defaultValue = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
        if(fieldText.equals("@PROMPT") && defaultValue.length() > 0) {
            DiagnosticMessage.InputMessage.InputField inputField = new DiagnosticMessage.InputMessage.InputField();
            inputField.fieldType = DiagnosticMessage.InputMessage.FieldType.TEXT;
            inputField.fieldText = defaultValue;
            inputField.isRequired = false;
            inputField.selectedValue = "";
            inputField.enabled = true;
            inputFields.add(inputField);
        }

        inputMessage.fields = new DiagnosticMessage.InputMessage.InputField[inputFields.size()];
        // When no field was built, the copy is skipped and a zero-length array is sent.
        if(inputMessage.fields.length > 0)
            inputFields.toArray(inputMessage.fields);

        // 返回包
        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(inputMessage));
        getContext().getGlobalDiagnosticMessage().setCode(33);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage,
                                  DummyDAVMNotification notification) {
        // Reuses the real parsing with no client or notification, since onProcess reads only the
        // packet.
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Key 0 confirms the form with the entered values, and any other key is passed to unlock
        // unchanged; every input is reported as handled.
        if(userInput.getKey() == 0)
            processMultiInput(0, userInput.getParameters());
        else
            getContext().unlock(userInput.getKey());
        return true;
    }

    @Override
    protected void onEnter(int fromType) {
    }

    @Override
    protected void onExit(int toType) {
    }

    /**
     * 多项输入被确认
     * @param selectedIndex 选中的项
     */
    private boolean processMultiInput(int selectedIndex, String[] parameters) {
        byte[] bodyData = null;
        // If no parameters are given, or encoding with the user's culture yields null, the body
        // stored by onProcess is sent unchanged.
        if(parameters != null && parameters.length > 0) {
            bodyData = buildMessageBody(parameters, getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment()
                    .getSettings().getUserProfile().getCulture());
            if(bodyData != null)
                lastSharedMessage.setBody(bodyData);
        }

        // The selected index (always 0 from onUserInput) is written into the header first. The
        // whole packet is then serialized into the shared global buffer, time-stamped, and its
        // bytes are copied into the DAVM parameter before posting.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(selectedIndex);
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();

        return true;
    }
}
