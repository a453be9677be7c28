/*
 * Add-column DDL entry that allocates the insert map and leaves update null.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

import java.util.HashMap;

public class LogEntryAddColumnImpl extends LogEntryAlterTableImpl {

    public LogEntryAddColumnImpl() {
        logEntryType = LOGENTRY_TYPE_DDL;
        insert = new HashMap<>();
    }
}
