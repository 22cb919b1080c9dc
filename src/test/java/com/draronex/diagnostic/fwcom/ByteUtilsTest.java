/*
 * Builds a big-endian buffer with Netty, using ByteUtils' encoders for the length-prefixed arrays
 * and NUL-ended strings. It then walks the buffer with ByteUtils.Finder, whose cursor moves
 * through the array item by item, mixing reads with skips, and checks that a read past the data
 * throws.
 */
package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void finderReadsEachItemType() throws Exception {
        // a body as the engine sends it: a header to skip, then the items without tags
        ByteBuf body = Unpooled.buffer();
        body.writeBytes(new byte[]{9, 9});
        body.writeByte(0x85);
        body.writeShort(-2);
        // As an int this is -2, but nextInt must return it unsigned: 2^32 - 2 = 4294967294.
        body.writeInt(0xFFFFFFFE);
        body.writeBytes(ByteUtils.convertCBinary(new byte[]{1, 2, 3}));
        body.writeBytes(ByteUtils.convertCStringBytes("\u8eca\u901f", "GBK"));
        body.writeBytes(ByteUtils.convertCBinary(new byte[300]));
        body.writeBytes(ByteUtils.convertCStringBytes("skip"));
        body.writeBytes(ByteUtils.convertCStringBytes("\u00d6l"));
        body.writeBytes(ByteUtils.convertCBinary(null));
        body.writeBytes("tail".getBytes("UTF-8"));

        ByteUtils.Finder finder = new ByteUtils.Finder();
        // Offset 2 starts the cursor past the two header bytes.
        finder.setSource(ByteBufUtil.getBytes(body), 2);
        assertEquals((byte) 0x85, finder.nextByte());
        assertEquals(-2, finder.nextShort());
        assertEquals(4294967294L, finder.nextInt());
        assertArrayEquals(new byte[]{1, 2, 3}, finder.nextArray());
        assertEquals("\u8eca\u901f", finder.nextCString("GBK"));
        finder.skipNextArray();
        finder.skipNextCString();
        assertEquals("\u00d6l", finder.nextCString("UTF-8"));
        // The null written by convertCBinary reads back as an empty array, not as null.
        assertEquals(0, finder.nextArray().length);
        // a string without its NUL runs to the end of the body
        assertEquals("tail", finder.nextCString("UTF-8"));
        try {
            finder.nextByte();
            fail("read past the end");
        } catch (IndexOutOfBoundsException expected) {
        }

        // The most significant byte comes first, so 01 02 03 04 05 gives 0x0102030405.
        assertEquals(0x0102030405L, ByteUtils.byteArrayToLongEx(new byte[]{1, 2, 3, 4, 5}));
    }
}
