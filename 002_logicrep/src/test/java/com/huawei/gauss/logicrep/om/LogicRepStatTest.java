/*
 * Exercises the static replay statistics; all tests share that state, so tearDown clears the
 * interrupt flag and the registered replay workers after each one.
 */
package com.huawei.gauss.logicrep.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.gauss.logicrep.worker.ReplayWorker;

import org.junit.After;
import org.junit.Test;

/**
 * The statistics written to the perf log.
 */
public class LogicRepStatTest {
    @After
    public void tearDown() {
        Thread.interrupted();
        LogicRepStat.clearReplayWorker();
    }

    @Test
    public void interruptedCallerGetsNoLockError() {
        // With the interrupt flag set, the calls must not throw, the report must be empty after
        // clearing, and the flag must still be set afterwards.
        Thread.currentThread().interrupt();
        LogicRepStat.incTrxCommitted();
        LogicRepStat.clearReplayWorker();
        assertEquals("", LogicRepStat.getReplayWorkerStat());
        assertTrue(Thread.interrupted());
    }

    @Test
    public void longReplayerReportIsNotKeptInTheNext() {
        // Sixty workers make a report longer than 512 characters, and asking for it twice must
        // give the same text.
        for (int i = 0; i < 60; i++) {
            LogicRepStat.addReplayWorker(new ReplayWorker());
        }
        String report = LogicRepStat.getReplayWorkerStat();
        assertTrue(report.length() > 512);
        assertEquals(report, LogicRepStat.getReplayWorkerStat());
    }
}
