package com.draronex.appcore.zoo;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.diagnosis.ProcessorContext;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Date;

/**
 * Base of the processors of the engine's cloud requests (screen type 17). process() takes one
 * request frame and hands its body to doProcess; replies go to the engine and to the front end
 * (code 17) through getMessageNotifier().
 */
public abstract class ZooProcessorBase {
    private ProcessorContext processorContext;
    private SharedMessage currentSharedMessage;
    private DiagnosticMessage.ZooMessage currentZooMessage;
    private final MessageNotifier messageNotifier = new MessageNotifier();

    /**
     * Handles one request frame of the run of the given context.
     */
    public void process(ProcessorContext processorContext, SharedMessage message) {
        this.processorContext = processorContext;
        this.currentSharedMessage = message;
        if (currentZooMessage == null) {
            currentZooMessage = new DiagnosticMessage.ZooMessage();
        }
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        doProcess(finder);
    }

    /**
     * Reads the request from the frame's body and answers it.
     */
    protected abstract void doProcess(ByteUtils.Finder finder);

    public ApplicationContext getContext() {
        return processorContext.getApplicationContext();
    }

    public ProcessorContext getProcessorContext() {
        return processorContext;
    }

    /**
     * The frame being answered; replies reuse it.
     */
    public SharedMessage getCurrentSharedMessage() {
        return currentSharedMessage;
    }

    /**
     * The state shown to the front end; kept from one request to the next.
     */
    public DiagnosticMessage.ZooMessage getCurrentZooMessage() {
        return currentZooMessage;
    }

    /**
     * Where the slow (network) work runs.
     */
    public EventExecutorGroup getExecutors() {
        return processorContext.getEventExecutors();
    }

    public MessageNotifier getMessageNotifier() {
        return messageNotifier;
    }

    public class MessageNotifier {
        /**
         * Sends the frame to the engine as the reply.
         */
        public void sendMessageToDAVM(SharedMessage message) {
            message.writeBuffer(processorContext.getGlobalBuffer());
            processorContext.getGlobalDavmParameter().setMessageTime(new Date());
            processorContext.getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(processorContext.getGlobalBuffer()));
            processorContext.postMessageToDAVMAutoReset();
        }

        public void sendMessageToFrontEnd(String body, int code) {
            processorContext.getGlobalDiagnosticMessage().setBody(body);
            processorContext.getGlobalDiagnosticMessage().setCode(code);
            processorContext.postDiagnosticMessageToFrontEnd();
        }
    }
}
