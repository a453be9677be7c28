/*
 * Collects the log entries of one transaction in arrival order, together with a status code, a
 * running size total and DDL and splitter flags. putLogEntry appends each entry and adds its size
 * to the total. The first and last entries are read back as the begin and commit records. clear
 * resets every field so one instance can be reused for the next transaction.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.Transaction;

import java.util.ArrayList;

/**
 * Transaction implementation
 */
public class TransactionImpl implements Transaction {
    /**
     * Transaction is pending.
     */
    public static final int TRANSACTION_PENDING = 0;
    /**
     * Transaction is running.
     */
    public static final int TRANSACTION_RUNNING = 1;
    /**
     * Transaction is committed.
     */
    public static final int TRANSACTION_COMMITTED = 2;
    /**
     * Transaction is rolled back.
     */
    public static final int TRANSACTION_ROLLBACK = 3;
    /**
     * Transaction is in error.
     */
    public static final int TRANSACTION_ERROR = 4;

    public static final int DEFAULT_INITIAL_CAPACITY = 16;
    private ArrayList<LogEntryImpl> entries = new ArrayList<LogEntryImpl>(DEFAULT_INITIAL_CAPACITY);
    /**
     * Volatile so that a status written on one thread is seen by readers on another thread; the
     * other fields have no such guarantee.
     */
    private volatile int status = TRANSACTION_PENDING;
    private boolean isSplitter = false;
    private long seqno = 0;
    private long size = 0;
    private boolean isDdl = false;

    public ArrayList<LogEntryImpl> getEntries() {
        return entries;
    }

    /**
     * Resets the transaction for reuse.
     */
    public void clear() {
        this.status = TRANSACTION_PENDING;
        this.isSplitter = false;
        this.isDdl = false;
        this.seqno = 0;
        this.size = 0;
        // ArrayList.clear keeps the capacity the list has grown to, so a reused instance does not
        // reallocate for transactions of similar length.
        this.entries.clear();
    }

    /**
     * Requires a non-empty list whose last entry is a LogEntryCommitImpl; otherwise the get or the
     * cast throws.
     */
    public long getTrxSCN() {
        return ((LogEntryCommitImpl) entries.get(entries.size() - 1)).getSCN();
    }

    @Override
    public LogPointImpl getTrxLogPoint() {
        // Likewise requires entry 0 to be a LogEntryBeginImpl.
        return ((LogEntryBeginImpl) entries.get(0)).getLogPoint();
    }

    @Override
    public int logEntrySize() {
        return entries.size();
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public LogEntryImpl getLogEntry(int id) {
        return entries.get(id);
    }

    public void putLogEntry(LogEntryImpl entry) {
        entries.add(entry);
        // The size is added once, at insertion, so later changes to an entry's size do not show up
        // in the total.
        size += entry.getSize();
    }

    public boolean isSplitter() {
        return isSplitter;
    }

    public void setSplitter() {
        this.isSplitter = true;
    }

    public long getSeqno() {
        return seqno;
    }

    public void setSeqno(long seqno) {
        this.seqno = seqno;
    }

    /**
     * @return the size
     */
    public long getSize() {
        return size;
    }

    @Override
    public boolean isDdl() {
        return isDdl;
    }

    public void setDdl(boolean isDdl) {
        this.isDdl = isDdl;
    }
}
