/*
 * Turns a menu message into a list of item texts, posts it to the front end as a JSON MenuMessage
 * with code 1, and sends the user's choice back in the same shared message. onProcess fills two
 * parallel lists: the texts shown and the raw item index each came from. onUserInput uses them to
 * map the position the user picked back to the index the message expects. onProcess must run
 * before onUserInput, because the reply rewrites the message stored there.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.bpic.BpicManager;
import com.draronex.appcore.recyclerview.activity.DataStreamActivityRpc;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;

public class PtMenuProcessor extends DiagnosisProcessor {

    /**
     * Texts of the non-empty items, in display order; position k here pairs with position k in
     * mListIndex.
     */
    ArrayList<String> mListMenu;
    /**
     * Raw item index of each displayed text, needed because empty items are skipped and positions
     * shift; e.g. items "A", "", "C" give texts [A, C] and indices [0, 2].
     */
    private ArrayList<Integer> mListIndex;
    /**
     * Message from the latest onProcess, reused as the reply so that its header and body go back
     * with only the selected index changed.
     */
    private SharedMessage lastSharedMessage;

    protected PtMenuProcessor(ProcessorContext context, int type) {
        super(context, type);
        mListMenu = new ArrayList<String>();
        mListIndex = new ArrayList<Integer>();
    }

    @Override
    protected void onEnter(int lastType) {
    }

    @Override
    protected void onExit(int nextType) {
    }

    @Override
    protected void onProcess(DAVMServiceClient davmClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        lastSharedMessage = sharedMessage;
        getContext().startLogTraceIfNecessary();

        // The header's item count sets how many C-strings are read from the body.
        int itemCount = sharedMessage.getHeader().getFixedHeader().getItemCount();

        DiagnosticMessage.MenuMessage menuMessage = new DiagnosticMessage.MenuMessage();
        menuMessage.title = sharedMessage.getHeader().getTitle();
        String culture = getContext().getCurrentPackage().getSelectedCulture();
        // Only for a culture name containing "cn" or "zh" is a garbled title swapped for the
        // current package text.
        if (culture.toLowerCase().contains("cn") || culture.toLowerCase().contains("zh")) {
            if (CommonUtils.isMessyCode(menuMessage.title)) {
                menuMessage.title = getContext().getCurrentPackage().getText();
            }
        }

        // Both lists are rebuilt on every message so that indices from an earlier menu never leak
        // into the mapping.
        mListMenu.clear();
        mListIndex.clear();

        ByteUtils.Finder f = new ByteUtils.Finder();
        f.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        // An exception on one item is printed and that item is dropped from both lists; the loop
        // goes on with the next item.
        for (int i = 0; i < itemCount; i++) {
            try {
                String text = f.nextCString("UTF-8");
                if (!TextUtils.isEmpty(text)) {
                    // A "<...>" tag is kept only when the text after the first '#' inside it, up
                    // to '>' or a second '#', is a BPIC id known to the BpicManager. In every
                    // other case the text is cut at '<'.
                    if (text != null && text.contains("<") && text.contains(">")) {
                        if (text.contains("#")) {
                            String bpicValue = text.substring(text.indexOf("<"));
                            // Example: "Oil<x#AB#y>" gives "<x#AB#y>", then "AB#y", then "AB"; if
                            // isBPIC("AB") is true the full text stays, otherwise it becomes
                            // "Oil".
                            String bpicValue2 = bpicValue.substring(bpicValue.indexOf("#") + 1, bpicValue.indexOf(">"));
                            if (bpicValue2.contains("#")) {
                                bpicValue2 = bpicValue2.substring(0, bpicValue2.indexOf("#"));
                            }

                            if (TextUtils.isEmpty(bpicValue2)) {
                                text = text.substring(0, text.indexOf("<"));
                            } else {
                                BpicManager bpicManager = getContext().getApplicationContext().getBpicManager();
                                if (bpicManager != null) {
                                    if (!bpicManager.isBPIC(bpicValue2)) {
                                        text = text.substring(0, text.indexOf("<"));
                                    }
                                } else {
                                    text = text.substring(0, text.indexOf("<"));
                                }
                            }
                        } else {
                            text = text.substring(0, text.indexOf("<"));
                        }
                    }
                    // Item text and raw index are added together, which keeps both lists the same
                    // length.
                    mListMenu.add(text);
                    mListIndex.add(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        menuMessage.items = new String[mListMenu.size()];
        menuMessage.items = mListMenu.toArray(menuMessage.items);

        // Serialised and posted at once, so later changes to menuMessage do not alter what was
        // sent.
        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(menuMessage));
        getContext().getGlobalDiagnosticMessage().setCode(1);
        getContext().postDiagnosticMessageToFrontEnd();

        menuMessage.title = null;
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmClient, SharedMessage sharedMessage, DummyDAVMNotification davmNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // The key is read as a display position; when it falls inside the list, that text is
        // appended to the data-stream path.
        if (mListMenu.size() > userInput.getKey()) {
            DataStreamActivityRpc.addMenu(mListMenu.get(userInput.getKey()));
        }
        // 0xFFFC drops the last path entry instead. It is above any normal position, so the add
        // branch above does not fire for it.
        if (userInput.getKey() == 0xFFFC) {
            DataStreamActivityRpc.removeLastPath();
        }
        DataStreamActivityRpc.lastActionCanBeDispose = true;
        int selectedIndex = userInput.getKey();
        // Keys inside the list are turned into raw item indices, e.g. key 1 becomes 2 for [0, 2];
        // out-of-range keys such as 0xFFFC pass through unchanged.
        if (mListIndex.size() > selectedIndex && selectedIndex >= 0) {
            selectedIndex = mListIndex.get(selectedIndex);
        }
        // The stored message is reserialised into the shared global buffer, stamped with the
        // current time, and posted to the DAVM with the buffer bytes as content.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(selectedIndex);
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }

}
