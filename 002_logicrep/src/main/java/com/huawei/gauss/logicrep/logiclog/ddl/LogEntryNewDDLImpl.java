/*
 * Holds a DDL event as raw SQL text, with its object id, operator user id, short action and
 * operation type codes and an scn. Unlike LogEntryDDLImpl, it carries no insert or update maps and
 * extends LogEntryImpl directly. It declares no constructor, so it sets no entry type of its own.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.sdk.LogEntryNewDDL;

public class LogEntryNewDDLImpl extends LogEntryImpl implements LogEntryNewDDL {
    private long oid;
    private int operUid;
    /**
     * Stored as a short here, whereas LogEntryDDLImpl stores action as a long.
     */
    private short action;
    private long scn;
    private short operationType;
    private String ddlSql;

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public int getOperUid() {
        return operUid;
    }

    public void setOperUid(int operUid) {
        this.operUid = operUid;
    }

    public short getAction() {
        return action;
    }

    public void setAction(short action) {
        this.action = action;
    }

    public long getScn() {
        return scn;
    }

    public void setScn(long scn) {
        this.scn = scn;
    }

    public short getOperationType() {
        return operationType;
    }

    public void setOperationType(short operationType) {
        this.operationType = operationType;
    }

    public String getDdlSql() {
        return ddlSql;
    }

    public void setDdlSql(String ddlSql) {
        this.ddlSql = ddlSql;
    }
}
