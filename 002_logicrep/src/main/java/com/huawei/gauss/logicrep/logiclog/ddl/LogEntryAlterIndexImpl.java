/*
 * Alter-index DDL entry that allocates the update map, leaves insert null and records a long alter
 * type code.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

import java.util.HashMap;

public class LogEntryAlterIndexImpl extends LogEntryDDLImpl {
    private long type;

    public LogEntryAlterIndexImpl() {
        logEntryType = LOGENTRY_TYPE_DDL;
        update = new HashMap<>();
    }

    public long getAlterType() {
        return type;
    }

    public void setAlterType(long type) {
        this.type = type;
    }

}
