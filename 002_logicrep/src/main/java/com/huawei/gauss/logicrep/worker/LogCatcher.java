/*
 * Reads redo logs from the source database in a loop on its own thread, but only while that
 * database is primary. Each pass asks a RedoLogDispatcher whether a log is ready, loads it and
 * then moves the dispatcher's read position according to the log's type. On each switch into
 * primary it clears buffered work, reinitializes the dispatcher and checks the start log point: it
 * either fails when the archived log is gone or, when skipping missing files is configured, moves
 * the point to a log that can still be read. Static per-session slots hold insert, update, DDL and
 * LOB redo entries that are still being assembled; init must run first, since every accessor
 * indexes the arrays or map it creates.
 */
package com.huawei.gauss.logicrep.worker;

import com.huawei.gauss.logicrep.buffer.LogEntryBuffer;
import com.huawei.gauss.logicrep.buffer.TrxDispatchQueue;
import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.metadatacache.ArchivedLogInfo;
import com.huawei.gauss.logicrep.metadatacache.LogfileInfo;
import com.huawei.gauss.logicrep.metadatacache.MetadataCache;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.SrcDatasourceReader;
import com.huawei.gauss.logicrep.om.AlarmSender;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.redolog.RedoEntryLob;
import com.huawei.gauss.logicrep.redolog.RedoEntryLogicRInsert;
import com.huawei.gauss.logicrep.redolog.RedoEntryLogicRUpdate;
import com.huawei.gauss.logicrep.redolog.RedoLog;
import com.huawei.gauss.logicrep.redolog.ddl.RedoEntryDDL;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCatcher implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogCatcher.class);
    /**
     * Milliseconds to sleep between checks while the database is not primary (4 s).
     */
    private static final int CHECK_PRIMARY_INTERVAL = 4000;
    /**
     * Initial capacity of the LOB map; each session's LOB list starts at twice this, 32.
     */
    private static final int LOB_ENTRY_DEFAULT_NUM = 16;

    /**
     * One slot per session id, shared by every LogCatcher and replaced by each init call.
     */
    private static RedoEntryLogicRInsert[] rdPcrInsert;
    private static RedoEntryLogicRUpdate[] rdPcrUpdate;
    private static RedoEntryDDL[] rdDDL;
    private static HashMap<Integer, ArrayList<RedoEntryLob>> rdLob;
    private static MetadataCache cache;
    /**
     * Whether the previous pass saw a primary database; it starts false, so the first primary pass
     * also runs the switch handling below.
     */
    private static boolean isDbPrimary = false;
    private RedoLogDispatcher dispatcher;

    @Override
    public void run() {
        // Alarms left over from an earlier run are cleared before any work starts.
        LOGGER.info("LogCatcher started, thread id={}.", Thread.currentThread().getId());
        AlarmSender.sendClearAlarm(AlarmSender.LOGCATCHER_EVENT_ID, AlarmSender.LOGCATCHER_EVENT_DES);
        AlarmSender.sendClearAlarm(AlarmSender.ARCHIVE_LOG_NOT_FOUND_EVENT_ID, AlarmSender.ARCHIVE_LOG_NOT_FOUND_EVENT_DES);
        AlarmSender.sendClearAlarm(AlarmSender.FAILOVER_EVENT_ID, AlarmSender.FAILOVER_EVENT_DES);
        try {
            // The dispatcher is initialized here once, and again on every switch into primary.
            dispatcher = new RedoLogDispatcher();
            dispatcher.init();
            // The loop also ends on a reload request, which the catch blocks and postProcess treat
            // differently from a stop.
            while (!Thread.currentThread().isInterrupted() && !ZLogCatcherMain.isStopped() && !ZLogCatcherMain.isReloaded()) {
                if (!ZLogCatcherMain.isPrimary()) {
                    // Resetting the flag makes the next primary pass resync buffers, checkpoint
                    // and start point.
                    isDbPrimary = false;
                    Thread.sleep(CHECK_PRIMARY_INTERVAL);
                    continue;
                }
                if (!isDbPrimary) {
                    isDbPrimary = true;
                    // These steps run once per switch into primary, in this order, before any log
                    // is loaded, so nothing buffered before the switch is carried into the new
                    // read position.
                    LogEntryBuffer.getInstance().clear();
                    TrxDispatchQueue.getInstance().reset();
                    CheckPointManager.clearBegin();
                    CheckPointManager.getCurrentCkpt();
                    dispatcher.init();
                    // This may throw, which ends the thread through the catch blocks below.
                    processDbSwitch();
                }
                // Does nothing on this pass when the dispatcher has no log ready.
                loadFromLog();
            }
        } catch (InterruptedException e) {
            // On a reload the interrupt is expected, so the stack trace is not logged.
            if (ZLogCatcherMain.isReloaded()) {
                LOGGER.info("reload dynamic: log catcher thread interrupted, exiting...");
            } else {
                LOGGER.info("log catcher thread interrupted, exiting...", e);
            }
        } catch (Exception e) {
            if (ZLogCatcherMain.isReloaded()) {
                LOGGER.error("reload dynamic: exception occurred in log catcher thread, exiting...");
            } else {
                // The alarm is raised only for failures outside a reload.
                AlarmSender.sendAlarm(AlarmSender.LOGCATCHER_EVENT_ID, AlarmSender.LOGCATCHER_EVENT_DES);
                LOGGER.error("exception occurred in log catcher thread, exiting...", e);
            }
        } catch (Throwable e) {
            LOGGER.error("log catcher thread stopped due to Throwable.", e);
        }
        // Reached after a normal loop exit and after every catch, since none of them rethrows.
        postProcess();
    }

    /**
     * A reload exit skips notifyStop; any other exit asks the program to stop.
     */
    private void postProcess() {
        if (!ZLogCatcherMain.isReloaded()) {
            ZLogCatcherMain.notifyStop();
        }
        LOGGER.info("log catcher thread stopped");
    }

    /**
     * With skipping of missing files off, a missing start log is an error; with it on, the start
     * point is moved to a readable log instead.
     */
    private void processDbSwitch() throws Exception {
        if (!ConfigManager.isSkipMissingFile()) {
            checkArchiveLogIsNotExist(dispatcher);
        } else {
            processFailover(dispatcher);
        }
    }

    /**
     * Copies the loaded log's offsets and last lfn into the dispatcher, so the next load resumes
     * inside the same log.
     */
    private void updateCurrentLogInfo(RedoLog redoLog) throws IOException {
        dispatcher.setBatchOffset(redoLog.getBatchOffset());
        dispatcher.setEntryOffset(redoLog.getEntryOffset());
        dispatcher.setLfn(redoLog.getLastLfn());
        dispatcher.setBlockId(-1L);
    }

    /**
     * Only the last lfn is kept, then switchLog moves the dispatcher on to the next log.
     */
    private void updateArchLogInfo(RedoLog redoLog) {
        dispatcher.setLfn(redoLog.getLastLfn());
        dispatcher.switchLog();
    }

    private void updateLogInfo(RedoLog redoLog) throws IOException {
        // log types: 0 = current, 1 = archived, 2 = active
        switch (redoLog.getType()) {
            case RedoLog.TYPE_CURRENT_LOG:
                LOGGER.debug("current log update.");
                updateCurrentLogInfo(redoLog);
                break;
            case RedoLog.TYPE_ARCHIVED_LOG:
                LOGGER.debug("archived swich log.");
                updateArchLogInfo(redoLog);
                break;
            // An active log is kept open like a current one when the dispatcher reports it as
            // archived; otherwise it is switched like an archived log.
            case RedoLog.TYPE_ACTIVE_LOG:
                if (dispatcher.getArchivedLog()) {
                    LOGGER.debug("active->archive log.");
                    updateCurrentLogInfo(redoLog);
                } else {
                    LOGGER.debug("active swich log.");
                    updateArchLogInfo(redoLog);
                }
                break;
            // An unknown type leaves the dispatcher position unchanged.
            default:
                LOGGER.warn("log type is valid.");
                break;
        }
    }

    /**
     * The last lfn is saved before load; if it is unchanged afterwards, no new entries were read.
     * For example, 100 before and 130 after logs the range 101~130. The position is updated in
     * both cases.
     */
    private void loadFromLog() throws Exception, IOException {
        if (dispatcher.logIsReady()) {
            RedoLog redoLog = dispatcher.getRedoLog();
            long beforeLoadLfn = redoLog.getLastLfn();
            LOGGER.debug("Begin to load log file. lfn={},type={},bachoffset={},entryoffset={}.",
                beforeLoadLfn + 1, redoLog.getType(), redoLog.getBatchOffset(), redoLog.getEntryOffset());
            redoLog.load();
            if (beforeLoadLfn == redoLog.getLastLfn()) {
                LOGGER.debug("Fail to load log file. lfn={},type={},bachoffset={},entryoffset={}.",
                    beforeLoadLfn + 1, redoLog.getType(), redoLog.getBatchOffset(), redoLog.getEntryOffset());
            } else {
                LOGGER.debug("Success to load log file. lfn={}~{},type={},bachoffset={},entryoffset={}.",
                    beforeLoadLfn + 1, redoLog.getLastLfn(), redoLog.getType(), redoLog.getBatchOffset(),
                    redoLog.getEntryOffset());
            }
            updateLogInfo(redoLog);
        }
    }

    /**
     * Must be called before any static accessor. It replaces the shared slots with empty ones
     * sized by the configured session count, so a session id must lie in 0 to maxSessNum - 1.
     */
    public void init() {
        cache = MetadataManager.getInstance().getMetadataCache(RepOptions.getSrcDSName());
        int maxSessNum = ConfigManager.getSessionNum();
        // One slot per session id, 0 to maxSessNum - 1, as in LogEntryBuffer.
        rdPcrInsert = new RedoEntryLogicRInsert[maxSessNum];
        rdPcrUpdate = new RedoEntryLogicRUpdate[maxSessNum];
        rdDDL = new RedoEntryDDL[maxSessNum];
        rdLob = new HashMap<>(LOB_ENTRY_DEFAULT_NUM);
    }

    public static MetadataCache getMetadataCache() {
        return cache;
    }

    /**
     * Returns null until a slot is set; an id outside the array range throws
     * ArrayIndexOutOfBoundsException, as in the other slot accessors.
     */
    public static RedoEntryLogicRInsert getPcrInsert(int sessId) {
        return rdPcrInsert[sessId];
    }

    public static void setPcrInsert(int sessId, RedoEntryLogicRInsert rdPcrInsertIn) {
        rdPcrInsert[sessId] = rdPcrInsertIn;
    }

    public static RedoEntryLogicRUpdate getPcrUpdate(int sessId) {
        return rdPcrUpdate[sessId];
    }

    public static void setPcrUpdate(int sessId, RedoEntryLogicRUpdate rdPcrUpdateArg) {
        rdPcrUpdate[sessId] = rdPcrUpdateArg;
    }

    /**
     * Creates the session's list the first time it is asked for and stores it, so later calls
     * return the same mutable list.
     */
    public static ArrayList<RedoEntryLob> getLobs(int sessId) {
        ArrayList<RedoEntryLob> list = rdLob.get(sessId);
        if (list != null) {
            return list;
        }
        list = new ArrayList<>(LOB_ENTRY_DEFAULT_NUM * 2);
        rdLob.put(sessId, list);
        return list;
    }

    public static RedoEntryDDL getRdDDL(int sessId) {
        return rdDDL[sessId];
    }

    public static void setRdDDL(int sessId, RedoEntryDDL rdDDLIn) {
        rdDDL[sessId] = rdDDLIn;
    }

    /**
     * A start log listed in the archived log view must also exist on disk. One that is not listed
     * counts as missing only when a maximum sequence is known and the asn is below it: with asn 5
     * and max 8 it is missing, with asn 9 it is not yet archived and passes. A missing log always
     * ends in an exception, after a failover check that may throw first.
     */
    private static void checkArchiveLogIsNotExist(RedoLogDispatcher dispatcher) throws Exception {
        boolean isExist = true;
        ArchivedLogInfo archivedLogInfo = new ArchivedLogInfo();
        // The asn is narrowed to int for the lookup.
        boolean isListed = SrcDatasourceReader.checkArchivedLogExist((int)dispatcher.getAsn(), archivedLogInfo);
        if (isListed) {
            File testFile = new File(archivedLogInfo.getName());
            if (!testFile.exists()) {
                isExist = false;
            }
        } else {
            int maxSeq = SrcDatasourceReader.getMaxSeqFromArchivedLog();
            if (maxSeq != -1 && dispatcher.getAsn() < maxSeq) {
                isExist = false;
            }
        }

        if (!isExist) {
            checkFailover(dispatcher);
            AlarmSender.sendAlarm(AlarmSender.ARCHIVE_LOG_NOT_FOUND_EVENT_ID, AlarmSender.ARCHIVE_LOG_NOT_FOUND_EVENT_DES);
            LOGGER.info("start log point is invalid: rst={}, asn={}, block id={}, entry offset={}, lfn={}.",
                dispatcher.getRstId(), dispatcher.getAsn(), dispatcher.getBlockId(), dispatcher.getEntryOffset(), dispatcher.getLfn());

            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_GET_ARCHIVEDLOG_FAILED
                + "start log point is invalid, asn=" + dispatcher.getAsn());
        }
    }

    /**
     * A reset id on the dispatcher that differs from the one in the log files raises the failover
     * alarm and throws.
     */
    private static void checkFailover(RedoLogDispatcher dispatcher) throws Exception {
        int resetId = SrcDatasourceReader.getResetIdFromLogfiles();
        long dispatcherRstId = dispatcher.getRstId();
        if (dispatcherRstId != resetId) {
            AlarmSender.sendAlarm(AlarmSender.FAILOVER_EVENT_ID, AlarmSender.FAILOVER_EVENT_DES);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_GET_ARCHIVEDLOG_FAILED
                + "start log point is invalid, dispatcher resetId=" + dispatcherRstId + ", current log resetId=" + resetId);
        }
    }

    /**
     * Used when skipping missing files is on: it repositions the dispatcher rather than failing
     * when the start log cannot be read.
     */
    private static void processFailover(RedoLogDispatcher dispatcher) throws Exception {
        int asn = (int)dispatcher.getAsn();
        int rstId = (int)dispatcher.getRstId();

        ArchivedLogInfo archivedLogInfo = new ArchivedLogInfo();
        boolean isExists = SrcDatasourceReader.checkArchivedLogExist(asn, archivedLogInfo);
        if (isExists) {
            processLogFound(asn, rstId, dispatcher, archivedLogInfo);
        } else {
            processLogNotFound(asn, rstId, dispatcher);
        }
    }

    /**
     * Same reset id with the file present leaves the position unchanged. Same reset id with the
     * file gone falls back to the nearest log, with -1 as reset id. A different reset id takes the
     * log from getMinSeqRstIdPair and falls back to the nearest log when that file is gone.
     */
    private static void processLogFound(int asn, int rstId, RedoLogDispatcher dispatcher,
        ArchivedLogInfo archivedLogInfo) throws Exception {
        ArchivedLogInfo newArchivedLog = null;
        if (archivedLogInfo.getRstId() == dispatcher.getRstId()) {
            File testFile = new File(archivedLogInfo.getName());
            if (!testFile.exists()) {
                LOGGER.warn("currentLogPoint'asn exist in SYS.DV_ARCHIVED_LOGS,and rstId is same ={} but archivedLog File not exist", archivedLogInfo.getRstId());
                newArchivedLog = processLogMissingException(asn, -1);
            }
        } else {
            newArchivedLog = SrcDatasourceReader.getMinSeqRstIdPair(asn, rstId, archivedLogInfo.getRstId());
            File testFile = new File(newArchivedLog.getName());
            if (!testFile.exists()) {
                LOGGER.warn("currentLogPoint'asn exist in SYS.DV_ARCHIVED_LOGS,archivedLogInfo'rstId={}, "
                    + "currenLogPoint'rstId={} and getMinSeqRstIdPair archivedLog File not exist", archivedLogInfo.getRstId(), dispatcher.getRstId());
                newArchivedLog = processLogMissingException(newArchivedLog.getSequence(), rstId);
            }
        }
        // Only a non-null result moves the read position.
        if (newArchivedLog != null) {
            updateCurrentLogPoint(dispatcher, newArchivedLog);
        }
    }

    /**
     * All offsets and the lfn are zeroed, so reading starts from the beginning of the chosen log.
     */
    private static void updateCurrentLogPoint(RedoLogDispatcher dispatcher, ArchivedLogInfo archivedLog) {
        LOGGER.info("currentLogPoint update,asn={}, rstId={}", archivedLog.getSequence(), archivedLog.getRstId());
        dispatcher.setAsn(archivedLog.getSequence());
        dispatcher.setRstId(archivedLog.getRstId());
        dispatcher.setBlockId(0L);
        dispatcher.setBatchOffset(0L);
        dispatcher.setEntryOffset(0L);
        dispatcher.setLfn(0L);
    }

    /**
     * With the same reset id and the asn still in the online log files, the position is kept as it
     * is. Otherwise it follows the same fallback rules as processLogFound, using the reset id of
     * the current log file.
     */
    private static void processLogNotFound(int asn, int rstId, RedoLogDispatcher dispatcher) throws Exception {
        LogfileInfo logfile = SrcDatasourceReader.getCurrentRstIdAndAsn();
        ArchivedLogInfo archivedLog;
        if (logfile.getRstId() == rstId) {
            if (SrcDatasourceReader.checkAsnInLogFiles(asn)) {
                return;
            }
            LOGGER.warn("currentLogPoint'asn not exist in SYS.DV_ARCHIVED_LOGS,and rstId is same={}", rstId);
            archivedLog = processLogMissingException(asn, -1);
        } else {
            archivedLog = SrcDatasourceReader.getMinSeqRstIdPair(asn, rstId, logfile.getRstId());
            File testFile = new File(archivedLog.getName());
            if (!testFile.exists()) {
                LOGGER.warn("currentLogPoint'asn not exist in SYS.DV_ARCHIVED_LOGS, rstId={}"
                    + "and getMinSeqRstIdPair archivedLog File not exist", rstId);
                archivedLog = processLogMissingException(archivedLog.getSequence(), rstId);
            }
        }
        // A null result leaves the dispatcher position unchanged.
        if  (archivedLog != null) {
            updateCurrentLogPoint(dispatcher, archivedLog);
        }
    }

    /**
     * Raises the archive-not-found alarm, then returns whatever getNearestLogInfo finds for the
     * asn and reset id.
     */
    private static ArchivedLogInfo processLogMissingException(int asn, int rstId) throws LogicrepExceptionImpl {
        AlarmSender.sendAlarm(AlarmSender.ARCHIVE_LOG_NOT_FOUND_EVENT_ID, AlarmSender.ARCHIVE_LOG_NOT_FOUND_EVENT_DES);
        LOGGER.warn("Archive log may be cleaned, asn={}.", asn);
        return SrcDatasourceReader.getNearestLogInfo(asn, rstId);
    }
}
