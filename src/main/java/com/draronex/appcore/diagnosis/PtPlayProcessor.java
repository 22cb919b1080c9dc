/*
 * Turns a table-style message into a JSON play message for the front end, and sends the user's row
 * choice back. onProcess takes the column count from the fixed header's item index and the row
 * count from its item count. It decodes each column's width and alignment, turns the widths into
 * fractions, reads each row's cells as UTF-8 C strings, and posts the JSON with code 15. The
 * message is kept in lastSharedMessage so that onUserInput can write the selected index into it
 * and resend it. onEnter and onExit clear it.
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

public class PtPlayProcessor extends DiagnosisProcessor {

    /**
     * onUserInput changes and re-serializes this message, so input expects a message to have been
     * processed first.
     */
    private SharedMessage lastSharedMessage;

    protected PtPlayProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int preType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int curType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage message, DAVMNotification notification) {
        lastSharedMessage = message;
        DiagnosticMessage.PlayMessage playMessage = new DiagnosticMessage.PlayMessage();
        playMessage.title = message.getHeader().getTitle();
        // Here the item index field holds the column count, not an index.
        int w = message.getHeader().getFixedHeader().getItemIndex();
        int h = message.getHeader().getFixedHeader().getItemCount();
        playMessage.columns = new DiagnosticMessage.PlayMessage.Column[w];
        playMessage.rows = new DiagnosticMessage.PlayMessage.Row[h];

        // The body is read in order: one pair of shorts (width, alignment) per column, then one
        // string per cell, row by row.
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());

        float tScale = 0;
        for (int i = 0; i < w; ++i) {
            DiagnosticMessage.PlayMessage.Column c = new DiagnosticMessage.PlayMessage.Column();
            c.widthScale = finder.nextShort();
            // A zero width becomes 1, so the total used as the divisor below is never zero when w
            // > 0.
            if (c.widthScale == 0) {
                c.widthScale = 1;
            }
            int alignment = finder.nextShort();
            // Code 1 means centered and 2 means right; any other value, 0 included, means left.
            switch (alignment) {
                case 1:
                    c.alignment = DiagnosticMessage.PlayMessage.Alignment.CENTER;
                    break;
                case 2:
                    c.alignment = DiagnosticMessage.PlayMessage.Alignment.RIGHT;
                    break;
                default:
                    c.alignment = DiagnosticMessage.PlayMessage.Alignment.LEFT;
                    break;
            }
            tScale += c.widthScale;
            playMessage.columns[i] = c;
        }


        // Widths 1, 2, 1 give a total of 4 and scales 0.25, 0.5, 0.25.
        for (int i = 0; i < w; ++i) {
            playMessage.columns[i].widthScale /= tScale;
        }


        for(int i = 0; i < h; ++i) {
            DiagnosticMessage.PlayMessage.Row r = new DiagnosticMessage.PlayMessage.Row();
            r.cols = new String[w];
            for (int j = 0; j < w; ++j) {
                r.cols[j] = finder.nextCString("UTF-8");
            }
            playMessage.rows[i] = r;
        }
        // Only flag 1 copies the header's selected index; any other flag leaves the PlayMessage
        // default.
        playMessage.notifyWhenSelectRow = message.getHeader().getFixedHeader().getFlag() == 1;
        if (playMessage.notifyWhenSelectRow) {
            playMessage.selectedIndex = message.getHeader().getFixedHeader().getSelectedIndex();
        }

        // An index past the last row is clamped: 7 with 5 rows becomes 4.
        if (playMessage.selectedIndex >= h) {
            playMessage.selectedIndex = h - 1;
        }

        String json = JSON.toJSONString(playMessage);
        getContext().getGlobalDiagnosticMessage().setBody(json);
        getContext().getGlobalDiagnosticMessage().setCode(15);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage message, DummyDAVMNotification notification) {
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        // The key becomes the selected index. The message is then serialized into the global
        // buffer and copied out as timestamped DAVM content before it is posted.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());

		getContext().getGlobalDavmParameter().setMessageTime(new Date());
		getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }
}
