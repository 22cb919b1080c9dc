package com.draronex.appcore.datastreamplay;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Records data stream messages to a file that DataStreamPlayer replays. start() creates the file
 * anew, record() appends one frame per message while running, stop() closes the file.
 * <p>
 * Layout, big-endian: the 14-byte ASCII mark "LXH-DATASTREAM", an int32 frame count, then the
 * frames from byte 18, one after the other:
 * int64 time (ms) | int64 offset of the previous frame | int64 offset of the next frame |
 * int32 length | gzip of the message's JSON text. The first frame's previous offset is its own
 * offset; the next offset is where the following frame starts (the end of the file for the last
 * one). The count is rewritten after each frame, so the file is whole up to its last frame.
 */
public class DataStreamRecorder extends MachineBase {
    private static final String TAG = "DataStreamRecorder";
    private static final String MARK = "LXH-DATASTREAM";
    private static final int FRAME_COUNT_OFFSET = 14;
    private static final int FRAME_HEADER_LENGTH = 28;

    private final String recordFile;
    private RandomAccessFile file;
    private int frameCount;
    private long lastFrameOffset;

    public DataStreamRecorder(String recordFile) {
        this.recordFile = recordFile;
    }

    @Override
    protected synchronized void onStart() throws Exception {
        File target = new File(recordFile);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        RandomAccessFile raf = new RandomAccessFile(target, "rw");
        try {
            raf.setLength(0);
            raf.write(MARK.getBytes(StandardCharsets.US_ASCII));
            raf.writeInt(0);
        } catch (IOException e) {
            raf.close();
            throw e;
        }
        file = raf;
        frameCount = 0;
        lastFrameOffset = -1;
    }

    @Override
    protected synchronized void onStop() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e.getMessage());
            }
            file = null;
        }
    }

    public synchronized void record(DiagnosticMessage.CDSMessage cdsMessage) {
        if (!isRunning() || file == null || cdsMessage == null) {
            return;
        }
        long offset = -1;
        try {
            byte[] content = ZipUtils.compressForGzip(JSON.toJSONString(cdsMessage));
            offset = file.length();
            long prevOffset = lastFrameOffset < 0 ? offset : lastFrameOffset;
            file.seek(offset);
            file.writeLong(System.currentTimeMillis());
            file.writeLong(prevOffset);
            file.writeLong(offset + FRAME_HEADER_LENGTH + content.length);
            file.writeInt(content.length);
            file.write(content);
            frameCount++;
            lastFrameOffset = offset;
            file.seek(FRAME_COUNT_OFFSET);
            file.writeInt(frameCount);
        } catch (IOException e) {
            Log.e(TAG, "record failed: " + e.getMessage());
            if (offset >= 0 && lastFrameOffset != offset) {
                try {
                    file.setLength(offset);
                } catch (IOException ignored) {
                    Log.e(TAG, "truncate failed: " + ignored.getMessage());
                }
            }
        }
    }
}
