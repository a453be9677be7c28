/*
 * Fields shared by insert, delete and update entries: user and table IDs, two table SCNs and an
 * Oid.
 */
package com.huawei.gauss.logicrep.sdk;

public interface LogEntryDML extends LogEntry {
    public long getUserID();

    public long getTableID();

    public long getTableOrgSCN();

    public long getTableChgSCN();

    public long getOid();

}
