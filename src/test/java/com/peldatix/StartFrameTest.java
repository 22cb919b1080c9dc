/*
 * Boots the app and checks that the boot screen AppHost saved for MainActivity shows one of the
 * start-anim frames. The top-left pixel colour of each asset frame goes into a set, and the saved
 * PNG's centre pixel must match one of them.
 */
package com.peldatix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peldatix.start.AppHost;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start animation that MainActivity plays from the assets at boot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartFrameTest {

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Test
    public void theScreenAtBootShowsAStartFrame() throws Exception {
        AppHost host = AppHost.boot(work.getRoot());
        try {
            // The AppHost constructor already saved this screen and added SCREEN with its path, so
            // a short wait is enough.
            String saved = host.awaitMessage("MainActivity.png", 1000);
            assertNotNull(saved);
            Set<Integer> frames = new HashSet<>();
            // Duplicate colours collapse in the set, so frames sharing a corner colour count once.
            for (String name : host.activity().getAssets().list("start-anim")) {
                try (InputStream in = host.activity().getAssets().open("start-anim/" + name)) {
                    frames.add(BitmapFactory.decodeStream(in).getPixel(0, 0));
                }
            }
            Bitmap screen;
            // Strips the SCREEN prefix to get the PNG's file path.
            try (InputStream in = new FileInputStream(saved.substring("SCREEN ".length()))) {
                screen = BitmapFactory.decodeStream(in);
            }
            // The centre is half the width and height, so a 480 by 800 screen is sampled at 240,
            // 400.
            assertTrue(frames.contains(screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2)));
        } finally {
            host.close();
        }
    }
}
