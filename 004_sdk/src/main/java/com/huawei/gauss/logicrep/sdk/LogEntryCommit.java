package com.huawei.gauss.logicrep.sdk;

/**
 * A commit log entry that also reports its SCN value.
 */
public interface LogEntryCommit extends LogEntry {
    public long getSCN();
}
