/*
 * Checks the handler lifecycle of ScheduleMachine. While stopped there is no Handler. While
 * running, messages are handled on a thread of the machine's own, named after the string passed to
 * its constructor, and an exception from handleMessage does not stop later messages. A stop ends
 * that thread, and the next start makes a new one. Probe hands each handling thread to the test
 * through a blocking queue.
 */
package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleMachineTest {

    /** Hands the thread of each message on; message 1 fails as a failed upload would. */
    static class Probe extends ScheduleMachine {
        /**
         * The machine's thread fills this queue and the test thread drains it, so it must be a
         * thread-safe queue.
         */
        final BlockingQueue<Thread> handled = new LinkedBlockingQueue<>();

        Probe() {
            super("Probe$1");
        }

        @Override
        protected void handleMessage(Message msg) throws IOException {
            handled.add(Thread.currentThread());
            if (msg.what == 1) {
                throw new IOException("upload failed");
            }
        }
    }

    @Test
    public void handlerRunsOnItsOwnThreadOnlyWhileRunning() throws Exception {
        Probe machine = new Probe();
        // The IfAvailable form reports the stopped state with null, where getScheduleHandler
        // throws.
        assertNull(machine.getScheduleHandlerIfAvailable());
        try {
            machine.getScheduleHandler();
            fail("no handler while stopped");
        } catch (IllegalStateException expected) {
        }

        assertTrue(machine.start());
        Handler handler = machine.getScheduleHandler();
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessage(2);
        // poll returns null if nothing is handled within five seconds, and the assertions below
        // then fail.
        Thread first = machine.handled.poll(5, TimeUnit.SECONDS);
        // a message that throws does not end the thread: the next one is still handled there
        Thread second = machine.handled.poll(5, TimeUnit.SECONDS);
        assertEquals(first, second);
        assertEquals("Probe$1", first.getName());
        assertNotEquals(Thread.currentThread(), first);
        assertNotEquals(Looper.getMainLooper().getThread(), first);

        machine.stop();
        assertNull(machine.getScheduleHandlerIfAvailable());
        // join gives the stop time to take effect; a dead thread shows that stop ended the loop
        // and did not just drop the handler.
        first.join(5000);
        assertFalse(first.isAlive());

        // started again, it runs on a new thread
        assertTrue(machine.start());
        machine.getScheduleHandler().sendEmptyMessage(2);
        Thread third = machine.handled.poll(5, TimeUnit.SECONDS);
        assertTrue(third.isAlive());
        assertNotEquals(first, third);
        machine.stop();
    }
}
