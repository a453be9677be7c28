package com.huawei.gauss.logicrep.buffer;

import com.huawei.gauss.logicrep.logiclog.LogEntryBeginImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryCommitImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.TransactionImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryNewDDLImpl;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.sdk.LogEntry;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;
import com.huawei.gauss.logicrep.worker.CheckPointManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Title: Buffer of log entries parsed from logic log Description: buffer of
 * log entries, organized by trxId. it is a array whose length equals max
 * session number, the array index is the session id of log entry.
 */
public class LogEntryBuffer {
    /**
     * Interval in milliseconds between retries when TrxBuffer refuses a transaction.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LogEntryBuffer.class);
    private static final int SLEEP_TIME = 1000;
    /**
     * A trx holding only BEGIN and COMMIT has two entries and no data; such trxs are dropped
     * instead of forwarded.
     */
    private static final int INVALID_ENTRY_NUM_IN_TRX = 2;

    private static LogEntryBuffer instance = null;
    private TransactionImpl[] buffer;
    // maxmum value of session id
    private int maxSID;

    private long currentSize = 0;
    private long inCount = 0;
    private long outCount = 0;
    private long insertCount = 0;
    private long updateCount = 0;
    private long deleteCount = 0;

    /**
     * One shared splitter instance is pushed into TrxBuffer wherever a DDL boundary or a type 7
     * entry must separate transaction groups.
     */
    private static TransactionImpl trxSplitter;

    /**
     * get instance.
     *
     * @return instance
     */
    public static LogEntryBuffer getInstance() {
        if (LogEntryBuffer.instance == null) {
            LogEntryBuffer.instance = new LogEntryBuffer();
        }
        return LogEntryBuffer.instance;
    }

    /**
     * initialize instance.
     */
    public void init() {
        int maxSessionNum = ConfigManager.getSessionNum();
        // Valid session ids run from 0 to maxSID, so a session count of 100 gives slots 0..99 and
        // maxSID 99.
        this.maxSID = maxSessionNum - 1;
        this.buffer = new TransactionImpl[maxSessionNum];
        trxSplitter = new TransactionImpl();
        trxSplitter.setSplitter();
    }

    /**
     * clear buffer.
     */
    public void clear() {
        for (int i = 0; i < this.buffer.length; i++) {
            if (this.buffer[i] != null) {
                this.buffer[i].clear();
                this.buffer[i] = null;
            }
        }
    }

    /**
     * Returns false when adding the entry would exceed the entry buffer byte limit, and throws
     * when the SID is above maxSID; callers treat false as "buffer full, retry later".
     */
    private boolean whetherPutInTrx(LogEntryImpl entry) {
        /* check the size of entry buffer */
        if (this.currentSize + entry.getSize() > ConfigManager.getEntryBufferSize()) {
            LOGGER.warn("log entry buffer is full, max size = {} Bytes", ConfigManager.getEntryBufferSize());
            return false;
        }

        /* check session ID, it should be in range of [0..maxSessionNum-1] */
        if (entry.getSID() > this.maxSID) {
            LOGGER.error("{} log entry's SID out of range, SID={}, SID limit={}.",
                    LogicRepErrorCode.ERR_SID_VALUE_INVALID, entry.getSID(), this.maxSID);
            throw new IndexOutOfBoundsException(
                    LogicRepErrorCode.ERR_SID_VALUE_INVALID + "log entry's SID out of range" + ", SID = "
                            + entry.getSID() + ", SID limit = " + this.maxSID);
        }

        LOGGER.debug("PUT LOGENTRY: {}, sid = {}.", entry.getLogEntryType(), entry.getSID());
        return true;
    }

    /**
     * put a new log entry to buffer.
     *
     * @param entry log entry to put
     * @return false if the buffer is full, otherwise true
     * @throws Exception
     */
    public boolean put(LogEntryImpl entry) throws Exception {
        // Only a null entry is rejected; all later steps dereference entry without further checks.
        checkNotNull(entry);

        // Type 7 splitters bypass the per-session slots and the size accounting entirely.
        if (splitterEntry(entry)) {
            return true;
        }

        if (!whetherPutInTrx(entry)) {
            return false;
        }

        int sid = entry.getSID();
        // Each session holds at most one open trx; the slot is nulled once the trx is forwarded,
        // rolled back or dropped.
        TransactionImpl trx = this.buffer[sid];
        if (trx != null) {
            // a new BEGIN arrives while the previous trx of this session is unfinished,
            // drop the previous trx and remove its begin from checkpoint record
            if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_BEGIN) {
                // Entry 0 of an open trx is its BEGIN, so it is cast and removed from the
                // checkpoint record before the trx is discarded.
                CheckPointManager.removeBegin((LogEntryBeginImpl) trx.getLogEntry(0));
                currentSize -= trx.getSize();
                outCount += trx.logEntrySize();
                trx.clear();
            }
        } else {
            // create new trx
            // begin (3), ddl (6) and new ddl (8) trx will be new here
            if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_BEGIN
                    || entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_DDL
                    || entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_DDL_NEW) {
                trx = new TransactionImpl();
                this.buffer[sid] = trx;
            } else {
                // trx's first log entry is not BEGIN, not complete trx will be skipped
                LOGGER.warn("trx's first log entry is not BEGIN, type: {}, skip it.", entry.getLogEntryType());
                // Entries of a session with no open trx and not starting one are discarded but
                // still count as accepted.
                return true;
            }
        }

        /* set as DDL or rollback to savepoint trx */
        if (procDdlAndRollbackEntry(entry, sid, trx)) {
            return true;
        }

        trx.putLogEntry(entry);
        this.currentSize += entry.getSize();
        this.inCount++;

        processingStatistics(entry, trx);

        // Only a COMMIT with at least one data entry passes this check; every other case stops
        // here with the trx still buffered or dropped.
        if (invalidTrx(entry, sid, trx)) {
            return true;
        }

        // May block until TrxBuffer accepts the trx, so the put thread stalls while downstream is
        // full.
        putFinalTrxToBuffer(trx);

        // The trx's bytes and entries leave this buffer's accounting only after the hand-off
        // succeeds.
        this.currentSize -= trx.getSize();
        this.outCount += trx.logEntrySize();
        /* clear slot */
        this.buffer[sid] = null;

        return true;
    }

    /**
     * A DDL trx is fenced by splitters on both sides so it forms a group of its own downstream.
     */
    private void putFinalTrxToBuffer(TransactionImpl trx) throws Exception {
        LOGGER.debug("trx scn={}, ckpt scn={}.", trx.getTrxSCN(), CheckPointManager.getLatestCommittedTrxSCN());
        TrxBuffer trxBuffer = TrxBuffer.getInstance();
        /* a DDL trx is surrounded by splitters */
        if (trx.isDdl()) {
            // This splitter put is not retried, unlike the trx put below.
            trxBuffer.put(trxSplitter);
        }

        while (!trxBuffer.put(trx)) {
            Thread.sleep(SLEEP_TIME);
        }

        if (trx.isDdl()) {
            trxBuffer.put(trxSplitter);
        }
    }

    /**
     * Counters wrap to zero at Long.MAX_VALUE instead of overflowing to a negative value.
     */
    public void processingStatistics(LogEntryImpl entry, TransactionImpl trx) {
        if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_INSERT) { // insert
            if (this.insertCount == Long.MAX_VALUE) {
                this.insertCount = 0;
            }
            this.insertCount += 1;
        } else if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_UPDATE) { // update
            if (this.updateCount == Long.MAX_VALUE) {
                this.updateCount = 0;
            }
            this.updateCount += 1;
        } else if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_DELETE) { // delete
            if (this.deleteCount == Long.MAX_VALUE) {
                this.deleteCount = 0;
            }
            this.deleteCount += 1;
        }
    }

    public long getInsertCount() {
        return insertCount;
    }

    public long getUpdateCount() {
        return updateCount;
    }

    public long getDeleteCount() {
        return deleteCount;
    }

    public long getInCount() {
        return this.inCount;
    }

    public long getOutCount() {
        return this.outCount;
    }

    public long getCurrentSize() {
        return this.currentSize;
    }

    private boolean splitterEntry(LogEntryImpl entry) throws Exception {
        if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_GROUP_SPLITTER) { // splitter
            putTrxToBuffer(trxSplitter);
            return true;
        }

        return false;
    }

    private boolean procDdlAndRollbackEntry(LogEntryImpl entry, int sid, TransactionImpl trx) throws Exception,
            InterruptedException {
        // A type 8 entry opening a trx becomes a standalone DDL trx; one arriving inside an open
        // trx only marks that trx as DDL and is appended normally.
        if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_DDL_NEW) { // process new DDL
            // only ddl in a trx
            if (trx.logEntrySize() == 0) {
                processSpecialDdl(entry, sid, trx, true);
                return true;
            }
            // this trx is DDL trx
            trx.setDdl(true);
            return false;
        } else if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_DDL) { // process old DDL
            // the DDL goes out alone; an open trx of the session stays buffered
            processSpecialDdl(entry, sid, trx.logEntrySize() == 0 ? trx : new TransactionImpl(), false);
            return true;
        }
        // check for rollback entry
        else if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_ROLLBACK) {
            // Rollback drops the whole open trx, including its BEGIN checkpoint record.
            CheckPointManager.removeBegin((LogEntryBeginImpl) trx.getLogEntry(0));
            this.currentSize -= trx.getSize();
            this.outCount += trx.logEntrySize();
            trx.clear();
            this.buffer[sid] = null;
            return true;
        }

        return false;
    }

    /**
     * Wraps a lone DDL entry in a synthetic BEGIN and a COMMIT carrying the DDL's SCN, then
     * forwards it between two splitters.
     */
    private void processSpecialDdl(LogEntryImpl entry, int sid, TransactionImpl trx, boolean isNewDdl)
            throws Exception {
        // the DDL trx is surrounded by splitters
        TrxBuffer trxBuffer = TrxBuffer.getInstance();
        trxBuffer.put(trxSplitter);
        LogEntryImpl begin = new LogEntryBeginImpl();
        LogEntryImpl end = new LogEntryCommitImpl();
        if (isNewDdl) {
            ((LogEntryCommitImpl) end).setSCN(((LogEntryNewDDLImpl) entry).getScn());
        } else {
            ((LogEntryCommitImpl) end).setSCN(((LogEntryDDLImpl) entry).getScn());
        }
        // The synthetic BEGIN is registered with the checkpoint like a real one.
        CheckPointManager.putBegin((LogEntryBeginImpl) begin);
        trx.putLogEntry(begin);
        trx.putLogEntry(entry);
        trx.putLogEntry(end);
        // the trx will not append any log entries after this, it is a ddl trx.
        trx.setDdl(true);
        putTrxToBuffer(trx);
        trxBuffer.put(trxSplitter);

        // The DDL entry itself counts once in and once out; the synthetic BEGIN and COMMIT are not
        // counted, and currentSize is never charged.
        this.inCount++;
        this.outCount++;
        if (this.buffer[sid] == trx) {
            this.buffer[sid] = null;
        }
    }

    /**
     * Returns true when the trx must not be forwarded yet or at all; false only for a COMMIT
     * closing a trx with data entries.
     */
    private boolean invalidTrx(LogEntryImpl entry, int sid, TransactionImpl trx) throws Exception, InterruptedException {
        if (entry.getLogEntryType() != LogEntry.LOGENTRY_TYPE_COMMIT) { // not COMMIT
            // put BEGIN to buffer and record checkposition
            if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_BEGIN) {
                CheckPointManager.putBegin((LogEntryBeginImpl) entry);
            }
            return true;
        }
        /* trx without data entries */
        else if (trx.logEntrySize() <= INVALID_ENTRY_NUM_IN_TRX) {
            /* remove the trx BEGIN from checkpoint */
            CheckPointManager.removeBegin((LogEntryBeginImpl) trx.getLogEntry(0));
            this.currentSize -= trx.getSize();
            this.outCount += trx.logEntrySize();

            // set checkpoint SCN by all types of trx to avoid checkpoint overwrite
            if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_COMMIT) {
                CheckPointManager.updateLatestCommittedTrxSCN(((LogEntryCommitImpl) entry).getSCN());
            }
            this.buffer[sid] = null;
            return true;
        }

        return false;
    }

    private void putTrxToBuffer(TransactionImpl trx) throws Exception {
        while (!TrxBuffer.getInstance().put(trx)) {
            Thread.sleep(SLEEP_TIME);
        }
    }

    private void checkNotNull(Object val) {
        if (val == null) {
            throw new NullPointerException();
        }
    }

}
