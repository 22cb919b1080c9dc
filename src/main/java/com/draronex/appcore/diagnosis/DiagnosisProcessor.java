package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the processors of one screen (pt) type. V1DiagnosisProcessor calls onEnter when the
 * engine switches to this type, onProcess/onProcessDummy for each frame of it, onUserInput for
 * the user's answers while it is current, and onExit when the engine leaves it.
 */
public abstract class DiagnosisProcessor {
    private static final String TAG = "DiagnosisProcessor";

    private final ProcessorContext context;
    private final int ptType;

    protected DiagnosisProcessor(ProcessorContext context, int ptType) {
        this.context = context;
        this.ptType = ptType;
    }

    public ProcessorContext getContext() {
        return context;
    }

    public int getPtType() {
        return ptType;
    }

    protected abstract void onEnter(int lastPtType);

    protected abstract void onExit(int nextPtType);

    protected abstract void onProcess(DAVMServiceClient client, SharedMessage message, DAVMNotification notification);

    protected abstract void onProcessDummy(DAVMDummyServiceClient client, SharedMessage message, DummyDAVMNotification notification);

    /**
     * True when the input was taken.
     */
    protected abstract boolean onUserInput(UserInput input);

    /**
     * Posts a JSON body with its code to the front end through the context's global message.
     */
    protected void sendDiagnosisMessageToFrontEnd(String body, int code) {
        context.getGlobalDiagnosticMessage().setBody(body);
        context.getGlobalDiagnosticMessage().setCode(code);
        context.postDiagnosticMessageToFrontEnd();
    }

    /**
     * Sends the message back to the engine as the reply to its screen.
     */
    protected void sendSharedMessageToDAVM(SharedMessage message) {
        ByteBuf buffer = context.getGlobalBuffer();
        message.writeBuffer(buffer);
        context.getGlobalDavmParameter().setMessageTime(new Date());
        context.getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(buffer));
        context.postMessageToDAVMAutoReset();
    }

    /**
     * The values as consecutive C strings in the culture's charset; a null value is sent as an
     * empty string. Null when the charset cannot encode them.
     */
    protected byte[] buildMessageBody(String[] values, String culture) {
        if (values == null) {
            return null;
        }
        String charsetName = MiscUtils.cultureToCharsetName(culture);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (String value : values) {
                out.write(ByteUtils.convertCStringBytes(value == null ? "" : value, charsetName));
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot encode body: " + e.getMessage());
            return null;
        }
        return out.toByteArray();
    }

    /**
     * The value as one C string in the culture's charset; null when it cannot be encoded.
     */
    protected byte[] buildCStringBody(String value, String culture) {
        try {
            return ByteUtils.convertCStringBytes(value == null ? "" : value, MiscUtils.cultureToCharsetName(culture));
        } catch (IOException e) {
            Log.e(TAG, "cannot encode body: " + e.getMessage());
            return null;
        }
    }

    /**
     * One answer of the user: a key (item index or one of the 0xFFxx keys), its parameters, and
     * the pt type it was meant for (-1 when not given). Once consumed it is no longer valid.
     */
    public static class UserInput {
        private int ptType = -1;
        private final int key;
        private final String[] parameters;
        private volatile boolean consumed;

        public UserInput(int key, String[] parameters) {
            this.key = key;
            this.parameters = parameters;
        }

        public UserInput(int ptType, int key, String[] parameters) {
            this(key, parameters);
            this.ptType = ptType;
        }

        public int getKey() {
            return key;
        }

        public String[] getParameters() {
            return parameters;
        }

        /**
         * The parameters as numbers, a non-number giving 0; null when there are none.
         */
        public int[] getIntParameters() {
            if (parameters == null) {
                return null;
            }
            int[] values = new int[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                values[i] = parseInt(parameters[i], 0);
            }
            return values;
        }

        /**
         * The parameters that are numbers, in order; never null.
         */
        public int[] getIntParametersEx() {
            List<Integer> list = new ArrayList<>();
            if (parameters != null) {
                for (String parameter : parameters) {
                    try {
                        list.add(Integer.parseInt(parameter.trim()));
                    } catch (Exception e) {
                        // not a number: left out
                    }
                }
            }
            int[] values = new int[list.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = list.get(i);
            }
            return values;
        }

        private static int parseInt(String text, int defaultValue) {
            try {
                return Integer.parseInt(text.trim());
            } catch (Exception e) {
                return defaultValue;
            }
        }

        public int getPtType() {
            return ptType;
        }

        public void setPtType(int ptType) {
            this.ptType = ptType;
        }

        public boolean isValid() {
            return !consumed;
        }

        public void consume() {
            consumed = true;
        }
    }
}
