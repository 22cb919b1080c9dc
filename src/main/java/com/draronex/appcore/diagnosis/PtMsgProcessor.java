/*
 * Shows text messages and VIN detail messages and answers the DAVM by unlocking it with a key code
 * through controlDavm. onProcess sends flag 16 to the VIN path and every other flag to the text
 * path. Flags 0x0e and 0x0f also unlock at once, with the exit key if an ESC is pending. Shown
 * text is deduplicated by flag, item index and text, so repeats of one message are not posted
 * again. onUserInput and onProcess share isEscPressed: a first ESC is only recorded, and it takes
 * effect on the next 0x0e or 0x0f message.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.common.VinScanPathManager;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.io.UnsupportedEncodingException;

public class PtMsgProcessor extends DiagnosisProcessor {
    /**
     * Last text posted; empty means the next text is never treated as a repeat.
     */
    private String lastText = "";
    /**
     * One message object is reused and mutated on every call, and getLastMsgMessage returns that
     * same object.
     */
    private DiagnosticMessage.MessageMessage lastMsgMessage;
    /**
     * Created lazily and re-pointed at each message body before reading.
     */
    private ByteUtils.Finder finder;
    /**
     * Set by a first ESC press and cleared once an exit unlock has been issued for a 0x0e or 0x0f
     * message.
     */
    private boolean isEscPressed;
    /**
     * Index of the last posted text, reset on enter together with lastText.
     */
    int lastindex=-100;
    protected PtMsgProcessor(ProcessorContext context, int type) {
        super(context, type);

    }

    public DiagnosticMessage.MessageMessage getLastMsgMessage() {
        return lastMsgMessage;
    }

    @Override
    protected void onEnter(int lastType) {
        isEscPressed = false;
        lastText = "";
        lastindex=-100;
    }

    @Override
    protected void onExit(int nextType) {
    }

    @Override
    protected void onProcess(DAVMServiceClient davmClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        int flag = sharedMessage.getHeader().getFixedHeader().getFlag();
        // For these flags the DAVM is unlocked before the message is shown, and display still runs
        // below.
        if (flag == 0x0f || flag == 0x0e) {
            if (isEscPressed) {
                unlock(0xFFFC);//退出
            } else {
                unlock(0xFFF9);//下一个
            }
            if (isEscPressed) {
                isEscPressed = false;
            }
        }
        if (flag == 16) {
            processVinDetailMsg(davmClient, sharedMessage, davmNotification);
        } else {
            processMessageMsg(davmClient, sharedMessage, davmNotification);
        }

    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmClient, SharedMessage sharedMessage, DummyDAVMNotification davmNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Every key first pops the last data-stream path entry and clears lastText, so the next
        // message is shown even if its text repeats.
        DataStreamActivityRpc.removeLastPath();
        lastText = "";
        final boolean ESC_PRESSED_KEY_CODE = true;
        final int ESC_KEY_CODE = 0xFFFC;
        // A first ESC only sets the flag and sends nothing. A second ESC while the flag is set, or
        // any other key, unlocks with that key.
        if ((isEscPressed != ESC_PRESSED_KEY_CODE)
                && (userInput.getKey() == ESC_KEY_CODE)) {
            isEscPressed = true;
        } else {
            unlock(userInput.getKey());
        }
        return true;
    }

    private void unlock(int selectedKey) {
        getContext().controlDavm("UNLOCK_WITH_SELECTED_KEY", String.valueOf(selectedKey));
    }

    /**
     * VIN details are built and posted only in run mode 1; in every mode the DAVM is unlocked with
     * key 1 afterwards.
     */
    private void processVinDetailMsg(DAVMServiceClient davmClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        int flag = sharedMessage.getHeader().getFixedHeader().getFlag();

        DiagnosticMessage.VinDetailMessage vinDetailMessage = new DiagnosticMessage.VinDetailMessage();
        vinDetailMessage.flag = flag;
        vinDetailMessage.title = sharedMessage.getHeader().getTitle();
        vinDetailMessage.vin = getContext().getCurrentVin();
        if (finder == null) {
            finder = new ByteUtils.Finder();
        }
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        if (getContext().getCurrentRunMode() == 1) {
            try {
                // The body holds two C-strings in order: the text, then the scan path. The path
                // becomes the current scan path and is stored against the current VIN.
                vinDetailMessage.text = finder.nextCString("UTF-8");
                getContext().setCurrentScanPath(finder.nextCString("UTF-8"));
                vinDetailMessage.scanPath = getContext().getCurrentScanPath();
                VinScanPathManager.storeVinScanPathData(getContext().getContext(), vinDetailMessage.vin, vinDetailMessage.scanPath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String vinDetailMsg = vinDetailMessage.toJsonString();
            byte[] vinDetailMsgBytes = null;
            try {
                vinDetailMsgBytes = vinDetailMsg.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Posted as UTF-8 bytes of the JSON with codes 121 and 4; if encoding fails the array
            // stays null.
            getContext().postDiagnosticUserMessageToFrontEnd(121, 4, vinDetailMsgBytes);
        }

        unlock(0x0001);
    }

    private void processMessageMsg(DAVMServiceClient davmClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        if (lastMsgMessage == null) {
            lastMsgMessage = new DiagnosticMessage.MessageMessage();
        }
        lastMsgMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(sharedMessage.getHeader().getTitle());
        int flag = sharedMessage.getHeader().getFixedHeader().getFlag();
        int index = sharedMessage.getHeader().getFixedHeader().getItemIndex();
        // A repeated 0x0e message with the same item index is dropped before the body is read,
        // leaving flag and index unchanged.
        if (flag == 0x0e && lastMsgMessage.flag == flag
                && lastMsgMessage.index == index) {
            return;
        }
        lastMsgMessage.flag = flag;
        lastMsgMessage.index = index;

        if (finder == null) {
            finder = new ByteUtils.Finder();
        }
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        try {
            lastMsgMessage.text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            // Flag and index are already updated at this point. A text equal to the last non-empty
            // text with the same index returns without posting.
            if (!TextUtils.isEmpty(lastText)
                    && lastText.equals(lastMsgMessage.text)
                    && lastindex==index
                    ) {
                return;
            }

            lastindex = index;
            lastText = lastMsgMessage.text;
            Log.d("MSG", ">>>>>>>" + lastMsgMessage.text);
        } catch (Exception e) {
            e.printStackTrace();
            lastMsgMessage.text = "";
        }

        // With the data-stream screen active the object goes straight to it. Otherwise it is sent
        // as JSON with null fields kept, under code 4.
        if (DataStreamActivityRpc.getActivityState()) {
            DataStreamActivityRpc.send(lastMsgMessage);
        } else {
            String json = JSON.toJSONString(lastMsgMessage,
                    SerializerFeature.WriteMapNullValue);
            if (json != null && json.length() > 0) {
                // A literal backslash followed by r, n or t in the text serialises as an escaped
                // backslash. The rewrite turns it into a JSON escape, so the front end decodes a
                // real carriage return, newline or tab; e.g. the two characters \n become a line
                // break.
                if(  json.contains("\\\\r"))
                {
                    json=   json.replace("\\\\r","\\r");
                }
                if(  json.contains("\\\\n"))
                {
                    json=   json.replace("\\\\n","\\n");
                }
                if(  json.contains("\\\\t"))
                {
                    json=   json.replace("\\\\t","\\t");
                }
            }
            getContext().getGlobalDiagnosticMessage().setBody(json);

            getContext().getGlobalDiagnosticMessage().setCode(4);
            getContext().postDiagnosticMessageToFrontEnd();
        }
    }

}
