package com.draronex.diagnostic.davm.v1.dummy;

import com.draronex.diagnostic.davm.IMessage;
import com.draronex.diagnostic.fwcom.AdvanceQueueReader;

/**
 * Reads the messages a dummy VM sends, in order, and passes each through the pipeline its builder
 * made, for as long as the VM runs.
 */
public class DummyMessageReadChannel<MessageType extends IMessage> implements Runnable {
    private static final String TAG = "DummyMessageReadChannel";
    private static final long START_TIMEOUT = 5000;
    private static final long READ_TIMEOUT = 100;

    private final DummyVM<MessageType> vm;
    private final AdvanceQueueReader<MessageType> reader;
    private final IDummyMessageHandlerPipelineBuilder<MessageType> builder;

    public DummyMessageReadChannel(DummyVM<MessageType> vm,
                                   AdvanceQueueReader<MessageType> reader,
                                   IDummyMessageHandlerPipelineBuilder<MessageType> builder) {
        this.vm = vm;
        this.reader = reader;
        this.builder = builder;
    }

    @Override
    public void run() {
        DummyMessageHandlerPipeline<MessageType> pipeline = new DummyMessageHandlerPipeline<MessageType>(vm);
        builder.buildPipeline(pipeline);

        // The VM counts as running only once its onStart, which submits this channel, returned.
        long deadline = System.currentTimeMillis() + START_TIMEOUT;
        while (!vm.isRunning()) {
            if (System.currentTimeMillis() > deadline) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }

        while (vm.isRunning()) {
            MessageType message = reader.read(READ_TIMEOUT);
            if (message != null) {
                pipeline.process(message);
            }
        }
    }
}
