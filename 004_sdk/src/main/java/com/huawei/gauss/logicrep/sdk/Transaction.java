/*
 * A transaction with an SCN, a log point, a status, log entries read by index with a count, and a
 * DDL flag.
 */
package com.huawei.gauss.logicrep.sdk;

public interface Transaction {

    public long getTrxSCN();

    public LogPoint getTrxLogPoint();

    public int logEntrySize();

    public int getStatus();

    public LogEntry getLogEntry(int index);
    
    public boolean isDdl();
}
