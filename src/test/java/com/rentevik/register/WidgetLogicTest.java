/*
 * Unit-tests WidgetLogic's pure helpers with no Android runtime. It covers slot choice for a time
 * of day, whether a slot has closed, how counts change on closing, and how bad times and active
 * lists fall back.
 */
package com.rentevik.register;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WidgetLogicTest {

    private static final int[] ALL = { 0, 1, 2 };
    private static final int[] START = WidgetLogic.DEF_START_MIN;
    private static final int[] END = WidgetLogic.DEF_END_MIN;

    @Test
    public void selectSlotPrefersTheOpenWindowThenTheLatestStartedThenYesterday() {
        // At 8:00 slot 0's window is open, so slot 0 is chosen with a second value of 0.
        assertArrayEquals(new int[] { 0, 0 }, WidgetLogic.selectSlot(ALL, START, END, 8 * 60));
        // 17:00 ends slot 1 and starts slot 2.
        assertArrayEquals(new int[] { 2, 0 }, WidgetLogic.selectSlot(ALL, START, END, 17 * 60));
        // At 21:00 both active slots have started and ended, so the one that started latest, slot
        // 1, wins.
        assertArrayEquals(new int[] { 1, 0 }, WidgetLogic.selectSlot(new int[] { 0, 1 }, START, END, 21 * 60));
        // At 6:00 no active slot has started today, so slot 1 is chosen with its second value set
        // to 1.
        assertArrayEquals(new int[] { 1, 1 }, WidgetLogic.selectSlot(new int[] { 0, 1 }, START, END, 6 * 60));
    }

    @Test
    public void isClosedOnlyAfterTheEnd() {
        long day = 1_000_000L;
        long end = day + 690 * 60_000L;
        // The end is 690 minutes after the day start. Exactly at the end the slot is still open,
        // one millisecond later it is closed, and a false first argument never closes it.
        assertFalse(WidgetLogic.isClosed(true, day, 690, end));
        assertTrue(WidgetLogic.isClosed(true, day, 690, end + 1));
        assertFalse(WidgetLogic.isClosed(false, day, 690, end + 1));
    }

    @Test
    public void computeCountsTurnsUnmarkedAbsentOnceClosed() {
        assertArrayEquals(new int[] { 10, 3, 2, 5 }, WidgetLogic.computeCounts(10, 2, 3, 5, false));
        // Closing adds the last value, 5, to the second (3 becomes 8) and zeroes the last; the
        // first and third values stay.
        assertArrayEquals(new int[] { 10, 8, 2, 0 }, WidgetLogic.computeCounts(10, 2, 3, 5, true));
    }

    @Test
    public void badInputFallsBack() {
        // Single-digit hour and minute parse: 7 * 60 + 5 = 425.
        assertEquals(425, WidgetLogic.timeMinutes("7:5", 1));
        for (String bad : new String[] { null, "24:00", "12:30:00", "ab:cd", "12:60" }) {
            assertEquals(bad, 1, WidgetLogic.timeMinutes(bad, 1));
        }
        assertArrayEquals(ALL, WidgetLogic.cleanActive(null));
        assertArrayEquals(ALL, WidgetLogic.cleanActive(new int[] { -1, 7 }));
        // Out-of-range entries are dropped, duplicates collapse and the result is sorted; null, or
        // a list left empty, becomes all three slots.
        assertArrayEquals(new int[] { 0, 2 }, WidgetLogic.cleanActive(new int[] { 2, 0, 2, 5 }));
    }
}
