/*
 * Keeps the replication checkpoint in memory, collects its inputs from parsing threads, and
 * periodically persists it through a checkpoint accessor while this node is primary. All state is
 * static. The begin list of open transactions and the highest committed SCN are fed through
 * putBegin, removeBegin and updateLatestCommittedTrxSCN, and the writer thread folds them into the
 * current checkpoint. init must run before run and before any method that uses the accessor. It
 * creates the accessor, loads the stored checkpoint on a primary, and decides whether this process
 * writes checkpoints. scnLock guards SCN updates, and ckptLock guards reads, reloads and writes of
 * the checkpoint object.
 */
package com.huawei.gauss.logicrep.worker;

import com.huawei.gauss.logicrep.logiclog.LogEntryBeginImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryBeginList;
import com.huawei.gauss.logicrep.logiclog.LogPointImpl;
import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.om.AlarmSender;
import com.huawei.gauss.logicrep.om.CheckPoint;
import com.huawei.gauss.logicrep.om.CkptAccessor;
import com.huawei.gauss.logicrep.om.CkptAccessor4DB;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CKPT manager.
 *
 */
public class CheckPointManager implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckPointManager.class);
    private static CkptAccessor accessor;
    private static CheckPoint currentCkpt = new CheckPoint();
    /**
     * Highest SCN reported by finished transactions; starting at -1 means it cannot exceed a
     * stored checkpoint SCN until a commit is reported. It is volatile because the writer reads it
     * without scnLock.
     */
    private static volatile long latestCommittedSCN = -1;
    /**
     * Last observed role, so the checkpoint is reloaded only on a switch to primary.
     */
    private static boolean isDbPrimary = false;
    /**
     * False when checkpoint.location is destinationdb, in which case this thread never calls
     * writeCheckPoint.
     */
    private static boolean isNeedWriteCkpt = false;

    // A list to help generate correct checkpoint
    private static LogEntryBeginList beginList = new LogEntryBeginList();
    private static ReentrantLock scnLock = new ReentrantLock();
    private static ReentrantLock ckptLock = new ReentrantLock();

    /**
     * Set after a failed write raised the checkpoint alarm, so the next successful write clears it
     * once.
     */
    private static boolean hasSendAlarm = false;

    @Override
    public void run() {
        LOGGER.info("CheckPointManager started, thread id={}.", Thread.currentThread().getId());

        AlarmSender.sendClearAlarm(AlarmSender.CHECKPOINTMGR_EVENT_ID,
                AlarmSender.CHECKPOINTMGR_EVENT_DES);
        AlarmSender.sendClearAlarm(AlarmSender.CHECKPOINT_EVENT_ID,
                AlarmSender.CHECKPOINT_EVENT_DES);

        try {
            while (!Thread.currentThread().isInterrupted() && !ZLogCatcherMain.isStopped()) {
                if (ZLogCatcherMain.isPrimary()) {
                    // On the first pass as primary after being standby, the stored checkpoint is
                    // reloaded before any write, so writes start from the persisted values.
                    if (!isDbPrimary) {
                        isDbPrimary = true;
                        getCurrentCkpt();
                    }
                    Thread.sleep(ConfigManager.getCkptInterval());

                    if (isNeedWriteCkpt) {
                        writeCheckPoint();
                    }
                } else {
                    // Clearing the flag here makes a later promotion reload the checkpoint.
                    isDbPrimary = false;
                    Thread.sleep(ConfigManager.getCkptInterval());
                }
            }
        } catch (InterruptedException e) {
            LOGGER.info("checkpoint thread interrupted, exiting...", e);
        } catch (Exception e) {
            AlarmSender.sendAlarm(AlarmSender.CHECKPOINTMGR_EVENT_ID,
                    AlarmSender.CHECKPOINTMGR_EVENT_DES);

            LOGGER.error("{} exception occurred in checkpoint thread, exiting...",
                    LogicRepErrorCode.ERR_REPPROGRESS_UPDATE_EXCEPTION, e);
        } catch (Throwable e) {
            LOGGER.error("CheckPoint Manager thread stopped due to Throwable.", e);
        }

        // Reached after every exit from the loop, including errors, so the accessor is closed and
        // the rest of the process is told to stop.
        accessor.close();
        ZLogCatcherMain.notifyStop();
        LOGGER.info("checkpoint thread stopped");
    }

    public void init() throws Exception {
        // get ckpt from db
        accessor = CkptAccessor4DB.getAccessor();
        isDbPrimary = ZLogCatcherMain.isPrimary();
        if (ZLogCatcherMain.isPrimary()) {
            getCurrentCkpt();
        }
        isNeedWriteCkpt = !"destinationdb".equalsIgnoreCase(
                ConfigManager.getString("checkpoint.location"));
    }

    /**
     * Get the current checkpoint from ckpt table. if success, the local ckpt will be updated, otherwise there
     * is no change.
     * @throws Exception if accessor get ckpt failed.
     */
    public static void getCurrentCkpt() throws Exception {
        // Taken interruptibly, so a shutdown interrupt does not leave this caller blocked behind a
        // writer holding the lock.
        ckptLock.lockInterruptibly();
        try {
            CheckPoint ckptBefore = accessor.get();
            if (ckptBefore == null) {
                return;
            }
            // Copies into the existing object instead of replacing it, so the static reference
            // stays the same for all readers.
            currentCkpt.copy(ckptBefore);
        } finally {
            ckptLock.unlock();
        }
    }

    public void clearCkpt() throws Exception {
        accessor.clear();
    }

    public static void putBegin(LogEntryBeginImpl elem) throws Exception {
        beginList.add(elem);
    }

    // remove one LogEntryBegin from the begin list
    public static void removeBegin(LogEntryBeginImpl elem) throws Exception {
        beginList.remove(elem);
    }

    public static void updateLatestCommittedTrxSCN(long scn) throws InterruptedException {
        scnLock.lockInterruptibly();
        try {
            // find the maximum scn when trx ends
            if (scn > latestCommittedSCN) {
                latestCommittedSCN = scn;
            }
        } finally {
            scnLock.unlock();
        }
    }

    /**
     * Get the last committed trx scn recorded in ckpt.
     *
     * @return LastCommittedTrxSCN
     */
    public static long getLatestCommittedTrxSCN() {
        // the latest include initial value from checkpoint and the commit parsed
        return currentCkpt.getLatestCommittedTrxScn();
    }

    /**
     * Returns a copy of the checkpoint held in memory.
     * @return the current checkpoint info.
     */
    public static CheckPoint currentCheckPoint() throws InterruptedException {
        ckptLock.lockInterruptibly();
        try {
            // Returns a copy made under the lock, so callers do not see later changes the writer
            // makes to currentCkpt.
            return new CheckPoint(currentCkpt);
        } finally {
            ckptLock.unlock();
        }
    }

    private static void writeCheckPoint() throws InterruptedException {
        ckptLock.lockInterruptibly();
        try {
            writeCheckPointInternal();
        } finally {
            ckptLock.unlock();
        }
    }

    private static void writeCheckPointInternal() {
        boolean isChanged = false;
        // The oldest log point moves forward only when the begin list reports a larger lfn: a
        // stored lfn of 100 and a list lfn of 120 give 120. A smaller lfn or a null from the list
        // leaves it unchanged.
        LogPointImpl latestLogPoint = beginList.latestLogPoint();

        if (latestLogPoint != null) {
            LogPointImpl oldestBeginLogPoint = currentCkpt.getOldestLogPoint();
            if (oldestBeginLogPoint == null || oldestBeginLogPoint.getLfn() < latestLogPoint.getLfn()) {
                currentCkpt.setOldestLogPoint(latestLogPoint);
                isChanged = true;
            }
        }

        // The SCN likewise only advances: a stored 450 and a reported 500 give 500.
        if (latestCommittedSCN > currentCkpt.getLatestCommittedTrxScn()) {
            currentCkpt.setLatestCommittedTrxScn(latestCommittedSCN);
            isChanged = true;
        }

        // Nothing is written when neither value moved, so an idle system does not rewrite the same
        // checkpoint every interval.
        if (!isChanged) {
            return;
        }

        try {
            accessor.put(currentCkpt);
            if (hasSendAlarm) {
                AlarmSender.sendClearAlarm(AlarmSender.CHECKPOINT_EVENT_ID,
                        AlarmSender.CHECKPOINT_EVENT_DES);
                hasSendAlarm = false;
            }
        } catch (Exception e) {
            // Logs the values that failed to persist, printing the log point fields only when one
            // is set; the in-memory checkpoint keeps the updated values.
            LogPointImpl logPointImpl = currentCkpt.getOldestLogPoint();
            if (logPointImpl == null) {
                LOGGER.warn("failed to write checkpoint, and will try in next interval, "
                        + "current checkpoint info: scn={}", currentCkpt.getLatestCommittedTrxScn(), e);
            } else {
                LOGGER.warn("failed to write checkpoint, and will try in next interval, " + "current checkpoint info: "
                                + "scn={},rstid={},asn={},batchoffset={},entryoffset={},lfn={}",
                        currentCkpt.getLatestCommittedTrxScn(), logPointImpl.getRstID(), logPointImpl.getASN(),
                        logPointImpl.getBatchOffset(), logPointImpl.getEntryOffset(), logPointImpl.getLfn(), e);
            }
            AlarmSender.sendAlarm(AlarmSender.CHECKPOINT_EVENT_ID,
                    AlarmSender.CHECKPOINT_EVENT_DES);
            hasSendAlarm = true;
        }
    }

    public static long beginListSize() {
        return beginList.size();
    }

    public static LogPointImpl getLatestLogPoint() {
        // Reads the begin list directly without ckptLock, so the result may differ from the oldest
        // log point stored in the checkpoint.
        return beginList.latestLogPoint();
    }

    public static void clearBegin() throws Exception {
        beginList.clearAllLogPoint();
    }
}
