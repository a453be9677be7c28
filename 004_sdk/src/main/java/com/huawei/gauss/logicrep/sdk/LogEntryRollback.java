/*
 * A rollback log entry that adds nothing beyond the base log entry.
 */
package com.huawei.gauss.logicrep.sdk;

public interface LogEntryRollback extends LogEntry {
    
}
