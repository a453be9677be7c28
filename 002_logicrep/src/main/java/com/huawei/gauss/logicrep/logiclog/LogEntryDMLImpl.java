/*
 * Base for row-change entries, which insert and delete entries extend. It holds the user id, table
 * id, oid and the table's two SCN values. It adds no logic; subclasses set the entry type and own
 * the columns.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.LogEntryDML;

public abstract class LogEntryDMLImpl extends LogEntryImpl implements LogEntryDML {
    private long userID;
    private long tableID;
    private long tableOrgSCN;
    private long tableChgSCN;
    private long oid;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getTableID() {
        return tableID;
    }

    public void setTableID(long tableID) {
        this.tableID = tableID;
    }

    public long getTableOrgSCN() {
        return tableOrgSCN;
    }

    public void setTableOrgSCN(long tableOrgSCN) {
        this.tableOrgSCN = tableOrgSCN;
    }

    public long getTableChgSCN() {
        return tableChgSCN;
    }

    public void setTableChgSCN(long tableChgSCN) {
        this.tableChgSCN = tableChgSCN;
    }

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }
}
