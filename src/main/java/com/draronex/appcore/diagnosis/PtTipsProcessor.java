/*
 * Turns a tips message from the diagnostic service into a JSON prompt for the front end, and sends
 * the user's button choice back. onProcess keeps the incoming SharedMessage and parses its body
 * into a reused AdasMessage holding a content title, content text and a list of picture file names
 * with tips. It then attaches a button set chosen by the header flag. onUserInput checks a pressed
 * key against those buttons, writes it into the kept message's header as the selected index and
 * resends that message. onUserInput relies on onProcess having run first, since it reads both
 * fields that onProcess fills.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtTipsProcessor extends DiagnosisProcessor {

    /**
     * The most recent message from onProcess; onUserInput edits its selected index and resends
     * this same object, so the reply carries that message's header and body.
     */
    private SharedMessage lastSharedMessage;
    /**
     * Reused from one message to the next; its buttons decide which keys onUserInput accepts, and
     * it stays null until a message with state 1 or 2 has been parsed.
     */
    private DiagnosticMessage.AdasMessage lastAdasMessage;

    protected PtTipsProcessor(ProcessorContext ctx, int nodeKey) {
        super(ctx, nodeKey);
    }

    @Override
    protected void onEnter(int nodeKey) {
    }

    @Override
    protected void onExit(int nodeKey) {
    }

    @Override
    protected void onProcess(DAVMServiceClient dvClient, SharedMessage sharedMessage, DAVMNotification notification) {
        // Stored before the state check, so a message with any other state still becomes the one
        // onUserInput answers, while the buttons stay those of the last parsed message.
        lastSharedMessage = sharedMessage;

        int state = sharedMessage.getHeader().getFixedHeader().getState();

        // States 1 and 2 are parsed the same way; any other state sends nothing to the front end.
        if (state == 1) {
            // single picture
            processSinglePicture(sharedMessage);
        } else if (state == 2) {
            // multiple picture
            processMultiPicture(sharedMessage);
        }

    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dvClient, SharedMessage sharedMessage, DummyDAVMNotification notification) {
        // The dummy path reuses the real one, and onProcess never reads the client or the
        // notification, so passing null for both is enough.
        onProcess(null, sharedMessage, null);
    }

    /**
     * Returns whether the key was accepted. Example: after flag 3 the buttons carry keys 6, 7 and
     * 2, so key 7 is written back and sent while key 1 returns false and sends nothing.
     */
    @Override
    protected boolean onUserInput(UserInput input) {

        // key 65532 is always accepted, even without buttons
        if ((lastAdasMessage == null
                || lastAdasMessage.buttons == null
                || lastAdasMessage.buttons.length == 0)
                && input.getKey() != 65532) {
            return false;
        }

        boolean isValid = false;
        boolean isSpecialKey = false;
        if (input.getKey() == 65532) {
            isSpecialKey = true;
        }

        if (!isSpecialKey) {
            // A linear search that compares the pressed key with the key of each current button.
            for (DiagnosticMessage.DTCMessage.ButtonItem buttonItem : lastAdasMessage.buttons) {
                if (input.getKey() == buttonItem.key) {
                    isValid = true;
                    break;
                }
            }
        } else {
            isValid = true;
        }

        if (isValid) {
            // The pressed key itself, not the button's position in the array, is written as the
            // selected index.
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
            sendSharedMessageToDAVM(lastSharedMessage);
        }

        return isValid;
    }

    private void processSinglePicture(SharedMessage sharedMessage) {
        // Single-picture and multi-picture messages share one body layout, so both go through the
        // same parser.
        processMultiPicture(sharedMessage);
    }

    private void processMultiPicture(SharedMessage sharedMessage) {

        // Clearing images first drops the previous picture list; every other field is overwritten
        // below.
        if (lastAdasMessage != null) {
            lastAdasMessage.images = null;
        } else {
            lastAdasMessage = new DiagnosticMessage.AdasMessage();
        }

        lastAdasMessage.title = sharedMessage.getHeader().getTitle();
        int messageFlag = sharedMessage.getHeader().getFixedHeader().getFlag(); // 消息标志
        ByteUtils.Finder finder = new ByteUtils.Finder();
        // Reading starts at the body index and each next call advances the finder, so the fields
        // must be read in this order: content title, content text, picture count, then one file
        // name and one tip per picture.
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        lastAdasMessage.contentTitle = finder.nextCString("UTF-8"); // 内容标题
        lastAdasMessage.contentText = finder.nextCString("UTF-8");  // 内容文字
        // A count of zero gives an empty images array and no pictures are read.
        int picturesCount = finder.nextByte(); // 图片数量

        lastAdasMessage.images = new DiagnosticMessage.AdasMessage.PictureInfo[picturesCount];
        for (int i = 0; i < picturesCount; i++) {
            DiagnosticMessage.AdasMessage.PictureInfo item = new DiagnosticMessage.AdasMessage.PictureInfo();
            item.url = finder.nextCString("UTF-8"); // 文件名
            item.tips = finder.nextCString("UTF-8"); // 提示
            lastAdasMessage.images[i] = item;
        }

        // The flag read from the header earlier picks the button set, which onUserInput later
        // checks keys against.
        lastAdasMessage.buttons = makeButtons(messageFlag);

        String jsonText = JSON.toJSONString(lastAdasMessage);
        // The whole AdasMessage, buttons included, goes to the front end as one JSON text with
        // code 30.
        sendDiagnosisMessageToFrontEnd(jsonText, 30);
    }

    /**
     * Maps flags 0 to 10 to fixed button sets, creating each button fresh; any other flag returns
     * null, after which onUserInput accepts only key 65532. Example: flag 8 gives PrevPage (key
     * 11), NextPage (key 10) and Exit (key 12).
     */
    private DiagnosticMessage.DTCMessage.ButtonItem[] makeButtons(int messageFlag) {
        DiagnosticMessage.DTCMessage.ButtonItem[] buttons = null;
        
        switch (messageFlag) {
            case 0:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonOK() // OK
                };
                break;
            case 1:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonOK(),     // OK
                        makeButtonCancel()  // Cancel
                };
                break;
            case 2:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonAbort(),  // Abort
                        makeButtonRetry(),  // Retry
                        makeButtonIgnore()  // Ignore
                };
                break;
            case 3:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonYes(),    // Yes
                        makeButtonNo(),     // No
                        makeButtonCancel()  // Cancel
                };
                break;
            case 4:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonYes(),    // Yes
                        makeButtonNo()      // No
                };
                break;
            case 5:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonRetry(),  // Retry
                        makeButtonCancel()  // Cancel
                };
                break;
            case 6:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonNextPage(),  // NextPage
                        makeButtonCancel()     // Cancel
                };
                break;
            case 7:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonPrevPage(),   // PrevPage
                        makeButtonNextPage(),   // NextPage
                        makeButtonCancel()      // Cancel
                };
                break;
            case 8:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonPrevPage(),   // PrevPage
                        makeButtonNextPage(),   // NextPage
                        makeButtonExit()        // Exit
                };
                break;
            case 9:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonRetry(),     // Retry
                        makeButtonExit()       // Exit
                };
                break;
            case 10:
                buttons = new DiagnosticMessage.DTCMessage.ButtonItem[]{
                        makeButtonNextPage(),   // NextPage
                        makeButtonExit()        // Exit
                };
                break;
        }
        
        return buttons;
    }

    /**
     * Each makeButton method returns a new enabled button with a text resource key and a fixed key
     * number. onUserInput matches input against these numbers, so they must stay distinct: OK 1,
     * Cancel 2, Abort 3, Retry 4, Ignore 5, Yes 6, No 7, NextPage 10, PrevPage 11, Exit 12.
     */
    private DiagnosticMessage.DTCMessage.ButtonItem makeButtonOK() {
        DiagnosticMessage.DTCMessage.ButtonItem buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
        buttonItem.text = "R.text.OK";
        buttonItem.enabled = true;
        buttonItem.key = 1;
        return buttonItem;
    }

    private DiagnosticMessage.DTCMessage.ButtonItem makeButtonCancel() {
        DiagnosticMessage.DTCMessage.ButtonItem buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
        buttonItem.text = "R.text.Cancel";
        buttonItem.enabled = true;
        buttonItem.key = 2;
        return buttonItem;
    }

    private DiagnosticMessage.DTCMessage.ButtonItem makeButtonAbort() {
        DiagnosticMessage.DTCMessage.ButtonItem buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
        buttonItem.text = "R.text.Abort";
        buttonItem.enabled = true;
        buttonItem.key = 3;
        return buttonItem;
    }

    private DiagnosticMessage.DTCMessage.ButtonItem makeButtonRetry() {
        DiagnosticMessage.DTCMessage.ButtonItem buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
        buttonItem.text = "R.text.Retry";
        buttonItem.enabled = true;
        buttonItem.key = 4;
        return buttonItem;
    }

    private DiagnosticMessage.DTCMessage.ButtonItem makeButtonIgnore() {
        DiagnosticMessage.DTCMessage.ButtonItem buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
        buttonItem.text = "R.text.Ignore";
        buttonItem.enabled = true;
        buttonItem.key = 5;
        return buttonItem;
    }

    private DiagnosticMessage.DTCMessage.ButtonItem makeButtonYes() {
        DiagnosticMessage.DTCMessage.ButtonItem buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
        buttonItem.text = "R.text.Yes";
        buttonItem.enabled = true;
        buttonItem.key = 6;
        return buttonItem;
    }

    private DiagnosticMessage.DTCMessage.ButtonItem makeButtonNo() {
        DiagnosticMessage.DTCMessage.ButtonItem buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
        buttonItem.text = "R.text.No";
        buttonItem.enabled = true;
        buttonItem.key = 7;
        return buttonItem;
    }

    /**
     * NextPage is offered by flags 6, 7, 8 and 10.
     */
    private DiagnosticMessage.DTCMessage.ButtonItem makeButtonNextPage() {
        DiagnosticMessage.DTCMessage.ButtonItem buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
        buttonItem.text = "R.text.NextPage";
        buttonItem.enabled = true;
        buttonItem.key = 10;
        return buttonItem;
    }

    private DiagnosticMessage.DTCMessage.ButtonItem makeButtonPrevPage() {
        DiagnosticMessage.DTCMessage.ButtonItem buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
        buttonItem.text = "R.text.PrevPage";
        buttonItem.enabled = true;
        buttonItem.key = 11;
        return buttonItem;
    }

    /**
     * Exit is offered only by flags 8, 9 and 10.
     */
    private DiagnosticMessage.DTCMessage.ButtonItem makeButtonExit() {
        DiagnosticMessage.DTCMessage.ButtonItem buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
        buttonItem.text = "R.text.Exit";
        buttonItem.enabled = true;
        buttonItem.key = 12;
        return buttonItem;
    }
}
