/*
 * A log entry that adds a log point for a transaction's begin.
 */
package com.huawei.gauss.logicrep.sdk;

public interface LogEntryBegin extends LogEntry {
    public LogPoint getLogPoint();
}
