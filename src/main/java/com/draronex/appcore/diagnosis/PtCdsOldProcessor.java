/*
 * Renders data stream pages for the web front end and answers the engine's page frames. A frame
 * marked 0xFF asks for the visible rows and is answered from the window the front end last
 * reported. Any other frame is parsed into a page, posted as JSON code 10, given to the recorder
 * and exporter, and kept as the last page; then the engine is unlocked with the pending key.
 * Window, focus row, row count, first-post flag and pending input are shared between the input
 * thread and frame processing, and the synchronized methods guard them.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Arrays;
import java.util.Date;

/**
 * Data stream pages for the web front end (code 10), used when native data stream screens are
 * off. Each page is posted whole; the user's key is answered with the next page frame.
 * <p>
 * Input keys: -2 [from, to] visible rows, -1 [row] focused row, 128 [rows] show only these rows,
 * 0xFFFC leave; any other key is passed to the engine as it is.
 */
public class PtCdsOldProcessor extends DiagnosisProcessor {
    private static final String TAG = "PtCdsOldProcessor";

    /**
     * Visible window set by key -2; it is echoed in each page and used by the visible-range reply.
     */
    private int rangeFromIndex;
    private int rangeToIndex;
    /**
     * -1 means no row was focused by the user, so the frame's own focus index is used.
     */
    private int focusRowIndex = -1;
    /**
     * Row count of the last parsed page; it caps the visible-range reply.
     */
    private int rowCount;
    /**
     * True means the next page is posted whole (showMode, toJsonString()); false posts
     * toJsonString(true). It is set again on entry, on key 0xFFFC and after a selection reply.
     */
    private boolean firstPost = true;
    /**
     * A key not handled here, held until the next page frame answers the engine with it.
     */
    private UserInput lastInput;

    protected PtCdsOldProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected synchronized void onEnter(int lastPtType) {
        // Entering starts from an empty window and no focus, so the first page is posted whole.
        rangeFromIndex = 0;
        rangeToIndex = 0;
        focusRowIndex = -1;
        rowCount = 0;
        firstPost = true;
        lastInput = null;
    }

    @Override
    protected synchronized void onExit(int nextPtType) {
        // Drops a pending key so a later visit does not answer its first page with it.
        lastInput = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage message, DAVMNotification notification) {
        if (message.getHeader().getFixedHeader().getMark() == 0xFF) {
            processVisibleRange(message);
        } else {
            processShow(message);
        }
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient client, SharedMessage message, DummyDAVMNotification notification) {
        // The dummy path shares the handling; onProcess does not use the client or notification.
        onProcess(null, message, null);
    }

    @Override
    protected synchronized boolean onUserInput(UserInput input) {
        String[] parameters = input.getParameters();
        boolean hasParameter = parameters != null && parameters.length > 0;
        // Key -2 needs exactly two parameters; with any other count it falls through and is kept
        // as a pending key.
        if (input.getKey() == -2 && hasParameter && parameters.length == 2) {
            rangeFromIndex = Integer.valueOf(parameters[0]);
            rangeToIndex = Integer.valueOf(parameters[1]);
            input.consume();
        } else if (input.getKey() == -1 && hasParameter) {
            focusRowIndex = Integer.valueOf(parameters[0]);
            input.consume();
        } else {
            // A newer key replaces one not yet answered; every input returns true.
            lastInput = input;
        }
        return true;
    }

    /**
     * Answers a visible-range request: from the first visible row up to one past the last.
     */
    private synchronized void processVisibleRange(SharedMessage message) {
        // Example: rangeToIndex 19 with 30 rows gives 20; rangeToIndex 29 with 25 rows gives 25.
        int focusIndex = rangeToIndex + 1 > rowCount ? rowCount : rangeToIndex + 1;
        message.getHeader().getFixedHeader().setItemIndex(rangeFromIndex);
        message.getHeader().getFixedHeader().setFocusIndex(focusIndex);
        // 0xFFF9 is also the reply processShow sends when no key is pending.
        message.getHeader().getFixedHeader().setSelectedIndex(0xFFF9);
        message.setBody(null);
        sendSharedMessageToDAVM(message);
    }

    private synchronized void processShow(SharedMessage message) {
        SharedMessage.FixedHeader fixedHeader = message.getHeader().getFixedHeader();
        DiagnosticMessage.CDSMessage page = new DiagnosticMessage.CDSMessage();
        page.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());
        int buttons = fixedHeader.getButton();
        // Button bits: 1 help, 2 first user button, 4 second; e.g. 5 sets help and the second user
        // button.
        page.hasHelpBtn = (buttons & 1) > 0;
        page.hasUserBtn1 = (buttons & 2) > 0;
        page.hasUserBtn2 = (buttons & 4) > 0;
        page.hasReference = "@REFERENCE".equals(message.getHeader().getInfo());
        page.hasReferenceReal = page.hasReference;
        rowCount = fixedHeader.getItemCount();
        // Entries left unparsed after a failure stay null, and the partial page is still posted.
        page.items = new DiagnosticMessage.CDSMessage.CDSItem[rowCount];

        ByteUtils.Finder finder = new ByteUtils.Finder();
        // Body layout: for each row a length-prefixed id and four C strings (name, value, unit,
        // help), then one unused string, the two button texts, and with references three strings
        // per row.
        finder.setSource(message.getBody(), message.getBodyIndex());
        try {
            for (int i = 0; i < rowCount; i++) {
                DiagnosticMessage.CDSMessage.CDSItem item = new DiagnosticMessage.CDSMessage.CDSItem();
                item.id = String.valueOf(i);
                item.pgId = ByteUtils.byteArrayToLongEx(finder.nextArray());
                item.name = finder.nextCString("UTF-8");
                item.hexid = item.name;
                item.value = finder.nextCString("UTF-8");
                item.unit = finder.nextCString("UTF-8");
                item.help = finder.nextCString("UTF-8");
                page.items[i] = item;
            }
            finder.nextCString("UTF-8");
            page.userBtn1Text = finder.nextCString("UTF-8");
            page.userBtn2Text = finder.nextCString("UTF-8");
            if (page.hasReferenceReal) {
                for (int i = 0; i < rowCount; i++) {
                    DiagnosticMessage.CDSMessage.CDSItem item = page.items[i];
                    item.refValue = finder.nextCString("UTF-8");
                    item.refMin = finder.nextCString("UTF-8");
                    item.refMax = finder.nextCString("UTF-8");
                    // Example: value "5", min "1", max "9" gives "5\n[1, 9]"; only min and max
                    // give "[1, 9]"; all empty gives null.
                    String ref = TextUtils.isEmpty(item.refValue) ? null : item.refValue;
                    if (!TextUtils.isEmpty(item.refMin) && !TextUtils.isEmpty(item.refMax)) {
                        String range = "[" + item.refMin + ", " + item.refMax + "]";
                        ref = ref == null ? range : ref + "\n" + range;
                    }
                    item.ref = ref;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "bad data stream page: " + e.getMessage());
        }

        page.showMode = firstPost;
        page.winLeftIndex = rangeFromIndex;
        page.winRightIndex = rangeToIndex;
        // The flag is read before it is cleared, so only the first page after a reset is posted
        // whole.
        sendDiagnosisMessageToFrontEnd(firstPost ? page.toJsonString() : page.toJsonString(true), 10);
        firstPost = false;

        // Recorder and exporter receive the same page object.
        if (getContext().getDataStreamRecorder() != null && getContext().getDataStreamRecorder().isRunning()) {
            getContext().getDataStreamRecorder().record(page);
        }
        if (getContext().getDataStreamExporter() != null && getContext().getDataStreamExporter().isRunning()) {
            getContext().getDataStreamExporter().record(page);
        }
        getContext().setLastCDSMessage(page);

        int select = 0xFFF9;
        if (lastInput != null && lastInput.isValid()) {
            // Negative keys are not sent to the engine; they become 0xFFF9.
            select = lastInput.getKey() >= 0 ? lastInput.getKey() : 0xFFF9;
            if (select == 128) {
                // Selection reply: header with 0xFFED and the count, then the rows as sorted
                // shorts; the next page is a first page.
                int[] rows = lastInput.getIntParametersEx();
                lastInput.consume();
                // Rows are written in ascending order whatever order the front end sent.
                Arrays.sort(rows);
                firstPost = true;
                fixedHeader.setSelectedIndex(0xFFED);
                fixedHeader.setItemCount(rows.length);
                // The header goes into the shared global buffer, followed by one short per
                // selected row.
                message.getHeader().writeBuffer(getContext().getGlobalBuffer());
                for (int row : rows) {
                    getContext().getGlobalBuffer().writeShort(row);
                }
                getContext().getGlobalDavmParameter().setMessageTime(new Date());
                getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
                getContext().postMessageToDAVMAutoReset();
                // Returning here skips the unlock below; the posted selection message answers the
                // engine instead.
                return;
            }
            lastInput.consume();
        }
        if (select == 0xFFFC) {
            firstPost = true;
        }
        // 0xFFFF means the frame has no focus, so row 0 is used.
        int focusIndex = fixedHeader.getFocusIndex() != 0xFFFF ? fixedHeader.getFocusIndex() : 0;
        // The user's focus row is cleared only on entry, so it overrides every later page.
        if (focusRowIndex > -1) {
            focusIndex = focusRowIndex;
        }
        getContext().unlockUsedByCdsAct(select, fixedHeader.getItemIndex(), focusIndex);
    }
}
