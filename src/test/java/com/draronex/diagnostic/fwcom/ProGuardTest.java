package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProGuardTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fixProWritesAPlainCopy() throws Exception {
        byte[] library = new byte[70000];
        for (int i = 0; i < library.length; i++) {
            library[i] = (byte) (i * 31 + (i >> 8));
        }
        File in = tmp.newFile("libscan_s.so");
        Files.write(in.toPath(), library);
        // the installer writes over the package's own file
        File out = tmp.newFile("libscan.so");
        Files.write(out.toPath(), new byte[]{1, 2, 3});

        ProGuard.fixPro(in.getPath(), out.getPath());
        assertArrayEquals(library, Files.readAllBytes(out.toPath()));
        assertArrayEquals(library, Files.readAllBytes(in.toPath()));
    }
}
