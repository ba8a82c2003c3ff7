/*
 * Checks StringHelper's empty test, strict integer parsing, name=value extraction with a default,
 * and version strings packed into one comparable integer.
 */
package com.uk.tsl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringHelperTest {
    @Test
    public void isNullOrEmptyAndParseInteger() {
        assertTrue(StringHelper.isNullOrEmpty(null));
        assertTrue(StringHelper.isNullOrEmpty(""));
        // Whitespace counts as content, not as empty.
        assertFalse(StringHelper.isNullOrEmpty(" "));
        assertEquals(Integer.valueOf(-12), StringHelper.parseInteger("-12"));
        // Trailing non-digits make the whole parse fail, giving null.
        assertNull(StringHelper.parseInteger("12a"));
    }

    @Test
    public void extractIntFromMatchesTheWholeName() {
        String text = "idx=3, id = 42, level=x";
        // "id" must not match inside "idx", so 42 is found even though "idx=3" also starts with
        // "id".
        assertEquals(Integer.valueOf(42), StringHelper.extractIntFrom("id = 42, idx=3", "id", 7));
        // The value "x" is not an integer, so the default 7 is returned.
        assertEquals(Integer.valueOf(7), StringHelper.extractIntFrom(text, "level", 7));
        // A missing name gives -1.
        assertEquals(Integer.valueOf(-1), StringHelper.extractNonNegativeIntFrom(text, "missing"));
    }

    @Test
    public void comparableVersionValuePacksEightBitsPerPart() {
        // Each part takes one byte: 1.2.3 becomes 0x01, 0x02, 0x03, that is 0x010203.
        assertEquals(0x010203, StringHelper.comparableVersionValue("1.2.3"));
        // 0x020000 is greater than 0x01FF09, because the major part sits in the top byte.
        assertTrue(StringHelper.comparableVersionValue("2.0.0") > StringHelper.comparableVersionValue("1.255.9"));
        // A non-numeric part or null input gives -1.
        assertEquals(-1, StringHelper.comparableVersionValue("1.x.3"));
        assertEquals(-1, StringHelper.comparableVersionValue(null));
    }
}
