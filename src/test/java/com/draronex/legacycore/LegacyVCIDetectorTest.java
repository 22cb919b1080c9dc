package com.draronex.legacycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.peldatix.DiagnosticApplication;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.vci.StandInVci;
import standin.vci.StandInVciServer;

@RunWith(RobolectricTestRunner.class)
public class LegacyVCIDetectorTest {

    private StandInVciServer server;
    private LegacyVCIDetector detector;

    @After
    public void tearDown() {
        if (detector != null)
            detector.stop();
        if (server != null)
            server.close();
    }

    /** An immediate detection asked of a detector that runs no passes returns at once. */
    @Test(timeout = 20000)
    public void immediateDetectionOfAStoppedOrPausedDetectorReturns() {
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        detector = new LegacyVCIDetector(app, app.getEnvironment().getSettings());
        detector.startDetectImmediately();
        detector.start();
        detector.pause();
        detector.startDetectImmediately();
    }

    /**
     * A device without a serial port or USB VCI, and with no network joined, finds nothing; once
     * it has joined the VCI's network, a detection pass opens the Wi-Fi channel at the network's
     * gateway and the VCI identifies itself on it.
     */
    @Test
    public void detectionOpensTheWifiVciAtTheGatewayOfTheJoinedNetwork() throws Exception {
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        detector = new LegacyVCIDetector(app, app.getEnvironment().getSettings());
        final CountDownLatch attached = new CountDownLatch(1);
        final AtomicReference<VCIChannelImpl> found = new AtomicReference<VCIChannelImpl>();
        detector.addEventListener(new VCIDetector.IVCIDetectorEventListener() {
            @Override
            public void onVCIAttached(int portType, List<VCIChannelImpl> channels) {
                if (portType == IVCIChannel.CHANNEL_TYPE_SOCKET) {
                    found.set(channels.get(0));
                    attached.countDown();
                }
            }

            @Override
            public void onVCIDetached(int portType, List<VCIChannelImpl> channels) {
            }
        });

        assertNull(detector.detectTty());
        assertNull(detector.detectUsb());
        assertNull(detector.detectSocketEX());

        server = StandInVciLinks.onWifi(app, new StandInVci("VCI0000000042", 0x21, 0x0105));
        detector.start();
        // As the app does on entering its main page: no Bluetooth VCI chosen, so a detection pass
        // follows in 5 s.
        assertNull(detector.detectBt());
        detector.startDetect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(attached.await(10, TimeUnit.SECONDS));

        VCIChannelImpl channel = found.get();
        assertTrue(channel instanceof SocketLegacyVCIChannel);
        assertEquals("127.0.0.1:9999", channel.getName());
        assertTrue(channel.isOpened());
        assertSame(channel, detector.detectSocketEX());

        LegacyVCIDevice vci = LegacyVCIDevice.getInstance(app);
        try {
            assertTrue(vci.setChannel(channel));
            assertEquals("VCI0000000042", vci.getSerialNo());
            assertEquals(0x21, vci.getHardwareType());
        } finally {
            vci.setChannel(null);
        }
    }
}
