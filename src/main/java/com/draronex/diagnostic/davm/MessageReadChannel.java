package com.draronex.diagnostic.davm;

import android.util.Log;

import com.draronex.diagnostic.fwcom.AdvanceQueueReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the messages a VM sends, in order, and passes each through the handlers its builder gave,
 * for as long as the VM runs.
 */
public class MessageReadChannel<MessageType extends IMessage> implements Runnable {
    private static final String TAG = "MessageReadChannel";
    private static final long START_TIMEOUT = 5000;
    private static final long READ_TIMEOUT = 100;

    /**
     * One step of the pipeline.
     */
    public interface Handler<MessageType extends IMessage> {
        void handle(VM<MessageType> vm, MessageType message) throws Exception;
    }

    private final VM<MessageType> vm;
    private final AdvanceQueueReader<MessageType> reader;
    private final IMessageHandlerPipelineBuilder<MessageType> builder;

    public MessageReadChannel(VM<MessageType> vm,
                              AdvanceQueueReader<MessageType> reader,
                              IMessageHandlerPipelineBuilder<MessageType> builder) {
        this.vm = vm;
        this.reader = reader;
        this.builder = builder;
    }

    @Override
    public void run() {
        List<Handler<MessageType>> pipeline = new ArrayList<Handler<MessageType>>();
        builder.buildPipeline(pipeline);

        // The VM counts as running only once its onStart, which submits this channel, returned.
        long deadline = System.currentTimeMillis() + START_TIMEOUT;
        while (!vm.isRunning()) {
            if (System.currentTimeMillis() > deadline) {
                return;
            }
            sleep(5);
        }

        while (vm.isRunning()) {
            MessageType message = reader.read(READ_TIMEOUT);
            if (message == null) {
                continue;
            }
            for (Handler<MessageType> handler : pipeline) {
                try {
                    handler.handle(vm, message);
                } catch (Exception e) {
                    Log.e(TAG, "message handler failed: " + e.getMessage(), e);
                }
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
