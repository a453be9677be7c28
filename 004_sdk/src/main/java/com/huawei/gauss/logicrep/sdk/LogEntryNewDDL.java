package com.huawei.gauss.logicrep.sdk;

/**
 * DDL entry for type 8, identified by oid.
 */
public interface LogEntryNewDDL extends LogEntry {
    /*
     * logentry DDL's logic action type
     */
    public short getAction();

    public long getScn();

    public long getOid();

    public short getOperationType();
}
