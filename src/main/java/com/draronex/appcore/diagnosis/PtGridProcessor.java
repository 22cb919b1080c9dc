/*
 * Turns a list packet into a grid of three-column rows and reports the user's choice back in that
 * same packet. onProcess reads one row of three strings per header item, posts the JSON with code
 * 2, and keeps the packet. onUserInput writes the key as the selected index and posts the
 * serialized packet to the DAVM side, so it depends on an earlier onProcess in the same visit.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

/**
 * PT数据列表处理器
 */
public class PtGridProcessor extends DiagnosisProcessor {

    protected PtGridProcessor(ProcessorContext context, int element) {
        super(context, element);
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage,
                             DAVMNotification notification) {
        lastSharedMessage = sharedMessage;
        DiagnosticMessage.GridMessage gridMessage = new DiagnosticMessage.GridMessage();

        // 读标题
        gridMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(sharedMessage.getHeader().getTitle());

        // 读数据项
        int gridRowCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        String[] cols;
        // Sized from the header, so a row whose read throws stays null. The next row continues
        // from wherever the shared reader stopped.
        gridMessage.rows = new DiagnosticMessage.GridMessage.GridRow[gridRowCount];
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        for(int i=0; i<gridRowCount; i++) {
            try {
                DiagnosticMessage.GridMessage.GridRow gridRow = new DiagnosticMessage.GridMessage.GridRow();

                final int COL_COUNT = 3;
                cols = new String[COL_COUNT];
                for(int j=0; j<COL_COUNT; j++) {
                    cols[j] = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                }

                gridRow.cols = cols;
                gridMessage.rows[i] = gridRow;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 返回包
        String bodyContent = gridMessage.toJsonString();
        getContext().getGlobalDiagnosticMessage().setBody(bodyContent);
        getContext().getGlobalDiagnosticMessage().setCode(2);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage,
                                  DummyDAVMNotification notification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Any key is used as the selected index and reported as handled.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }

    @Override
    protected void onEnter(int fromType) {
        // Cleared on both entry and exit so that a packet from an earlier visit is never resent.
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int toType) {
        lastSharedMessage = null;
    }

    private SharedMessage lastSharedMessage;     // 上一包消息
}
