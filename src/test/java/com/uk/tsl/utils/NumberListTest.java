/*
 * Checks NumberList parsing and formatting of parenthesised integer lists, including empty lists,
 * null input and rejected text.
 */
package com.uk.tsl.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberListTest {
    @Test
    public void parseReadsParenthesisedListWithBlankSlotsAsZero() {
        // Spaces around the list and after commas are tolerated, and the empty slot between the
        // two commas reads as 0.
        assertArrayEquals(new int[] {4, 0, -7}, NumberList.parse(" (4,, -7) "));
        assertArrayEquals(new int[0], NumberList.parse("()"));
    }

    @Test
    public void parseRejectsMissingParenthesesAndNonIntegers() {
        // A bad list gives null rather than a partial array.
        assertNull(NumberList.parse("4,5"));
        assertNull(NumberList.parse("(4,five)"));
    }

    @Test
    public void toStringFormatsTheListAndEmptyForNull() {
        assertEquals("(10,20,30)", new NumberList(10, 20, 30).toString());
        assertEquals("()", NumberList.toString(new int[0]));
        // null formats as an empty string, while an empty array formats as "()".
        assertEquals("", NumberList.toString(null));
    }
}
