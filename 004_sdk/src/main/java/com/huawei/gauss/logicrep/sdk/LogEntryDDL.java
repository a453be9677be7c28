/*
 * A DDL log entry with an action code, an SCN and user and table IDs.
 */
package com.huawei.gauss.logicrep.sdk;

public interface LogEntryDDL extends LogEntry {
    public long getAction();
    public long getScn();
    public long getUserID();
    public long getTableID();
}
