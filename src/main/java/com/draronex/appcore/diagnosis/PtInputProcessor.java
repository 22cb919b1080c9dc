/*
 * Turns an input request from the diagnostic VM into a single-field form for the front end and
 * sends the user's entry back. onProcess saves the request, chooses a field type from the header
 * flag, reads the prompt and default value from the body, stores the form, and posts it as JSON
 * with code 5. onUserInput later writes the answer into the saved message and posts it to the VM.
 * onEnter and onExit clear both saved messages, so an input must arrive between a request and the
 * next exit.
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

public class PtInputProcessor extends DiagnosisProcessor {
    private DiagnosticMessage.InputMessage lastInputMessage;
    private SharedMessage lastSharedMessage;

    protected PtInputProcessor(ProcessorContext processorContext, int ptType) {
        super(processorContext, ptType);
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onEnter(int ptType) {
        this.lastSharedMessage = null;
        this.lastInputMessage = null;
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onExit(int ptType) {
        this.lastSharedMessage = null;
        this.lastInputMessage = null;
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onProcess(DAVMServiceClient dAVMServiceClient, SharedMessage sharedMessage, DAVMNotification dAVMNotification) {
        this.lastSharedMessage = sharedMessage;
        ByteUtils.Finder finder = new ByteUtils.Finder();
        DiagnosticMessage.InputMessage inputMessage = new DiagnosticMessage.InputMessage();
        inputMessage.fields = new DiagnosticMessage.InputMessage.InputField[1];
        inputMessage.fields[0] = new DiagnosticMessage.InputMessage.InputField();
        inputMessage.title = sharedMessage.getHeader().getTitle();
        int flag = sharedMessage.getHeader().getFixedHeader().getFlag();
        int itemCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        // Flag 80 is treated as 88, which selects HEX. Any other flag is used as given. Flags not
        // listed in any group fall back to TEXT.
        int inputFlag = 88;
        if (flag != 80) {
            inputFlag = flag;
        }
        if (inputFlag == 68 || inputFlag == 100 || inputFlag == 78 || inputFlag == 110 || inputFlag == 70 || inputFlag == 102) {
            inputMessage.fields[0].fieldType = DiagnosticMessage.InputMessage.FieldType.NUMERIC;
        } else if (inputFlag == 88 || inputFlag == 120 || inputFlag == 72 || inputFlag == 104) {
            inputMessage.fields[0].fieldType = DiagnosticMessage.InputMessage.FieldType.HEX;
        } else if (inputFlag == 65 || inputFlag == 97 || inputFlag == 67 || inputFlag == 99 || inputFlag == 85 || inputFlag == 76) {
            inputMessage.fields[0].fieldType = DiagnosticMessage.InputMessage.FieldType.NUMERICANDCHARACTER;
        } else if (inputFlag == 86 || inputFlag == 118 || inputFlag == 42 || inputFlag == 63) {
            inputMessage.fields[0].fieldType = DiagnosticMessage.InputMessage.FieldType.TEXT;
        } else if (inputFlag == 35) {
            inputMessage.fields[0].fieldType = DiagnosticMessage.InputMessage.FieldType.HEX_AND_DEC;
        } else {
            inputMessage.fields[0].fieldType = DiagnosticMessage.InputMessage.FieldType.TEXT;
        }
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        try {
            // The prompt text is read first, then the default value, and the default is
            // preselected. If a read fails, the remaining properties stay unset, but the form is
            // still posted.
            inputMessage.fields[0].fieldText = finder.nextCString("UTF-8");
            inputMessage.fields[0].defaultValue = new String[1];
            inputMessage.fields[0].defaultValue[0] = finder.nextCString("UTF-8");
            inputMessage.fields[0].selectedValue = inputMessage.fields[0].defaultValue[0];
            inputMessage.fields[0].enabled = true;
            // The header's item count is used as the maximum input length.
            inputMessage.fields[0].maxLen = itemCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.lastInputMessage = inputMessage;
        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(inputMessage));
        getContext().getGlobalDiagnosticMessage().setCode(5);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onProcessDummy(DAVMDummyServiceClient dAVMDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected boolean onUserInput(DiagnosisProcessor.UserInput userInput) {
        // Only message types 5, 6, 7, 17, 18 and 19 are answered; other types return false. A
        // request must have been saved by onProcess first.
        int type = this.lastSharedMessage.getHeader().getFixedHeader().getType();
        if (type != 5 && type != 6 && type != 7 && type != 18 && type != 17 && type != 19) {
            return false;
        }
        // The user's culture is passed along so the body encoding can depend on it.
        processSingleInput(userInput.getKey(), userInput.getParameters(), getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture());
        return true;
    }

    private boolean processSingleInput(int key, String[] parameters, String culture) {
        // For key 65532, or when there are no parameters, the body is left as received and only
        // the selected index changes. Otherwise parameters[0] is encoded, and a null result
        // becomes a single zero byte.
        if (key != 65532 && parameters != null && parameters.length > 0) {
            byte[] body = buildCStringBody(parameters[0], culture);
            if (body == null) {
                body = new byte[]{0};
            }
            if (body == null) {
                return false;
            }
            this.lastSharedMessage.setBody(body);
        }
        this.lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
        // The whole message is serialized into the shared global buffer. A copy of those bytes is
        // stored with the current time, and then the message is posted to the VM.
        this.lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }
}
