/*
 * Checks that the CheckPoint copy constructor carries over the insert, update and delete counters,
 * set to distinct values so that a swapped pair would show.
 */
package com.huawei.gauss.logicrep.om;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A copy of the replay progress.
 */
public class CheckPointTest {
    @Test
    public void copyConstructorKeepsTheCounters() {
        CheckPoint ckpt = new CheckPoint();
        ckpt.setInsertNum(3);
        ckpt.setUpdateNum(2);
        ckpt.setDeleteNum(1);
        CheckPoint copy = new CheckPoint(ckpt);
        assertEquals(3, copy.getInsertNum());
        assertEquals(2, copy.getUpdateNum());
        assertEquals(1, copy.getDeleteNum());
    }
}
