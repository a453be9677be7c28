/*
 * Drop-table DDL entry that adds purge and cascade flags, both false until set; it allocates
 * neither the insert map nor the update map, so both stay null.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

public class LogEntryDropTableImpl extends LogEntryDDLImpl {
    private boolean isPurge;
    private boolean isDropCascade;

    public LogEntryDropTableImpl() {
        logEntryType = LOGENTRY_TYPE_DDL;
    }

    public boolean getIsPurge() {
        return isPurge;
    }

    public void setIsPurge(boolean isPurge) {
        this.isPurge = isPurge;
    }

    public boolean isDropCascade() {
        return isDropCascade;
    }

    public void setDropCascade(boolean isDropCascade) {
        this.isDropCascade = isDropCascade;
    }
}
