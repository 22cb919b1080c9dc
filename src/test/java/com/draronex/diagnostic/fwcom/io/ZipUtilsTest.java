/*
 * Builds a small zip with ZipOutputStream, unzips it with ZipUtils, and checks the returned list,
 * the file contents and the folders created. It then feeds ZipUtils a truncated copy, which must
 * raise IOException. Finally it round-trips non-ASCII text through the gzip helpers.
 */
package com.draronex.diagnostic.fwcom.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipGivesBackEveryEntry() throws Exception {
        // a UI package zip: files in folders that have no entries of their own, and an empty one
        File zip = tmp.newFile("ui.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A null content marks a directory entry, written with its trailing slash; js/ and
            // js/app/ get no entries at all.
            String[][] entries = {{"index.html", "<html/>"}, {"js/app/main.js", "run()"}, {"img/", null}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                if (entry[1] != null) {
                    out.write(entry[1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        // UI/5560 does not exist yet, so unzipFile has to create it.
        File target = new File(tmp.getRoot(), "UI/5560");
        List<File> files = ZipUtils.unzipFile(zip.getPath(), target.getPath());

        TreeSet<String> paths = new TreeSet<>();
        for (File f : files) {
            // Relative paths keep the check independent of the temporary root.
            paths.add(target.toPath().relativize(f.toPath()).toString());
        }
        // js and js/app appear even though the zip names them only inside main.js's path, so every
        // folder unzipFile creates is returned, not just the entries.
        assertEquals("[img, index.html, js, js/app, js/app/main.js]", paths.toString());
        assertEquals("run()", new String(Files.readAllBytes(new File(target, "js/app/main.js").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, "img").isDirectory());

        // an archive cut short (a broken download) is an error the installer hears of
        byte[] whole = Files.readAllBytes(zip.toPath());
        File broken = tmp.newFile("broken.zip");
        // The first 40 bytes hold neither the central directory nor all of the first entry.
        Files.write(broken.toPath(), Arrays.copyOf(whole, 40));
        try {
            ZipUtils.unzipFile(broken, new File(tmp.getRoot(), "x"));
            fail("no error for a broken zip");
        } catch (IOException expected) {
        }

        // reports and recorded frames are kept as gzip text
        String report = "{\"vin\":\"LSV\u00e9\"}";
        // Compressing and then decompressing must give back the same string, é included.
        assertEquals(report, ZipUtils.decompressForGzip(ZipUtils.compressForGzip(report)));
    }
}
