/*
 * Runs a connected DownloadServiceClient against a local TestFileServer and collects every
 * DownloadNotification from onServiceResult into a blocking queue. The tests drain that queue up
 * to the request's FINISH. A request yields START, then PROGRESS notifications, then END
 * notifications, then one FINISH. The tests cover a whole download with rising progress, and a
 * cancelled or cut-off download resumed by a byte-range request from the partial file kept beside
 * the target. They also cover a wrong MD5 and a missing file, both reported as errors.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.diagnostic.download.TestFileServer;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Package downloads as ApplicationContext starts them: a connected DownloadServiceClient, against
 * a file server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceClientTest {
    /**
     * 300 KB, or 307200 bytes: enough for more than ten notifications and for a cancel to land
     * mid-file.
     */
    private static final int SIZE = 300 * 1024;

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<DownloadNotification> notifications = new LinkedBlockingQueue<DownloadNotification>();
    /**
     * Written by the test and read inside onServiceResult; volatile makes each change visible to
     * whichever thread delivers results.
     */
    private volatile boolean cancelOnProgress;
    private TestFileServer server;
    private DownloadServiceClient client;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new TestFileServer();
        dir = new File(context.getFilesDir(), "Diagnosis/Download");
        // mkdirs returns false for a folder that already exists, so this check needs a fresh files
        // directory.
        assertTrue(dir.mkdirs());
        client = new DownloadServiceClient(context, new IServiceClientNotify() {
            @Override
            public void onServiceConnected(ClientBaseImpl<?, ?> serviceClient) {
            }

            @Override
            public void onServiceDisconnected(ClientBaseImpl<?, ?> serviceClient) {
            }

            @Override
            public void onServiceResult(ClientBaseImpl<?, ?> serviceClient, ServiceInvokeNotification response) {
                DownloadNotification n = (DownloadNotification) response;
                // The cancel is keyed by URL, the same URL the notification names.
                if (cancelOnProgress && "PROGRESS".equals(n.getState())) {
                    // as downloadCancel does, from the page
                    client.cancel(n.getUrl());
                }
                notifications.add(n);
            }
        });
        // Every test relies on this connection; all download requests come after it.
        assertTrue(client.connect());
    }

    @After
    public void tearDown() throws Exception {
        client.disconnect();
        server.close();
    }

    private DownloadParameter request(String... urls) {
        DownloadParameter p = new DownloadParameter();
        p.setServiceName("downloadDiagnosisPackage");
        p.setUrls(urls);
        p.setTargetDir(dir.getPath());
        p.setShowProgress(true);
        // CODE1 comes back in the notifications, so a test can match results to its request.
        p.setUserState("CODE1");
        return p;
    }

    /** The notifications of one request, up to its FINISH. */
    private List<DownloadNotification> untilFinish() throws InterruptedException {
        List<DownloadNotification> result = new ArrayList<DownloadNotification>();
        while (true) {
            // Waits fifteen seconds for each notification; a null means the request never reached
            // FINISH.
            DownloadNotification n = notifications.poll(15, TimeUnit.SECONDS);
            assertNotNull("no FINISH", n);
            result.add(n);
            if ("FINISH".equals(n.getState())) {
                return result;
            }
        }
    }

    /**
     * Keeps the END notifications in arrival order.
     */
    private static List<DownloadNotification> ends(List<DownloadNotification> all) {
        List<DownloadNotification> ends = new ArrayList<DownloadNotification>();
        for (DownloadNotification n : all) {
            if ("END".equals(n.getState())) {
                ends.add(n);
            }
        }
        return ends;
    }

    @Test
    public void fileDownloadsWholeWithProgressInOrder() throws Exception {
        byte[] data = TestFileServer.content(SIZE);
        String url = server.put("/pkg/AUDI_V1.00.zip", data);

        assertTrue(client.download(request(url)));
        List<DownloadNotification> all = untilFinish();

        assertEquals("START", all.get(0).getState());
        int progress = 0;
        long size = 0;
        // Everything between START and the final END and FINISH must be PROGRESS, with both the
        // percentage and the byte count strictly rising.
        for (DownloadNotification n : all.subList(1, all.size() - 2)) {
            assertEquals("PROGRESS", n.getState());
            assertTrue(n.getProgress() > progress && n.getCurrentSize() > size);
            progress = n.getProgress();
            size = n.getCurrentSize();
            assertEquals("CODE1", n.getUserState());
        }
        assertTrue(all.size() > 10);
        DownloadNotification end = all.get(all.size() - 2);
        assertEquals("END", end.getState());
        assertFalse(end.isHasError() || end.isCanceled());
        assertEquals(url, end.getUrl());
        assertEquals(SIZE, end.getTotalSize());
        // The file name is the last segment of the URL, placed in the target folder.
        assertEquals(new File(dir, "AUDI_V1.00.zip").getPath(), end.getTargetPath());
        assertArrayEquals(data, Files.readAllBytes(new File(end.getTargetPath()).toPath()));
        // The partial file, which is the target name plus a suffix, is gone once the download
        // completes.
        assertFalse(new File(dir, "AUDI_V1.00.zip.draronex").exists());
    }

    @Test
    public void cancelledOrInterruptedDownloadsResumeFromThePartialFile() throws Exception {
        byte[] data = TestFileServer.content(SIZE);
        String url = server.put("/pkg/BMW_V2.00.zip", data);
        File target = new File(dir, "BMW_V2.00.zip");
        File partial = new File(dir, "BMW_V2.00.zip.draronex");

        // cancelled at the first progress: the download stops and its END says so
        cancelOnProgress = true;
        assertTrue(client.download(request(url)));
        List<DownloadNotification> ends = ends(untilFinish());
        assertEquals(1, ends.size());
        assertTrue(ends.get(0).isCanceled());
        assertFalse(target.exists());
        // The partial file keeps what arrived before the cancel: some bytes, but not all.
        long kept = partial.length();
        assertTrue(kept > 0 && kept < SIZE);

        // the next request goes on from the partial file
        cancelOnProgress = false;
        assertTrue(client.download(request(url)));
        ends = ends(untilFinish());
        assertFalse(ends.get(0).isHasError() || ends.get(0).isCanceled());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // The resumed request asks for a range starting at the kept length; with 65536 bytes kept,
        // for example, it would read bytes=65536-.
        assertEquals("/pkg/BMW_V2.00.zip bytes=" + kept + "-", server.requests.get(1));

        // a connection that breaks off half way is taken up again where it broke (the rest is as
        // long as what came: not to be taken for the whole file)
        assertTrue(target.delete());
        // The target was just deleted and the last success left no partial file, so this download
        // starts from zero with a clean request log.
        server.requests.clear();
        // The cut is set at 153600 bytes, half of SIZE, yet the resulting file must still end up
        // whole.
        server.cutAt = SIZE / 2;
        assertTrue(client.download(request(url)));
        ends = ends(untilFinish());
        // Only the last END needs to be free of error.
        assertFalse(ends.get(ends.size() - 1).isHasError());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // Two requests: the one that broke off, and one resume with a non-zero start.
        assertEquals(2, server.requests.size());
        assertTrue(server.requests.get(1).matches("/pkg/BMW_V2\\.00\\.zip bytes=[1-9][0-9]*-"));
    }

    @Test
    public void wrongMd5AndMissingFileAreReportedAsErrors() throws Exception {
        // The md5 query value does not match the content, so the finished file must be rejected.
        String bad = server.put("/pkg/FORD_V1.00.zip", TestFileServer.content(1000)) + "?md5=0123456789abcdef0123456789abcdef";
        // url only forms an address; nothing was put at this path.
        String missing = server.url("/pkg/NONE_V1.00.zip");

        assertTrue(client.download(request(bad, missing)));
        List<DownloadNotification> all = untilFinish();
        List<DownloadNotification> ends = ends(all);
        assertEquals(2, ends.size());

        // ENDs arrive in the order the URLs were given.
        assertEquals(bad, ends.get(0).getUrl());
        assertTrue(ends.get(0).isHasError());
        assertEquals(30004, ends.get(0).getErrorCode());
        assertFalse(new File(dir, "FORD_V1.00.zip").exists());
        // The failed check leaves neither the target nor the partial file behind.
        assertFalse(new File(dir, "FORD_V1.00.zip.draronex").exists());

        assertEquals(missing, ends.get(1).getUrl());
        assertTrue(ends.get(1).isHasError());
        assertEquals(30002, ends.get(1).getErrorCode());
        assertFalse(new File(dir, "NONE_V1.00.zip").exists());

        // one FINISH for the request, after every URL's END, carrying no error of its own
        DownloadNotification finish = all.get(all.size() - 1);
        assertFalse(finish.isHasError());
        assertEquals("CODE1", finish.getUserState());
        // The FINISH was the last notification queued for the request.
        assertTrue(notifications.isEmpty());
    }
}
