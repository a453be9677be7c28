/*
 * Keeps process-wide replication statistics: transaction counters that pipeline code bumps through
 * the inc methods, plus a list of registered ReplayWorker instances. The get methods turn
 * snapshots into one-line text from those counters and from the buffer, queue, pool and checkpoint
 * singletons. The counters share trxLock and the worker list has its own replayWorkersLock. Every
 * get method reuses one static StringBuilder, clearing it first and returning a new String built
 * from it.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.buffer.LogEntryBuffer;
import com.huawei.gauss.logicrep.buffer.TrxBuffer;
import com.huawei.gauss.logicrep.buffer.TrxDispatchQueue;
import com.huawei.gauss.logicrep.connectionpool.DSTConnectionPools;
import com.huawei.gauss.logicrep.connectionpool.GSConnectionPools;
import com.huawei.gauss.logicrep.logiclog.LogPointImpl;
import com.huawei.gauss.logicrep.worker.CheckPointManager;
import com.huawei.gauss.logicrep.worker.ReplayWorker;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicRepStat {
    /**
     * Running totals since the class was loaded; the shown code only increments them and reads
     * them in getTrxStat.
     */
    private static long trxGenerated = 0;
    private static long trxEnqueued = 0;
    private static long trxDequeued = 0;
    private static long trxCommitted = 0;
    private static long trxRollback = 0;
    private static long trxError = 0;
    private static long trxGroup = 0;
    /**
     * Filled by addReplayWorker, emptied by clearReplayWorker and read by getReplayWorkerStat, all
     * while holding replayWorkersLock.
     */
    private static ArrayList<ReplayWorker> replayWorkers = new ArrayList<ReplayWorker>();
    private static ReentrantLock replayWorkersLock = new ReentrantLock();
    /**
     * One lock for all six inc counters, so increments of different counters also wait for each
     * other and getTrxStat copies them all as one snapshot.
     */
    private static ReentrantLock trxLock = new ReentrantLock();
    private static final int STRING_BUF_LEN = 512;
    /**
     * 512 is only the starting capacity; StringBuilder grows as needed. Returned strings are
     * separate copies, so later reuse of the builder does not change them.
     */
    private static StringBuilder stringBuilder = new StringBuilder(STRING_BUF_LEN);
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicRepStat.class);

    /**
     * Private so the class is used only through its static members.
     */
    private LogicRepStat() {
    }

    /**
     * increment trxGenerated
     *
     */
    public static void incTrxGenerated() {
        try {
            // The wait is not interruptible, so the count is kept and the unlock below always
            // releases a held lock; an interrupt stays pending for the caller.
            trxLock.lock();
            ++trxGenerated;
        } catch (Exception e) {
            // The exception is logged and swallowed, so counting never makes the caller fail.
            LOGGER.warn("exception occurred when incrementing trxGenerated");
        } finally {
            trxLock.unlock();
        }
    }

    /**
     * increment trxEnqueued
     *
     */
    public static void incTrxEnqueued() {
        // Same lock-then-increment pattern as incTrxGenerated; each counter has its own method but
        // all share trxLock.
        try {
            trxLock.lock();
            ++trxEnqueued;
        } catch (Exception e) {
            LOGGER.warn("exception occurred when incrementing trxEnqueued");
        } finally {
            trxLock.unlock();
        }
    }

    /**
     * increment trxDequeued
     *
     */
    public static void incTrxDequeued() {
        try {
            trxLock.lock();
            ++trxDequeued;
        } catch (Exception e) {
            LOGGER.warn("exception occurred when incrementing trxDequeued");
        } finally {
            trxLock.unlock();
        }
    }

    /**
     * increment trxCommitted
     *
     */
    public static void incTrxCommitted() {
        try {
            trxLock.lock();
            ++trxCommitted;
        } catch (Exception e) {
            LOGGER.warn("exception occurred when incrementing trxCommitted");
        } finally {
            trxLock.unlock();
        }
    }

    /**
     * increment trxRollback
     *
     */
    public static void incTrxRollback() {
        try {
            trxLock.lock();
            ++trxRollback;
        } catch (Exception e) {
            LOGGER.warn("exception occurred when incrementing trxRollback");
        } finally {
            trxLock.unlock();
        }
    }

    /**
     * increment trxError
     *
     */
    public static void incTrxError() {
        try {
            trxLock.lock();
            ++trxError;
        } catch (Exception e) {
            LOGGER.warn("exception occurred when incrementing trxError");
        } finally {
            trxLock.unlock();
        }
    }

    /**
     * increment group number
     *
     */
    public static void incTrxGroup() {
        ++trxGroup;
    }

    /**
     * add replayer for {@link ReplayWorker}
     */
    public static void addReplayWorker(ReplayWorker worker) {
        // lock() comes before the try, so finally unlocks only a lock that was acquired. A worker
        // added twice is listed twice, since the list does not check for duplicates.
        replayWorkersLock.lock();
        try {
            replayWorkers.add(worker);
        } finally {
            replayWorkersLock.unlock();
        }
    }

    /**
     * clear replayer
     */
    public static void clearReplayWorker() {
        try {
            // If the wait is interrupted, the list is left untouched, the interrupt flag is set
            // again for the caller, and a warning is logged.
            replayWorkersLock.lockInterruptibly();
            replayWorkers.clear();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("exception occurred when clearReplayWorker");
        } finally {
            // Unlocking a ReentrantLock that this thread does not hold throws
            // IllegalMonitorStateException, so unlock only after a successful acquire.
            if (replayWorkersLock.isHeldByCurrentThread()) {
                replayWorkersLock.unlock();
            }
        }
    }

    /**
     * get trx stat
     *
     */
    public static String getTrxStat() {
        stringBuilder.delete(0, stringBuilder.length());

        // Locals start at zero and are copied under the lock, so the string below is formatted
        // after the lock is released.
        long trxGeneratedLocal = 0;
        long trxEnqueuedLocal = 0;
        long trxDequeuedLocal = 0;
        long trxCommittedLocal = 0;
        long trxRollbackLocal = 0;
        long trxErrorLocal = 0;
        long trxGroupLocal = 0;
        long groupSizeHwmPerMinute = 0;
        long groupSizeHwmLocal = 0;
        try {
            trxLock.lock();

            trxGeneratedLocal = trxGenerated;
            trxEnqueuedLocal = trxEnqueued;
            trxDequeuedLocal = trxDequeued;
            trxCommittedLocal = trxCommitted;
            trxRollbackLocal = trxRollback;
            trxErrorLocal = trxError;
            trxGroupLocal = trxGroup;

            // The TrxBuffer high-water marks are read under the same lock as the counters, so all
            // values in one line come from the same moment as seen by the inc methods.
            TrxBuffer trxBuffer = TrxBuffer.getInstance();
            groupSizeHwmLocal = trxBuffer.getGroupSizeHwm();
            groupSizeHwmPerMinute = trxBuffer.getAndSetGroupSizeHwmPerMinute();
        } catch (Exception e) {
            // Any failure gives an empty string rather than a partial line; finally still releases
            // the lock.
            return "";
        } finally {
            trxLock.unlock();
        }

        // Output looks like "trx stat: trxGenerated=5, trxEnqueued=5, ...,
        // groupSizeHwmPerMinute=2", with the fields in this fixed order.
        return stringBuilder.append("trx stat: trxGenerated=")
                .append(trxGeneratedLocal)
                .append(", trxEnqueued=")
                .append(trxEnqueuedLocal)
                .append(", trxDequeued=")
                .append(trxDequeuedLocal)
                .append(", trxCommitted=")
                .append(trxCommittedLocal)
                .append(", trxRollback=")
                .append(trxRollbackLocal)
                .append(", trxError=")
                .append(trxErrorLocal)
                .append(", trxGroup=")
                .append(trxGroupLocal)
                .append(", groupSizeHwm=")
                .append(groupSizeHwmLocal)
                .append(", groupSizeHwmPerMinute=")
                .append(groupSizeHwmPerMinute)
            .toString();
    }

    /**
     * get struct stat
     *
     */
    public static String getStructStat() {
        // No lock is taken here, so each value is read at the moment it is appended and values
        // from different structures are not one snapshot.
        stringBuilder.delete(0, stringBuilder.length());

        TrxBuffer trxBuffer = TrxBuffer.getInstance();
        LogEntryBuffer logEntryBuffer = LogEntryBuffer.getInstance();
        TrxDispatchQueue trxDispatchQueue = TrxDispatchQueue.getInstance();

        return stringBuilder.append("struct stat: trxBufSize=")
                .append(trxBuffer.size())
                .append(", trxBufHwm=")
                .append(trxBuffer.getSizeHwm())
                .append(", trxBufIn=")
                .append(trxBuffer.getInCount())
                .append(", trxBufOut=")
                .append(trxBuffer.getOutCount())
                .append(", trxBufMemSize=")
                .append(trxBuffer.getMemSize())
                .append(", logEntryBufIn=")
                .append(logEntryBuffer.getInCount())
                .append(", logEntryBufOut=")
                .append(logEntryBuffer.getOutCount())
                .append(", logEntryBufMemSize=")
                .append(logEntryBuffer.getCurrentSize())
                .append(", insertCount=")
                .append(logEntryBuffer.getInsertCount())
                .append(", updateCount=")
                .append(logEntryBuffer.getUpdateCount())
                .append(", deleteCount=")
                .append(logEntryBuffer.getDeleteCount())
                .append(", ckptMgrBeginListSize=")
                .append(CheckPointManager.beginListSize())
                .append(", trxDispatchQueue count=")
                .append(trxDispatchQueue.getCount())
                .append(", trxDispatchQueue pending count=")
                .append(trxDispatchQueue.getPendingCount())
                .append(", trxDispatchQueue put index=")
                .append(trxDispatchQueue.getPutIndex())
                .append(", trxDispatchQueue take index=")
                .append(trxDispatchQueue.getTakeIndex())
                .append(", trxDispatchQueue memory=")
                .append(trxDispatchQueue.getSize())
            .toString();
    }

    /**
     * get replayer stat
     *
     */
    public static String getReplayWorkerStat() {
        // Cleared first, so an interrupted wait returns an empty string.
        stringBuilder.delete(0, stringBuilder.length());
        try {
            replayWorkersLock.lockInterruptibly();
            stringBuilder.append("replayer trx stat: ");
            // Each entry ends in a comma, the last one too. With workers tid 3 (10 trx) and tid 4
            // (7 trx) the result is "replayer trx stat: tid[3]=10,tid[4]=7,"; with no workers it
            // is only the prefix.
            for (ReplayWorker replayWorker : replayWorkers) {
                stringBuilder.append("tid[")
                        .append(replayWorker.getTid())
                        .append("]=")
                        .append(replayWorker.getExecTrxCount())
                        .append(',');
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.warn("exception occurred when getReplayWorkerStat");
        } finally {
            // Same guard as in clearReplayWorker: only release a lock that was acquired.
            if (replayWorkersLock.isHeldByCurrentThread()) {
                replayWorkersLock.unlock();
            }
        }

        return stringBuilder.toString();
    }

    /**
     * get gs/dst connection stat
     *
     */
    public static String getConnApplyStat() {
        stringBuilder.delete(0, stringBuilder.length());
        // Two counts from the source and destination connection pool classes, read without locking
        // here.
        return stringBuilder.append("source pool apply count=")
                .append(GSConnectionPools.getConnApplyCount())
                .append(", destination pool apply count=")
                .append(DSTConnectionPools.getConnApplyCount())
            .toString();
    }

    /**
     * get latest log point information
     *
     */
    public static String getLatestLogPointInfo() {
        stringBuilder.delete(0, stringBuilder.length());
        // With no latest point the builder stays empty and an empty string is returned.
        LogPointImpl logPoint = CheckPointManager.getLatestLogPoint();
        if (logPoint != null) {
            // Fields are joined by '-' in the order rstID, ASN, batch offset, entry offset, lfn,
            // e.g. "latest log point:1-200-3-4-5".
            stringBuilder.append("latest log point:")
                    .append(logPoint.getRstID())
                    .append('-')
                    .append(logPoint.getASN())
                    .append('-')
                    .append(logPoint.getBatchOffset())
                    .append('-')
                    .append(logPoint.getEntryOffset())
                    .append('-')
                    .append(logPoint.getLfn());
        }
        return stringBuilder.toString();
    }
}
