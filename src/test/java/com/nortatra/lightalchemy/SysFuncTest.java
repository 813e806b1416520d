package com.nortatra.lightalchemy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SysFuncTest {

    /** A frequency maps to a colour on a log scale; what is not a positive number gives black. */
    @Test
    public void frequencyToDynamicRGB() {
        assertEquals("#DF6606", SysFunc.frequencyToDynamicRGB("1000"));
        assertEquals("#7FEDED", SysFunc.frequencyToDynamicRGB("1"));
        assertEquals("#000000", SysFunc.frequencyToDynamicRGB("0"));
        assertEquals("#000000", SysFunc.frequencyToDynamicRGB("fast"));
    }

    /** Luma above 180 counts as bright; a colour that does not parse does not. */
    @Test
    public void isBright() {
        assertTrue(SysFunc.isBright("#FFFF00"));
        assertTrue(SysFunc.isBright("#B5B5B5"));
        assertFalse(SysFunc.isBright("#B4B4B4"));
        assertFalse(SysFunc.isBright("#DF6606"));
        assertFalse(SysFunc.isBright("yellow-ish"));
    }

    /** Each channel is scaled by the percentage, clamped to 0-100. */
    @Test
    public void adjustBrightness() {
        assertEquals("#703303", SysFunc.adjustBrightness("#DF6606", 50));
        assertEquals("#DF6606", SysFunc.adjustBrightness("#DF6606", 150));
        assertEquals("#000000", SysFunc.adjustBrightness("#DF6606", -10));
    }

    /** Six hex digits, with or without '#', after trimming; anything else gives null. */
    @Test
    public void hexStringToRGB() {
        assertArrayEquals(new int[]{139, 0, 75}, SysFunc.hexStringToRGB("#8B004B"));
        assertArrayEquals(new int[]{139, 0, 75}, SysFunc.hexStringToRGB(" 8b004b "));
        assertNull(SysFunc.hexStringToRGB("#FFF"));
        assertNull(SysFunc.hexStringToRGB("#GG0000"));
        assertNull(SysFunc.hexStringToRGB(null));
    }

    /** The scan result's times: the smallest score rounded toward zero to thousands, then halved to 9 or less. */
    @Test
    public void commonThousandsPartAndNormalizeValue() {
        assertEquals(4000, SysFunc.commonThousandsPart(new long[]{5678, 4321}));
        assertEquals(-1000, SysFunc.commonThousandsPart(new long[]{200, -1500}));
        assertEquals(6, SysFunc.normalizeValue(100));
        assertEquals(5, SysFunc.normalizeValue(10));
        assertEquals(9, SysFunc.normalizeValue(9));
        assertEquals(-3, SysFunc.normalizeValue(-3));
    }
}
