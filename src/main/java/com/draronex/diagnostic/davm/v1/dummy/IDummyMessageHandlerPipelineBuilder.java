package com.draronex.diagnostic.davm.v1.dummy;

import com.draronex.diagnostic.davm.IMessage;

/**
 * Adds the handlers that each message read from a dummy VM goes through.
 */
public interface IDummyMessageHandlerPipelineBuilder<MessageType extends IMessage> {
    void buildPipeline(DummyMessageHandlerPipeline<MessageType> pipeline);
}
