package com.draronex.diagnostic.fwcom;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Codec of the items in a diagnostic message body. Items follow each other without tags and are
 * big-endian: char (1 byte), word (2 bytes), dword (4 bytes), C string (bytes ended by NUL) and
 * binary (a word with the length, then that many bytes).
 */
public class ByteUtils {

    /**
     * Builds a binary item: its length as a big-endian word, then the bytes.
     */
    public static byte[] convertCBinary(byte[] data) {
        int len = data == null ? 0 : data.length;
        byte[] out = new byte[len + 2];
        out[0] = (byte) (len >> 8);
        out[1] = (byte) len;
        if (len > 0) {
            System.arraycopy(data, 0, out, 2, len);
        }
        return out;
    }

    /**
     * Builds a UTF-8 C string item.
     */
    public static byte[] convertCStringBytes(String text) throws UnsupportedEncodingException {
        return convertCStringBytes(text, "UTF-8");
    }

    /**
     * Builds a C string item: the text in the given charset followed by NUL.
     */
    public static byte[] convertCStringBytes(String text, String charsetName) throws UnsupportedEncodingException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(charsetName);
        byte[] out = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, out, 0, bytes.length);
        return out;
    }

    /**
     * Big-endian value of up to 8 bytes, e.g. {0x01, 0x02} gives 258; null or empty gives 0.
     */
    public static long byteArrayToLongEx(byte[] data) {
        long value = 0;
        if (data == null) {
            return value;
        }
        int start = Math.max(0, data.length - 8);
        for (int i = start; i < data.length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    /**
     * Reads the items of a body one after the other. A read past the end throws
     * IndexOutOfBoundsException.
     */
    public static class Finder {
        private ByteBuf buffer = Unpooled.EMPTY_BUFFER;

        public Finder() {
        }

        /**
         * Reads from source, starting at index.
         */
        public void setSource(byte[] source, int index) {
            if (source == null) {
                buffer = Unpooled.EMPTY_BUFFER;
                return;
            }
            buffer = Unpooled.wrappedBuffer(source);
            buffer.readerIndex(index);
        }

        public byte nextByte() {
            return buffer.readByte();
        }

        public short nextShort() {
            return buffer.readShort();
        }

        /**
         * A dword read as an unsigned value.
         */
        public long nextInt() {
            return buffer.readUnsignedInt();
        }

        public byte[] nextArray() {
            int len = buffer.readUnsignedShort();
            byte[] data = new byte[len];
            buffer.readBytes(data);
            return data;
        }

        public void skipNextArray() {
            int len = buffer.readUnsignedShort();
            buffer.skipBytes(len);
        }

        /**
         * Reads a C string in the given charset; a string without NUL runs to the end of the body.
         */
        public String nextCString(String charsetName) {
            int start = buffer.readerIndex();
            int end = buffer.indexOf(start, buffer.writerIndex(), (byte) 0);
            int len = (end < 0 ? buffer.writerIndex() : end) - start;
            Charset charset = charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
            String text = buffer.toString(start, len, charset);
            buffer.readerIndex(end < 0 ? buffer.writerIndex() : end + 1);
            return text;
        }

        public void skipNextCString() {
            int start = buffer.readerIndex();
            int end = buffer.indexOf(start, buffer.writerIndex(), (byte) 0);
            buffer.readerIndex(end < 0 ? buffer.writerIndex() : end + 1);
        }
    }
}
