package com.draronex.appcore.datastreamplay;

/**
 * One frame of a data stream record: its header (time in ms, file offsets of the previous and the
 * next frame) and its content, the gzip of the message's JSON text.
 */
public class DataStreamFrame {
    private long timestamp;
    private long prevFrameOffset;
    private long nextFrameOffset;
    private byte[] content;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getPrevFrameOffset() {
        return prevFrameOffset;
    }

    public void setPrevFrameOffset(long prevFrameOffset) {
        this.prevFrameOffset = prevFrameOffset;
    }

    public long getNextFrameOffset() {
        return nextFrameOffset;
    }

    public void setNextFrameOffset(long nextFrameOffset) {
        this.nextFrameOffset = nextFrameOffset;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
