/*
 * Shows a selectable list sent by the diagnostic VM and returns the user's choices to it as ranks.
 * onProcess reads as many C strings as the header item count, then a short giving the maximum
 * number of selections, and posts the list as JSON with code 13. onUserInput writes the saved
 * header, a selection count and one short per item into the global buffer, then posts it.
 * lastListMessage is created in onEnter and cleared in onExit, so onProcess depends on onEnter
 * having run.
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

public class PtListProcessor extends DiagnosisProcessor {
    private DiagnosticMessage.ListMessage lastListMessage;
    private SharedMessage lastSharedMessage;

    protected PtListProcessor(ProcessorContext processorContext, int ptType) {
        super(processorContext, ptType);
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onEnter(int ptType) {
        this.lastSharedMessage = null;
        if (this.lastListMessage == null) {
            // The existing list object is kept across entries, and only a missing one is replaced.
            this.lastListMessage = new DiagnosticMessage.ListMessage();
        }
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onExit(int ptType) {
        this.lastListMessage = null;
        this.lastSharedMessage = null;
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onProcess(DAVMServiceClient dAVMServiceClient, SharedMessage sharedMessage, DAVMNotification dAVMNotification) {
        this.lastSharedMessage = sharedMessage;
        ByteUtils.Finder finder = new ByteUtils.Finder();
        this.lastListMessage.title = sharedMessage.getHeader().getTitle();
        int itemCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        int index = 0;
        // The items array is sized from the header. A failed string read leaves that slot null and
        // moves on to the next item.
        this.lastListMessage.items = new String[itemCount];
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        while (index < itemCount) {
            try {
                this.lastListMessage.items[index] = finder.nextCString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            index++;
        }
        // The maximum-selection short follows the items. It is read outside the try block, so a
        // failure here is not caught in this method.
        this.lastListMessage.maxSelectedNum = finder.nextShort();
        String jSONString = JSON.toJSONString(this.lastListMessage);
        getContext().getGlobalDiagnosticMessage().setBody(jSONString);
        getContext().getGlobalDiagnosticMessage().setCode(13);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected void onProcessDummy(DAVMDummyServiceClient dAVMDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override // com.draronex.appcore.diagnosis.DiagnosisProcessor
    protected boolean onUserInput(DiagnosisProcessor.UserInput userInput) {
        int key = userInput.getKey();
        // Negative keys are reported as handled, and nothing is sent.
        if (key < 0) {
            return true;
        }
        int[] intParameters = userInput.getIntParameters();
        int count = 0;
        if (intParameters == null || intParameters.length == 0) {
            // No selection: send an all-zero list with key 65532
            int length = this.lastListMessage.items.length;
            intParameters = new int[length];
            while (count < length) {
                intParameters[count] = 0;
                count++;
            }
            count = 0;
            key = 65532;
        } else {
            // count is the number of positive entries, which are the selected items.
            for (int value : intParameters) {
                if (value > 0) {
                    count++;
                }
            }
        }
        this.lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
        // Only the header is written here. The count and the per-item values follow it directly in
        // the same buffer.
        this.lastSharedMessage.getHeader().writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalBuffer().writeShort(count);
        // Selected items are renumbered in order starting at 1
        int[] values = intParameters.clone();
        // The ranks come from the input values, not from position. For example, {0,5,0,2} is sent
        // as count 2, then 0,2,0,1.
        for (int index = 0; index < intParameters.length; index++) {
            if (values[index] > 0) {
                int order = 1;
                for (int other = 0; other < values.length; other++) {
                    // Equal values are ranked by position, so {3,3} becomes 1,2. The comparison is
                    // made for every pair, so the cost grows with the square of the list length.
                    if (values[other] > 0 && (values[other] < values[index] || (values[other] == values[index] && other < index))) {
                        order++;
                    }
                }
                intParameters[index] = order;
            }
            // Exactly one short is written per item. Non-positive values are written unchanged, so
            // unselected items stay 0.
            getContext().getGlobalBuffer().writeShort(intParameters[index]);
        }
        // The buffered bytes are copied together with the current time, and then posted to the VM.
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }
}
