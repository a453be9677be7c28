/*
 * Runs on its own thread, waking every 6 seconds, and on every tenth wake writes five statistics
 * snapshots to the "perf" logger. It stops when interrupted or when the program is stopping.
 * Exceptions thrown while sleeping or logging are logged and the loop goes on, except an
 * interrupt, which ends it.
 */
package com.huawei.gauss.logicrep.worker;

import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.om.LogicRepStat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerfMonitor implements Runnable {

    private static final Logger PERF_LOGGER = LoggerFactory.getLogger("perf");
    private static final Logger LOGGER = LoggerFactory.getLogger(PerfMonitor.class);
    /**
     * Sleep time per pass in milliseconds; with INTERVAL_TIMES this gives one report every 6000 ×
     * 10 = 60000 ms.
     */
    private static final int INTERVAL = 6000;
    private static final int INTERVAL_TIMES = 10;

    @Override
    public void run() {

        LOGGER.info("PerfMonitor started, thread id={}.", Thread.currentThread().getId());
        int count = 0;

        while (!Thread.currentThread().isInterrupted() && !ZLogCatcherMain.isStopped()) {
            try {
                Thread.sleep(INTERVAL);
                ++count;
                // The counter goes back to 0 after each report, so it never grows past 10.
                if (count % INTERVAL_TIMES == 0) {
                    PERF_LOGGER.info(LogicRepStat.getTrxStat());
                    PERF_LOGGER.info(LogicRepStat.getStructStat());
                    PERF_LOGGER.info(LogicRepStat.getReplayWorkerStat());
                    PERF_LOGGER.info(LogicRepStat.getLatestLogPointInfo());
                    PERF_LOGGER.info(LogicRepStat.getConnApplyStat());
                    count = 0;
                }
            } catch (InterruptedException e) {
                // The flag is set again so the loop ends.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Only the message is logged, and the next pass runs as usual.
                LOGGER.warn("PerfMonitor has exception: {}.", e.getMessage());
            } catch (Throwable e) {
                // Also caught inside the loop, so the thread keeps running after logging it.
                LOGGER.error("perf monitor thread stopped due to Throwable.", e);
            }
        }
        LOGGER.info("PerfMonitor thread stopped.");
    }
}
