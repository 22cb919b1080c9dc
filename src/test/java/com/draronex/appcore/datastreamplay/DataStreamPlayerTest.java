/*
 * Records rpm values into a .dsr file with DataStreamRecorder, then plays the file back through
 * DataStreamPlayer. The player's listener appends one "STATE index/count value" string per
 * notification to seen and releases the stopped latch on STOP. The tests cover continuous
 * playback, a file that is not a record, and stepping and seeking while paused. Only the
 * continuous test waits for frames, idling the Robolectric main looper until STOP arrives or 10 s
 * pass.
 */
package com.draronex.appcore.datastreamplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draronex.appcore.diagnosis.DiagnosticMessage.CDSMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A file written by DataStreamRecorder, as the engine's messages reach it, played back by
 * DataStreamPlayer, as the plugin drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStreamPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A synchronized list, so the listener's appends and the test's reads are serialized on the
     * list's lock.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Released once, by the first STOP notification.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);

    /**
     * Writes one frame per value, each holding a single "Engine speed" item in rpm, to record.dsr
     * in the temporary folder, and returns its path. Two calls in one test would write the same
     * file.
     */
    private String record(String... rpm) {
        String path = new File(tmp.getRoot(), "record.dsr").getAbsolutePath();
        DataStreamRecorder recorder = new DataStreamRecorder(path);
        recorder.start();
        for (String v : rpm) {
            CDSMessage msg = new CDSMessage();
            msg.title = "Engine";
            CDSMessage.CDSItem item = new CDSMessage.CDSItem();
            item.name = "Engine speed";
            item.value = v;
            item.unit = "rpm";
            msg.items = new CDSMessage.CDSItem[]{item};
            recorder.record(msg);
        }
        recorder.stop();
        return path;
    }

    private DataStreamPlayer player(String path) {
        // Each notification becomes, for example, "FRAME 2/3 820": state, 1-based frame index,
        // frame count and the first item's value. The value is left off when the notification has
        // no frame data, as in "STOP 3/3".
        return new DataStreamPlayer(path, n -> {
            CDSMessage data = n.getFrameData();
            seen.add(n.getState() + " " + n.getCurrentFrameIndex() + "/" + n.getFrameCount()
                    + (data == null ? "" : " " + data.items[0].value));
            if ("STOP".equals(n.getState())) {
                stopped.countDown();
            }
        });
    }

    @Test
    public void aRecordPlaysItsFramesInOrderThenStops() throws Exception {
        DataStreamPlayer player = player(record("800", "820", "815"));
        // startDataStreamPlay shows the first frame, resumeDataStreamPlay plays on
        player.start();
        assertEquals("[START 1/3 800]", seen.toString());
        // Each pass idles the main looper by 100 ms and gives up after 10 s, so a missing STOP
        // fails the assert below as a short list rather than hanging.
        player.consume();
        long end = System.currentTimeMillis() + 10000;
        while (!stopped.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("[START 1/3 800, FRAME 2/3 820, FRAME 3/3 815, STOP 3/3]", seen.toString());
    }

    @Test(timeout = 20000)
    public void aFileThatIsNoRecordEndsTheStartAndLeavesTheKeysFree() throws Exception {
        File file = tmp.newFile("notes.dsr");
        Files.write(file.toPath(), "NOT-A-RECORD-FILE....".getBytes(StandardCharsets.US_ASCII));
        DataStreamPlayer player = player(file.getPath());
        player.start();
        player.next();
        player.prev();
        assertEquals("[STOP 0/0]", seen.toString());
    }

    @Test
    public void stepsAndSeeksLandOnTheAskedFrame() {
        // Pausing right after start means only the calls below move the position.
        DataStreamPlayer player = player(record("800", "820", "815", "790"));
        player.start();
        player.pause();
        player.next();
        // readSomeFrame takes a 1-based frame number: 4 lands on "790" and 2 on "820", as the
        // expected list shows.
        player.readSomeFrame(4);
        player.readSomeFrame(2);
        player.prev();
        // the first frame has none before it
        player.prev();
        // Five entries for six moves: the second prev, already at frame 1, adds nothing.
        assertEquals("[START 1/4 800, FRAME 2/4 820, FRAME 4/4 790, FRAME 2/4 820, FRAME 1/4 800]",
                seen.toString());
        player.stop();
    }
}
