package com.draronex.diagnostic.davm;

import java.util.List;

/**
 * Builds the handlers that each message read from a VM goes through, in list order.
 */
public interface IMessageHandlerPipelineBuilder<MessageType extends IMessage> {
    void buildPipeline(List<MessageReadChannel.Handler<MessageType>> pipeline);
}
