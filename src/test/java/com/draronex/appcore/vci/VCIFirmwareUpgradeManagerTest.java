package com.draronex.appcore.vci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.legacycore.LegacyVCIDetector;
import com.draronex.legacycore.LegacyVCIDevice;
import com.draronex.legacycore.StandInVciLinks;
import com.peldatix.DiagnosticApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.vci.StandInVci;

@RunWith(RobolectricTestRunner.class)
public class VCIFirmwareUpgradeManagerTest {

    private final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<Integer>();

    private int upgrade(VCIFirmwareUpgradeManager manager) throws InterruptedException {
        manager.firmwareUpgrade();
        // The upgrade is posted 10 ms ahead on the manager's thread; Robolectric's clock moves
        // only when told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Integer result = results.poll(15, TimeUnit.SECONDS);
        assertNotNull("no upgrade result", result);
        // The result is posted before the manager stops; a request in between would be dropped.
        long deadline = System.currentTimeMillis() + 5000;
        while (manager.isRunning() && System.currentTimeMillis() < deadline)
            Thread.sleep(1);
        return result;
    }

    /**
     * Without a VCI the upgrade answers 1; with the Bluetooth VCI found but no firmware file for
     * its type it answers 2; with the file it downloads it to the VCI, answers 0, and the VCI
     * information then shows the new firmware.
     */
    @Test
    public void upgradeAnswersNoChannelNoFileAndDone() throws Exception {
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        ApplicationContext context = new ApplicationContext(app.getEnvironmentBuilder());
        VCIFirmwareUpgradeManager manager = context.getVciFirmwareUpgradeManager();
        manager.addEventListener(new IVCIFirmwareUpgradeEventListener() {
            @Override
            public void onFirmwareUpgradeResult(int result) {
                results.add(result);
            }
        });

        assertEquals(1, upgrade(manager));

        StandInVci box = new StandInVci("VCI0000000099", 0x21, 0x0100);
        Closeable link = StandInVciLinks.onBluetooth(app, app.getEnvironment().getSettings(), box,
                "00:11:22:33:44:55");
        LegacyVCIDetector detector = context.getLegacyVCIDetector();
        LegacyVCIDevice vci = LegacyVCIDevice.getInstance(app);
        try {
            detector.start();
            VCIChannelImpl channel = detector.detectBt();
            assertNotNull(channel);
            // A diagnosis took this VCI into use, which identified it.
            assertTrue(vci.setChannel(channel));

            assertEquals(2, upgrade(manager));

            byte[] image = new byte[4100];
            image[4098] = 0x07; // version 0x0107, little-endian
            image[4099] = 0x01;
            File file = new File(context.getBinLocalManage().getBinRootPath(), "vci21.bin");
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(image);
            } finally {
                out.close();
            }
            assertEquals(0, upgrade(manager));
            assertEquals(0x0107, box.getFirmwareVersion());
            VCIInformation info = manager.getVCIInfo();
            assertEquals(0x0107, info.vciFwVersion);
            assertEquals(0x0107, info.localFwVersion);
        } finally {
            vci.setChannel(null);
            detector.stop();
            link.close();
        }
    }
}
