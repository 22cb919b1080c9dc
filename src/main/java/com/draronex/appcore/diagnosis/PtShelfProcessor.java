/*
 * Decodes a grid message into a ShelfMessage posted with code 32; the grid has an optional header
 * line, data rows and buttons. It also turns front-end input into unlock calls on the context.
 * With parameters present, onUserInput treats key -1 as the active row index and key -2 as a
 * from/to range, and consumes the input. These values are stored in atomic fields that onEnter
 * creates once and partly resets. Input that is still valid after that unlocks the context,
 * passing the last message's column count and the active row.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.util.concurrent.atomic.AtomicInteger;

public class PtShelfProcessor extends DiagnosisProcessor {

    private static final byte BUTTON_STATE_NONE = 0;
    private static final byte BUTTON_STATE_DISABLE = 1;
    private static final byte BUTTON_STATE_NORMAL = 2;
    private static final byte BUTTON_STATE_PRESS = 3;

    private SharedMessage lastSharedMessage;
    /**
     * Set by key -2 input. It is created at 0 on first entry and kept across later entries.
     */
    private AtomicInteger rangeFromIndex;
    private AtomicInteger rangeToIndex;
    /**
     * Set by key -1 input. It is reset to -1 on every entry, so unlock calls made before a row is
     * chosen pass -1.
     */
    private AtomicInteger lastActRowIndex;
    private UserInput lastInput;

    protected PtShelfProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int preType) {
        lastSharedMessage = null;
        if (rangeFromIndex == null) {
            rangeFromIndex = new AtomicInteger(0);
        }

        if (rangeToIndex == null) {
            rangeToIndex = new AtomicInteger(0);
        }

        if (lastActRowIndex == null) {
            lastActRowIndex = new AtomicInteger(-1);
        } else {
            lastActRowIndex.set(-1);
        }
    }

    @Override
    protected void onExit(int curType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage message, DAVMNotification notification) {
        lastSharedMessage = message;
        DiagnosticMessage.ShelfMessage gridMessage = new DiagnosticMessage.ShelfMessage();
        gridMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());

        message.getHeader().getFixedHeader().getFlag();
        // Here the item index is the column count and the item count is the number of data rows.
        int w = message.getHeader().getFixedHeader().getItemIndex();
        int h = message.getHeader().getFixedHeader().getItemCount();
        gridMessage.focus = message.getHeader().getFixedHeader().getFocusIndex();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());

        boolean hasHeaderLine = false;
        DiagnosticMessage.GridMessage.GridRow firstGridRow = new DiagnosticMessage.GridMessage.GridRow();
        firstGridRow.cols = new String[w];
        // Each column spec is a short, read and ignored, followed by a heading string. A header
        // row is added only if at least one heading is non-empty.
        for (int i = 0; i < w; ++i) {
            finder.nextShort();
            String hCol = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            if (!TextUtils.isEmpty(hCol)) {
                hasHeaderLine = true;
            }
            firstGridRow.cols[i] = hCol;
        }

        // A header line shifts data rows down by one: for h = 3 the array holds 4 rows, and data
        // fills positions 1 to 3.
        int rowOffset = 0;
        if (hasHeaderLine) {
            gridMessage.rows = new DiagnosticMessage.GridMessage.GridRow[h + 1];
            gridMessage.rows[0] = firstGridRow;
            rowOffset = 1;
        } else {
            gridMessage.rows = new DiagnosticMessage.GridMessage.GridRow[h];
        }

        for (int i = 0; i < h; ++i) {
            DiagnosticMessage.GridMessage.GridRow row = new DiagnosticMessage.GridMessage.GridRow();
            row.cols = new String[w];
            for (int j = 0; j < w; ++j) {
                // Cells, like the title and the headings, pass through
                // deleteSpecifiedCharactersForJsonFast before going into the JSON.
                row.cols[j] = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            }
            gridMessage.rows[i + rowOffset] = row;
        }

        // After the rows come a short button count, then a text and a mask byte for each button. A
        // button's key is its position.
        int buttonNum = finder.nextShort();
        gridMessage.buttons = new DiagnosticMessage.DTCMessage.ButtonItem[buttonNum];

        for (int i = 0; i < buttonNum; ++i) {
            DiagnosticMessage.DTCMessage.ButtonItem item = new DiagnosticMessage.DTCMessage.ButtonItem();
            item.text = finder.nextCString("UTF-8");
            item.mask = finder.nextByte();
            item.key = i;
            gridMessage.buttons[i] = item;
        }


        String json = gridMessage.toJsonString();
        getContext().getGlobalDiagnosticMessage().setBody(json);
        getContext().getGlobalDiagnosticMessage().setCode(32);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage message, DummyDAVMNotification notification) {
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput input) {

        lastInput = input;

        // Parameters are parsed with Integer.valueOf, so a non-numeric value throws
        // NumberFormatException out of this method.
        if (input.getParameters() != null && input.getParameters().length > 0) {
            /* row index or range index */
            switch (input.getKey()) {
                case -1:
                    lastActRowIndex.set(Integer.valueOf(input.getParameters()[0]));
                    lastInput.consume();
                    break;
                case -2:
                    // A range update needs exactly two parameters. Otherwise the input is not
                    // consumed here and goes on to the validity check below, as key -1 does when
                    // it has no parameters.
                    if (input.getParameters().length == 2) {
                        rangeFromIndex.set(Integer.valueOf(input.getParameters()[0]));
                        rangeToIndex.set(Integer.valueOf(input.getParameters()[1]));
                        lastInput.consume();
                    }
                    break;
                default:
                    break;
            }
        }

        // Key 65532 is passed to unlock alone. Other keys go to unlockUsedByCdsAct with the last
        // message's column count and the active row.
        if (lastInput.isValid()) {
            if (lastInput.getKey() == 65532) {
                getContext().unlock(lastInput.getKey());
            } else {
                getContext().unlockUsedByCdsAct(lastInput.getKey(), lastSharedMessage.getHeader().getFixedHeader().getItemIndex(), lastActRowIndex.get());
            }
            lastInput.consume();
        }
        return true;
    }

}
