/*
 * Runs one DownloadTaskManager task with two URLs, one served and one answering 404. The listener
 * records start and completion events and, at the task's end, the completed, failed and cancelled
 * counts, then releases the latch the test waits on. The test then checks that the counts are 1, 1
 * and 0 and that the served URL started and completed first. It also checks that the missing URL's
 * completion, flagged as an error, came last. Finally, the served file must be saved under its own
 * name and no file may exist for the missing one.
 */
package com.draronex.diagnostic.download.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.TestFileServer;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The user's own downloads (plugin actions download and startUrlDownload): a task of several URLs
 * whose end reports how many came down and how many failed.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskManagerTest {

    @Test
    public void taskDownloadsEachUrlAndCountsTheOutcome() throws Exception {
        byte[] manual = TestFileServer.content(50 * 1024);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("Download");
        // Events arrive on download threads, hence a copy-on-write list; counts is written before
        // countDown, and await orders those writes before the reads below.
        List<String> events = new CopyOnWriteArrayList<String>();
        int[] counts = new int[3];
        CountDownLatch taskEnd = new CountDownLatch(1);

        try (TestFileServer server = new TestFileServer()) {
            String ok = server.put("/docs/manual.pdf", manual);
            // url() gives an address that was never registered, so the server answers 404.
            String missing = server.url("/docs/gone.pdf");
            DownloadTaskManager manager = new DownloadTaskManager(new IDownloadTaskListener() {
                @Override
                public void onDownloadStart(DownloaderBase downloader, DownloadNotification state) {
                    events.add("START " + state.getUrl());
                }

                @Override
                public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification state) {
                }

                @Override
                public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification state) {
                    events.add("COMPLETED " + state.getUrl() + " " + state.isHasError());
                }

                @Override
                public void onDownloadTaskCompleted(DownloaderBase downloader) {
                    counts[0] = downloader.getCompletedNum();
                    counts[1] = downloader.getFailedNum();
                    counts[2] = downloader.getCancelledNum();
                    taskEnd.countDown();
                }
            });

            DownloadParameter param = new DownloadParameter();
            param.setServiceName("UserDefined");
            param.setShowProgress(true);
            param.setTargetDir(dir.getPath());
            param.setUrls(new String[]{ok, missing});
            // true only means the task was accepted; the downloads run asynchronously and end with
            // onDownloadTaskCompleted.
            assertTrue(manager.addTask(param));
            assertTrue(taskEnd.await(15, TimeUnit.SECONDS));

            assertArrayEquals(new int[]{1, 1, 0}, counts);
            // The served URL's start and completion are the first two events, so it finishes
            // before anything of the second URL is reported; events between the two ends are not
            // checked.
            assertEquals("START " + ok, events.get(0));
            assertEquals("COMPLETED " + ok + " false", events.get(1));
            assertEquals("COMPLETED " + missing + " true", events.get(events.size() - 1));
            // Files are saved under the last segment of their URL path in the target directory.
            assertArrayEquals(manual, Files.readAllBytes(new File(dir, "manual.pdf").toPath()));
            // A failed download leaves no file behind.
            assertFalse(new File(dir, "gone.pdf").exists());
        }
    }
}
