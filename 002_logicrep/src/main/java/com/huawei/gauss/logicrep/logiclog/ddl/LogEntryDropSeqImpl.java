/*
 * Drop-sequence DDL entry; the insert and update maps both stay null.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

public class LogEntryDropSeqImpl extends LogEntryDDLImpl {

    public LogEntryDropSeqImpl() {
        logEntryType = LOGENTRY_TYPE_DDL;
    }
}
