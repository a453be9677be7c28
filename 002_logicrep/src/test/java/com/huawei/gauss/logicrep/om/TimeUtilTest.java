package com.huawei.gauss.logicrep.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The commit time of an SCN, as written into the checkpoint.
 */
public class TimeUtilTest {
    @Test
    public void scnTimestampKeepsTheMilliseconds() {
        // Init time 0 adds nothing: 2 << 32 gives 2000 ms, and 5123 µs truncates to 5 ms, so 2005
        // in all.
        RepOptions.setDbInitTime(0);
        // 2 seconds and 5123 microseconds
        assertEquals(2005, TimeUtil.scn2Timestamp((2L << 32) | (5123L << 12)).getTime());
        // The text keeps six fractional digits, and 005000 shows the microseconds below the
        // millisecond dropped.
        assertTrue(TimeUtil.scn2TimeStr((2L << 32) | (5123L << 12)).endsWith(":02.005000"));
    }
}
