package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MachineBaseTest {

    /** Records its lifecycle calls; fails its start while failStart is set. */
    static class Probe extends MachineBase {
        final List<String> calls = new ArrayList<>();
        boolean failStart;

        @Override
        protected void onStart() throws Exception {
            // what onStart starts may already check the machine, as SessionManager's login does
            calls.add("start running=" + isRunning());
            if (failStart) {
                throw new Exception("refused");
            }
        }

        @Override
        protected void onStop() {
            calls.add("stop running=" + isRunning());
        }
    }

    @Test
    public void startAndStopAreNoOpsInTheStateTheyLeadTo() {
        Probe machine = new Probe();
        assertEquals("Probe", machine.TAG);

        // stopping a machine that never ran does not reach onStop (it would undo what never was)
        machine.stop();
        assertTrue(machine.calls.isEmpty());

        assertTrue(machine.start());
        assertFalse(machine.start());
        assertTrue(machine.isRunning());
        machine.stop();
        machine.stop();
        assertFalse(machine.isRunning());
        assertEquals("[start running=true, stop running=false]", machine.calls.toString());

        // a failing start leaves it stopped, and it may be started again
        machine.calls.clear();
        machine.failStart = true;
        assertFalse(machine.start());
        assertFalse(machine.isRunning());
        machine.stop();
        machine.failStart = false;
        assertTrue(machine.start());
        assertEquals("[start running=true, start running=true]", machine.calls.toString());
    }
}
