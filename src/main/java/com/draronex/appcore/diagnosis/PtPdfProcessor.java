/*
 * Opens a PDF whose path is the first C-string of the message body, using the platform's document
 * opener. When no app opens it, a PdfMessage naming a reader download is posted with code 23. The
 * message is then returned to the DAVM unchanged. User input is not handled.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

public class PtPdfProcessor extends DiagnosisProcessor {
    protected PtPdfProcessor(ProcessorContext context, int type) {
        super(context, type);
    }

    @Override
    protected void onEnter(int lastType) {
    }

    @Override
    protected void onExit(int nextType) {
    }

    @Override
    protected void onProcess(DAVMServiceClient davmClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        ByteUtils.Finder f = new ByteUtils.Finder();
        f.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        try {
            // A failure to read the path skips both the open and the fallback.
            String filePath = f.nextCString("UTF-8");
            if (!MiscUtils.openDocument(filePath, "application/pdf", getContext().getContext())) {
                DiagnosticMessage.PdfMessage message = new DiagnosticMessage.PdfMessage();
                message.pdfReaderUrl = "http://files.vendor.example/misc/AdobePDFReader.apk";
                sendDiagnosisMessageToFrontEnd(JSON.toJSONString(message), 23);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after both success and failure, so the DAVM always gets the message back without
        // waiting for input.
        sendSharedMessageToDAVM(sharedMessage);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmClient, SharedMessage sharedMessage, DummyDAVMNotification davmNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        return false;
    }
}
