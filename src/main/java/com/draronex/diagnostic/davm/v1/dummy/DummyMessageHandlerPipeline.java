package com.draronex.diagnostic.davm.v1.dummy;

import android.util.Log;

import com.draronex.diagnostic.davm.IMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The handlers a message read from a dummy VM goes through, in the order they were added.
 */
public class DummyMessageHandlerPipeline<MessageType extends IMessage> {
    private static final String TAG = "DummyMessageHandlerPipeline";

    /**
     * One step of the pipeline.
     */
    public interface Handler<MessageType extends IMessage> {
        void handle(DummyVM<MessageType> vm, MessageType message) throws Exception;
    }

    private final DummyVM<MessageType> vm;
    private final List<Handler<MessageType>> handlers = new ArrayList<Handler<MessageType>>();

    public DummyMessageHandlerPipeline(DummyVM<MessageType> vm) {
        this.vm = vm;
    }

    public void addHandler(Handler<MessageType> handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    /**
     * A handler that throws is logged and the next one still runs.
     */
    public void process(MessageType message) {
        for (Handler<MessageType> handler : handlers) {
            try {
                handler.handle(vm, message);
            } catch (Exception e) {
                Log.e(TAG, "message handler failed: " + e.getMessage(), e);
            }
        }
    }
}
