/*
 * Drop-index DDL entry; the insert and update maps both stay null.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

public class LogEntryDropIndexImpl extends LogEntryDDLImpl {

    public LogEntryDropIndexImpl() {
        logEntryType = LOGENTRY_TYPE_DDL;
    }
}
