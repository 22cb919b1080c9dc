/*
 * Builds a multi-field input form from a message body, posts it to the front end as a JSON
 * InputMessage with code 6, and writes the user's answer back into the same shared message for the
 * DAVM. The body is a run of records, each a label, a value and an enable byte. A value containing
 * '|' becomes a list field, and a label starting with "@PROMPT" ends the fields and supplies the
 * prompt. onEnter and onExit clear the stored message, so onProcess must run before any input is
 * handled.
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

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PtMultInputProcessor extends DiagnosisProcessor {

    /**
     * Message from the latest onProcess, which onUserInput edits and sends back.
     */
    private SharedMessage lastSharedMessage;
    private DiagnosticMessage.InputMessage lastInputMessage;

    protected PtMultInputProcessor(ProcessorContext context, int type) {
        super(context, type);
    }

    @Override
    protected void onEnter(int lastType) {
        lastSharedMessage = null;
        lastInputMessage = null;
    }

    @Override
    protected void onExit(int nextType) {
        lastSharedMessage = null;
        lastInputMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient davmClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        lastSharedMessage = sharedMessage;

        DiagnosticMessage.InputMessage inputMessage = new DiagnosticMessage.InputMessage();
        inputMessage.title = sharedMessage.getHeader().getTitle();

        // The item count caps how many records are read, but a prompt record or a parse error ends
        // the loop earlier.
        int fieldCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        ByteUtils.Finder f = new ByteUtils.Finder();
        f.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        List<DiagnosticMessage.InputMessage.InputField> listFields = new ArrayList<DiagnosticMessage.InputMessage.InputField>();

        for (int i = 0; i < fieldCount; i++) {
            try {
                String text = f.nextCString("UTF-8");
                // The string after "@PROMPT" becomes the form prompt, and any records after it are
                // not read.
                if (text.startsWith("@PROMPT")) {
                    String prompt = f.nextCString("UTF-8");
                    inputMessage.prompt = prompt;
                    break;
                } else {
                    DiagnosticMessage.InputMessage.InputField field = new DiagnosticMessage.InputMessage.InputField();
                    field.fieldText = text;

                    String value = f.nextCString("UTF-8");
                    // Each record ends with one byte; any non-zero value enables the field.
                    int enable = f.nextByte() & 0xFF;

                    if (value.indexOf("|") >= 0) {
                        field.fieldType = DiagnosticMessage.InputMessage.FieldType.LIST;

                        String[] arrayValues = TextUtils.split(value, "\\|");
                        List<String> listValues = new ArrayList<String>();
                        int selectedDefaultIndex = -1;
                        // An option starting with '@' marks the default: its remainder becomes
                        // selectedValue and it is left out of the options. e.g. "A|@B|C" gives
                        // options [A, C] and selection "B".
                        for (int j = 0; j < arrayValues.length; j++) {
                            if (arrayValues[j].startsWith("@")) {
                                if (arrayValues[j].length() > 1) {
                                    field.selectedValue = arrayValues[j].substring(1);
                                } else {
                                    field.selectedValue = "";
                                }
                                selectedDefaultIndex = j;
                            } else {
                                listValues.add(arrayValues[j]);
                            }
                        }

                        if (selectedDefaultIndex > -1) {
                            // A bare "@" leaves the value empty, so the option at the marker's own
                            // position among the remaining options is chosen. e.g. "A|B|@|C" gives
                            // options [A, B, C] and picks "C".
                            if (TextUtils.isEmpty(field.selectedValue) && (selectedDefaultIndex < listValues.size())) {
                                field.selectedValue = listValues.get(selectedDefaultIndex);
                            }

                        } else {
                            // Without any marker the first option is selected, or "" if there are
                            // none.
                            if (listValues.size() > 0) {
                                field.selectedValue = listValues.get(0);
                            } else {
                                field.selectedValue = "";
                            }
                        }

                        field.defaultValue = new String[listValues.size()];
                        if (listValues.size() > 0) {
                            listValues.toArray(field.defaultValue);
                        }
                        field.enabled = enable != 0;

                        listValues.clear();


                    } else {
                        field.fieldType = DiagnosticMessage.InputMessage.FieldType.TEXT;
                        // A value without '|' is a single text field whose one default is the
                        // value itself.
                        field.defaultValue = new String[]{value};
                        field.enabled = enable != 0;
                    }
                    listFields.add(field);
                }

            } catch (Exception e) {
                // Parsing stops at the first error, and fields read so far are still posted.
                e.printStackTrace();

                break;
            }
        }

        inputMessage.fields = new DiagnosticMessage.InputMessage.InputField[listFields.size()];
        if (inputMessage.fields.length > 0) {
            listFields.toArray(inputMessage.fields);
        }

        lastInputMessage = inputMessage;

        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(inputMessage));
        getContext().getGlobalDiagnosticMessage().setCode(6);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmClient, SharedMessage sharedMessage, DummyDAVMNotification davmNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Only header types 5, 6, 7, 17, 18 and 19 are handled here, using the user profile's
        // culture. Any other type returns false and sends nothing.
        int messageType = lastSharedMessage.getHeader().getFixedHeader().getType();
        switch (messageType) {
            case 5:
            case 6:
            case 7:
            case 17:
            case 18:
            case 19:
            {
                String culture = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                processMultiInput(userInput.getKey(), userInput.getParameters(), culture);
            }
            return true;

            default:
                break;

        }

        return false;
    }

    private boolean processMultiInput(int keyCode, String[] parameters, String culture) {
        // Only key 0xFFFA with at least one parameter replaces the body, and only when
        // buildMessageBody returns non-null bytes; otherwise the old body is resent.
        if ((parameters != null) && (parameters.length > 0) && (keyCode == 0xFFFA)) {
            byte[] messageBytes = buildMessageBody(parameters, culture);
            if ((messageBytes != null)) {
                lastSharedMessage.setBody(messageBytes);
            }
        }
        // 65530 equals 0xFFFA, so this confirm key is sent as selected index 0, while any other
        // key is sent as its own value.
        if (keyCode == 65530) {
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(0);
        } else {
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(keyCode);
        }
        // Reserialised into the shared global buffer, stamped with the current time, and posted to
        // the DAVM with those bytes as content.
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }

}
