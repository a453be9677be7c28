/*
 * Alter-sequence DDL entry that allocates the update map and leaves insert null.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

import java.util.HashMap;

public class LogEntryAlterSeqImpl extends LogEntryDDLImpl {

    public LogEntryAlterSeqImpl() {
        logEntryType = LOGENTRY_TYPE_DDL;
        update = new HashMap<>();
    }
}
