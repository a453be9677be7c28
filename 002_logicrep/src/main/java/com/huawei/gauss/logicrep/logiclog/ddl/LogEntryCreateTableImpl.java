/*
 * Create-table DDL entry that allocates the insert map and leaves update null.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

import java.util.HashMap;

public class LogEntryCreateTableImpl extends LogEntryDDLImpl {

    public LogEntryCreateTableImpl() {
        logEntryType = LOGENTRY_TYPE_DDL;
        insert = new HashMap<>();
    }
}
