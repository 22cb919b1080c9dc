/*
 * Uses TestFileServer to break off the first download of two different files partway. It then
 * checks that DowLoadLogHelper keeps a separate record for each URL, holding the total size and
 * the bytes already on disk. The second downloads must ask for the rest with a Range that starts
 * at the kept size, and they must end with complete files and no record left. A response without
 * Content-Length must download whole and leave no record. DowLoadLogHelper is a shared instance,
 * so records left by one download are visible to later ones.
 */
package com.draronex.diagnostic.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draronex.diagnostic.fwcom.io.TempFileInfo;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download log that lets HttpHelper.downloadFile (database and app updates) resume: each
 * interrupted download keeps its own record and goes on from it.
 */
@RunWith(RobolectricTestRunner.class)
public class DowLoadLogHelperTest {

    @Test
    public void interruptedDownloadsResumeFromTheirOwnRecords() throws Exception {
        // The two sizes differ, so one file's record or bytes could not pass for the other's.
        byte[] vin = TestFileServer.content(100 * 1024);
        byte[] vehicle = TestFileServer.content(60 * 1024);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File vinFile = new File(dir, "vindb.zip");
        File vehicleFile = new File(dir, "vehicle.db");

        try (TestFileServer server = new TestFileServer()) {
            String vinUrl = server.put("/vindb.zip", vin);
            String vehicleUrl = server.put("/vehicle.db", vehicle);

            // cutAt applies only to the next whole-file response and then resets to 0, so it is
            // set again before each interrupted download; here 40960 of 102400 bytes are sent.
            server.cutAt = 40 * 1024;
            long vinKept = interrupted(vinUrl, vinFile, vin.length);
            server.cutAt = 20 * 1024;
            long vehicleKept = interrupted(vehicleUrl, vehicleFile, vehicle.length);

            // Both files are resumed after both were interrupted, so the second record did not
            // overwrite the first.
            HttpHelper.downloadFile(vinUrl, vinFile.getPath(), null);
            HttpHelper.downloadFile(vehicleUrl, vehicleFile.getPath(), null);

            assertArrayEquals(vin, Files.readAllBytes(vinFile.toPath()));
            assertArrayEquals(vehicle, Files.readAllBytes(vehicleFile.toPath()));
            // For instance, with 40960 kept the resume asks for bytes=40960-102400; the server
            // clamps the end to 102399 and sends 61440 bytes.
            assertEquals(Arrays.asList("/vindb.zip -", "/vehicle.db -",
                    "/vindb.zip bytes=" + vinKept + "-" + vin.length,
                    "/vehicle.db bytes=" + vehicleKept + "-" + vehicle.length), server.requests);
            // a finished download leaves no record
            assertNull(DowLoadLogHelper.getInstance().getRecord(vinUrl));
        }
    }

    @Test
    public void aDownloadOfUnknownLengthIsWholeAndLeavesNoRecord() throws Exception {
        byte[] db = TestFileServer.content(100 * 1024);
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vehicle.db");
        try (TestFileServer server = new TestFileServer()) {
            // With no length the client cannot know the total, so it has nothing to record for a
            // resume.
            server.noLength = true;
            String url = server.put("/vehicle.db", db);
            // The second pass runs over a complete file already on disk and must still give
            // exactly the served bytes.
            for (int i = 0; i < 2; i++) {
                HttpHelper.downloadFile(url, target.getPath(), null);
                assertArrayEquals(db, Files.readAllBytes(target.toPath()));
                assertNull(DowLoadLogHelper.getInstance().getRecord(url));
            }
        }
    }

    /** Downloads until the server breaks off; the size the download log then holds. */
    private static long interrupted(String url, File target, long total) {
        try {
            HttpHelper.downloadFile(url, target.getPath(), null);
            // fail throws an AssertionError, which the catch below does not take, so a download
            // that did not break still fails the test.
            fail("the connection was broken off");
        } catch (HttpHelper.HttpException e) {
            // The reset connection is expected to surface as an HttpException with code 10001.
            assertEquals(10001, e.getCode());
        }
        TempFileInfo record = DowLoadLogHelper.getInstance().getRecord(url);
        assertNotNull(record);
        assertEquals(total, record.getTotalSize());
        // The kept size matches the bytes on disk, so the resume offset and the file length agree.
        assertTrue(record.getCurrentSize() > 0 && record.getCurrentSize() == target.length());
        return record.getCurrentSize();
    }
}
