package com.draronex.legacycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.peldatix.DiagnosticApplication;
import com.ralmezo.platform.SocketComm;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.vci.StandInVci;
import standin.vci.StandInVciServer;

@RunWith(RobolectricTestRunner.class)
public class LegacyVCIDeviceTest {

    /**
     * What the device's callbacks heard, in order, with the device's channel at that time.
     */
    private static class Event {
        final String what;
        final VCIChannelImpl channel;
        final VCIDevice.ChannelCloseReason reason;
        /**
         * The device's getChannel() at the time of the callback, which shows whether the channel
         * was still in use when the event was heard.
         */
        final Object inUse;

        Event(String what, VCIChannelImpl channel, VCIDevice.ChannelCloseReason reason, Object inUse) {
            this.what = what;
            this.channel = channel;
            this.reason = reason;
            this.inUse = inUse;
        }
    }

    private final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
    /**
     * The callback reads vci, which setUp assigns before registering the callback.
     */
    private final LegacyVCIDevice.ILegacyVCIDeviceCallback callback = new LegacyVCIDevice.ILegacyVCIDeviceCallback() {
        @Override
        public void onChannelOpened(VCIChannelImpl channel) {
            events.add(new Event("opened", channel, null, vci.getChannel()));
        }

        @Override
        public void onChannelClosed(VCIChannelImpl channel, VCIDevice.ChannelCloseReason reason) {
            events.add(new Event("closed", channel, reason, vci.getChannel()));
        }

        @Override
        public void onChannelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel) {
            // Only the new channel is recorded; the old one is checked through the preceding
            // closed event.
            events.add(new Event("changed", newChannel, null, vci.getChannel()));
        }

        @Override
        public void onVCIFirmwareUpgradeProgressChanged(int percent) {
        }

        @Override
        public void onZooFirmwareUpgradeProgressChanged(int percent) {
        }
    };

    private StandInVciServer server;
    private LegacyVCIDetector detector;
    private LegacyVCIDevice vci;

    @Before
    public void setUp() throws Exception {
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        server = StandInVciLinks.onWifi(app, new StandInVci("VCI0000000007", 0x12, 0x0200));
        detector = new LegacyVCIDetector(app, app.getEnvironment().getSettings());
        vci = LegacyVCIDevice.getInstance(app);
        vci.addCallback(callback);
    }

    @After
    public void tearDown() {
        // Detaching the channel comes first, before the detector stops and the server closes, so
        // its close is reported while the callback is still registered.
        vci.setChannel(null);
        vci.removeCallback(callback);
        detector.stop();
        server.close();
    }

    private Event next() throws InterruptedException {
        Event event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event from the device", event);
        return event;
    }

    /**
     * Opening reports the channel opened with the VCI's identity; moving to another channel
     * reports the old one closed as a switch and the change; a close() reports a manual close
     * and leaves the device without channel or serial number.
     */
    @Test
    public void openSwitchAndCloseReportToTheCallbacks() throws Exception {
        VCIChannelImpl channel = detector.detectSocketEX();
        assertNotNull(channel);
        assertTrue(vci.setChannel(channel));
        Event opened = next();
        assertEquals("opened", opened.what);
        assertSame(channel, opened.channel);
        assertEquals(VCIDevice.VCIDeviceState.Opened, vci.getState());

        // A second channel to the same address, opened first because setChannel is given an open
        // channel.
        SocketLegacyVCIChannel other = new SocketLegacyVCIChannel(RuntimeEnvironment.getApplication(),
                "127.0.0.1:9999");
        assertTrue(other.open());
        assertTrue(vci.setChannel(other));
        // A switch reports in this order: the old channel closed with isSwitchChannel set, then
        // changed to the new one, then opened.
        Event switched = next();
        assertEquals("closed", switched.what);
        assertSame(channel, switched.channel);
        assertTrue(switched.reason.isSwitchChannel);
        Event changed = next();
        assertEquals("changed", changed.what);
        assertSame(other, changed.channel);
        assertEquals("opened", next().what);
        assertEquals("VCI0000000007", vci.getSerialNo());

        // Closing the channel itself, not through the device, still counts as a manual close with
        // no error.
        other.close();
        Event closed = next();
        assertEquals("closed", closed.what);
        assertSame(other, closed.channel);
        assertTrue(closed.reason.isManual);
        assertFalse(closed.reason.isSwitchChannel);
        assertNull(closed.reason.error);
        assertNull(vci.getChannel());
        assertNull(vci.getSerialNo());
        assertEquals(VCIDevice.VCIDeviceState.Closed, vci.getState());
        // The static SocketComm connection is down once the socket channel has closed.
        assertFalse(SocketComm.isConnected());
    }

    /**
     * A VCI that drops the link closes the channel in use with the link's IOException as the
     * reason.
     */
    @Test
    public void aLostLinkReportsItsCloseReason() throws Exception {
        VCIChannelImpl channel = detector.detectSocketEX();
        assertTrue(vci.setChannel(channel));
        assertEquals("opened", next().what);

        server.dropLink();
        Event closed = next();
        assertEquals("closed", closed.what);
        assertSame(channel, closed.channel);
        assertFalse(closed.reason.isManual);
        assertTrue(closed.reason.error instanceof IOException);
        // The diagnosis stops only for the channel in use, so it is still in use when heard.
        assertSame(channel, closed.inUse);
        assertFalse(channel.isOpened());
        assertFalse(SocketComm.isConnected());
        // Then (on the link's thread) the device lets the channel go.
        long deadline = System.currentTimeMillis() + 5000;
        while (vci.getChannel() != null && System.currentTimeMillis() < deadline)
            Thread.sleep(1);
        assertNull(vci.getChannel());
    }
}
