/*
 * Represents a rollback log entry; construction only sets the inherited entry type to rollback.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.LogEntryRollback;

public class LogEntryRollbackImpl extends LogEntryImpl implements LogEntryRollback {

    public LogEntryRollbackImpl() {
        logEntryType = LOGENTRY_TYPE_ROLLBACK;
    }
}
