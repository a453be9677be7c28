/*
 * Base for alter-table DDL entries that adds an int alter type; neither the insert map nor the
 * update map is allocated here.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

public class LogEntryAlterTableImpl extends LogEntryDDLImpl {
    private int alTableType;

    public int getAlTableType() {
        return alTableType;
    }

    public void setAlTableType(int alTableType) {
        this.alTableType = alTableType;
    }

    public LogEntryAlterTableImpl() {
        logEntryType = LOGENTRY_TYPE_DDL;
    }
}
