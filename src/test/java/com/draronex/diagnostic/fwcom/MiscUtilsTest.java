package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {

    @Test
    public void versionsCompareAsNumbersPartByPart() {
        assertTrue(MiscUtils.numericVersionCompare("1.10", "1.9") > 0);
        assertTrue(MiscUtils.numericVersionCompare("5.54", "5.6") > 0);
        assertTrue(MiscUtils.numericVersionCompare("V2.0.9", "V2.1") < 0);
        assertEquals(0, MiscUtils.numericVersionCompare("V3.0", "3"));
        assertTrue(MiscUtils.numericVersionCompare("10.0", "9.99") > 0);
    }

    @Test
    public void culturesMatchByLanguageAndRegion() {
        assertEquals("zh-CN", MiscUtils.fixCulture("ZH_cn"));
        assertEquals("en", MiscUtils.fixCulture("EN"));
        assertEquals("zh_CN", MiscUtils.reverseCulture("zh-CN"));

        assertTrue(MiscUtils.matchCulture("zh_CN", "zh-CN"));
        // a bare language matches its regions, both ways
        assertTrue(MiscUtils.matchCulture("en", "en-US"));
        assertTrue(MiscUtils.matchCulture("de-DE", "DE"));
        assertFalse(MiscUtils.matchCulture("zh-CN", "zh-TW"));
        assertFalse(MiscUtils.matchCulture("en", "es"));
        assertFalse(MiscUtils.matchCulture(null, "en"));

        // the engine's text for a culture is in its Windows code page
        assertEquals("GBK", MiscUtils.cultureToCharsetName("zh-CN"));
        assertEquals("Big5", MiscUtils.cultureToCharsetName("zh_TW"));
        assertEquals("windows-1251", MiscUtils.cultureToCharsetName("ru"));
        assertEquals("windows-1252", MiscUtils.cultureToCharsetName("en-US"));
    }

    @Test
    public void hexTextAndJsonCleaning() {
        byte[] data = {0x00, 0x0A, (byte) 0xFF, 0x7F};
        assertEquals("000AFF7F", MiscUtils.byteArrayToHexString(data));
        assertArrayEquals(data, MiscUtils.hexStringToByteArray("000aff7f"));
        assertArrayEquals(new byte[]{0x12, 0x34}, MiscUtils.toBytes((short) 0x1234));
        assertEquals("a\tb\nc", MiscUtils.deleteSpecifiedCharactersForJsonFast("a\u0000\tb\n\u0001c"));
    }
}
