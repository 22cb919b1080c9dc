/*
 * Shows a form described by JSON from DAVM and returns the user's answers. onProcess keeps the
 * incoming SharedMessage, parses the first C-string of its body into a FormLayout, and posts it
 * with the title to the front end as code 42. onUserInput either unlocks the context for key 65532
 * or rewrites the kept message with the chosen index and answers and posts it back to DAVM.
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

public class PtFormNewProcessor extends DiagnosisProcessor {
    private SharedMessage lastSharedMessage;

    protected PtFormNewProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        // Kept for the reply; onEnter and onExit do not clear it, so onUserInput relies on
        // onProcess having run first.
        lastSharedMessage = sharedMessage;

        String title = sharedMessage.getHeader().getTitle();
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        DiagnosticMessage.FormMessage formMessage = new DiagnosticMessage.FormMessage();
        formMessage.title = title;
        String jsonString = finder.nextCString("UTF-8");
        formMessage.formLayout = JSON.parseObject(jsonString, DiagnosticMessage.FormMessage.FormLayout.class);
        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(formMessage));
        getContext().getGlobalDiagnosticMessage().setCode(42);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        if(userInput.getKey() == 65532) {
            getContext().unlock(userInput.getKey());
        } else {
            processMultiInput(userInput.getKey(), userInput.getParameters());
        }
        // Every key counts as handled, whichever branch ran.
        return true;
    }

    /**
     * When parameters are absent or no body can be built, the message goes back with its original
     * body and only the new selected index. Encoding into the global buffer comes before copying
     * its bytes and the time into the DAVM parameter.
     */
    private boolean processMultiInput(int selectedIndex, String[] parameters) {
        if(parameters != null && parameters.length > 0) {
            String language = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
            byte[] body = buildMessageBody(parameters, language);
            if (body != null) {
                lastSharedMessage.setBody(body);
            }
        }
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(selectedIndex);
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }

    @Override
    protected void onEnter(int i) {
    }

    @Override
    protected void onExit(int i) {
    }
}
