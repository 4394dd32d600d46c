/*
 * Checks TextSplitUtils on "primary|display" entries: which part is used, and how comma-separated
 * hex code points become text.
 */
package com.prinono.callfree.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The emoji and symbol entries are "primary|display" strings of hex code points. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextSplitUtilsTest {

    @Test
    public void displayTextIsTheSecondPartUnlessItIsEmpty() {
        assertEquals("b", TextSplitUtils.getDisplayText("a|b"));
        assertEquals("a", TextSplitUtils.getDisplayText("a|"));
        assertEquals("a", TextSplitUtils.getDisplayText("a"));
        assertEquals("a", TextSplitUtils.getPrimaryText("a|b|c"));
    }

    @Test
    public void codePointsAreDecodedFromHex() {
        assertEquals(0x1F600, TextSplitUtils.parseHexCodePoint("1F600"));
        // Two comma-separated code points are expected to give -4 rather than a code point.
        assertEquals(-4, TextSplitUtils.parseHexCodePoint("1F1FA,1F1F8"));
        // decodeCodePoints decodes the primary part, so the x after the bar is ignored.
        assertEquals("AB", TextSplitUtils.decodeCodePoints("41,42|x"));
        assertEquals(new String(Character.toChars(0x1F600)), TextSplitUtils.decodeCodePoints("1F600"));
        // decodeCodePointsOrNull decodes the display part, and gives null when the entry has no
        // bar.
        assertEquals("AB", TextSplitUtils.decodeCodePointsOrNull("x|41,42"));
        assertNull(TextSplitUtils.decodeCodePointsOrNull("41"));
    }

    @Test(expected = NumberFormatException.class)
    public void nonHexTextIsRefused() {
        TextSplitUtils.parseHexCodePoint("zz");
    }
}
