package com.draronex.legacycore;

import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

/**
 * One screen block of the diagnosis engine: the engine's share state (MyExport.share* fields) as
 * a frame, parsed from a 0x78 message and written back as the reply.
 * <p>
 * Frame layout (all integers big-endian, unsigned):
 * <pre>
 * off  size  field
 * 0    1     type           screen (pt) type, shareGetType
 * 1    1     state          shareGetState
 * 2    1     mark           shareGetMark (0xFF = visible-range request)
 * 3    1     flag           shareGetFlag
 * 4    1     button         shareGetButton (button bit mask)
 * 5    4     total          shareGetTotal
 * 9    2     itemCount      shareGetCount
 * 11   2     itemIndex      shareGetIndex
 * 13   2     focusIndex     shareGetFocus (0xFFFF = none)
 * 15   2     selectedIndex  shareGetSel (the key of a reply)
 * 17   2     T = title length in bytes, then T bytes of title
 * ..   2     I = info length in bytes, then I bytes of info
 * ..   ..    body: every byte up to the end of the frame
 * </pre>
 * Title and info are encoded in the charset given to {@link #parse} (UTF-8 when empty). The body
 * is a sequence of typed items as MyExport.shareAdd* writes them (char, word, dword, C string,
 * length-prefixed binary), read with ByteUtils.Finder. A reply has the same layout: the header
 * of the screen it answers with the selected index (and any changed field) set, and the answer's
 * body.
 */
public class SharedMessage {
    private static final String TAG = "SharedMessage";

    /**
     * Bytes before the title length.
     */
    private static final int FIXED_HEADER_SIZE = 17;

    private final Header header = new Header();
    private byte[] body = new byte[0];
    private int bodyIndex;
    private Charset charset = StandardCharsets.UTF_8;

    /**
     * Parses the frame in data[offset, offset + length). Null when the frame is too short or its
     * string lengths run past its end.
     */
    public static SharedMessage parse(byte[] data, int offset, int length, String charsetName) {
        if (data == null || offset < 0 || length < FIXED_HEADER_SIZE + 4 || offset + length > data.length) {
            return null;
        }
        SharedMessage message = new SharedMessage();
        if (!TextUtils.isEmpty(charsetName)) {
            try {
                message.charset = Charset.forName(charsetName);
            } catch (Exception e) {
                Log.w(TAG, "unknown charset " + charsetName + ", using UTF-8");
            }
        }
        int end = offset + length;
        FixedHeader fixed = message.header.fixedHeader;
        int pos = offset;
        fixed.type = data[pos++] & 0xFF;
        fixed.state = data[pos++] & 0xFF;
        fixed.mark = data[pos++] & 0xFF;
        fixed.flag = data[pos++] & 0xFF;
        fixed.button = data[pos++] & 0xFF;
        fixed.total = readInt(data, pos) & 0xFFFFFFFFL;
        pos += 4;
        fixed.itemCount = readShort(data, pos);
        pos += 2;
        fixed.itemIndex = readShort(data, pos);
        pos += 2;
        fixed.focusIndex = readShort(data, pos);
        pos += 2;
        fixed.selectedIndex = readShort(data, pos);
        pos += 2;

        int titleLength = readShort(data, pos);
        pos += 2;
        if (pos + titleLength + 2 > end) {
            return null;
        }
        message.header.title = new String(data, pos, titleLength, message.charset);
        pos += titleLength;
        int infoLength = readShort(data, pos);
        pos += 2;
        if (pos + infoLength > end) {
            return null;
        }
        message.header.info = new String(data, pos, infoLength, message.charset);
        pos += infoLength;

        // The finder reads up to the end of the array, so the body array must end with the frame.
        if (end == data.length) {
            message.body = data;
            message.bodyIndex = pos;
        } else {
            message.body = new byte[end - pos];
            System.arraycopy(data, pos, message.body, 0, message.body.length);
            message.bodyIndex = 0;
        }
        return message;
    }

    private static int readShort(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    private static int readInt(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    public Header getHeader() {
        return header;
    }

    /**
     * The array holding the body; the body starts at {@link #getBodyIndex()} and runs to the end
     * of the array.
     */
    public byte[] getBody() {
        return body;
    }

    public int getBodyIndex() {
        return bodyIndex;
    }

    /**
     * Replaces the body; null gives an empty body.
     */
    public void setBody(byte[] body) {
        this.body = body == null ? new byte[0] : body;
        this.bodyIndex = 0;
    }

    /**
     * Appends the whole frame (header and body) to the buffer.
     */
    public void writeBuffer(ByteBuf buffer) {
        header.writeBuffer(buffer);
        buffer.writeBytes(body, bodyIndex, body.length - bodyIndex);
    }

    /**
     * Resets every header field, title, info and the body.
     */
    public void clear() {
        header.fixedHeader.type = 0;
        header.fixedHeader.state = 0;
        header.fixedHeader.mark = 0;
        header.fixedHeader.flag = 0;
        header.fixedHeader.button = 0;
        header.fixedHeader.total = 0;
        header.fixedHeader.itemCount = 0;
        header.fixedHeader.itemIndex = 0;
        header.fixedHeader.focusIndex = 0;
        header.fixedHeader.selectedIndex = 0;
        header.title = "";
        header.info = "";
        setBody(null);
    }

    /**
     * Fixed fields, title and info.
     */
    public class Header {
        private final FixedHeader fixedHeader = new FixedHeader();
        private String title = "";
        private String info = "";

        public FixedHeader getFixedHeader() {
            return fixedHeader;
        }

        public String getTitle() {
            return title;
        }

        public String getInfo() {
            return info;
        }

        /**
         * Appends the header alone (fixed fields, title, info) to the buffer.
         */
        public void writeBuffer(ByteBuf buffer) {
            buffer.writeByte(fixedHeader.type);
            buffer.writeByte(fixedHeader.state);
            buffer.writeByte(fixedHeader.mark);
            buffer.writeByte(fixedHeader.flag);
            buffer.writeByte(fixedHeader.button);
            buffer.writeInt((int) fixedHeader.total);
            buffer.writeShort(fixedHeader.itemCount);
            buffer.writeShort(fixedHeader.itemIndex);
            buffer.writeShort(fixedHeader.focusIndex);
            buffer.writeShort(fixedHeader.selectedIndex);
            byte[] titleBytes = title.getBytes(charset);
            buffer.writeShort(titleBytes.length);
            buffer.writeBytes(titleBytes);
            byte[] infoBytes = info.getBytes(charset);
            buffer.writeShort(infoBytes.length);
            buffer.writeBytes(infoBytes);
        }
    }

    /**
     * The numeric share fields. Values are unsigned; setters keep the field's width (16 bits for
     * counts and indices, 8 bits for the type).
     */
    public static class FixedHeader {
        private int type;
        private int state;
        private int mark;
        private int flag;
        private int button;
        private long total;
        private int itemCount;
        private int itemIndex;
        private int focusIndex;
        private int selectedIndex;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type & 0xFF;
        }

        public int getState() {
            return state;
        }

        public int getMark() {
            return mark;
        }

        public int getFlag() {
            return flag;
        }

        public int getButton() {
            return button;
        }

        public int getItemCount() {
            return itemCount;
        }

        public void setItemCount(int itemCount) {
            this.itemCount = itemCount & 0xFFFF;
        }

        public int getItemIndex() {
            return itemIndex;
        }

        public void setItemIndex(int itemIndex) {
            this.itemIndex = itemIndex & 0xFFFF;
        }

        public int getFocusIndex() {
            return focusIndex;
        }

        public void setFocusIndex(int focusIndex) {
            this.focusIndex = focusIndex & 0xFFFF;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex & 0xFFFF;
        }
    }
}
