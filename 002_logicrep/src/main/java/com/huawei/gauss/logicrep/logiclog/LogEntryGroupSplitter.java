/*
 * Entry that holds nothing but its type, tagged as a group splitter.
 */
package com.huawei.gauss.logicrep.logiclog;

public class LogEntryGroupSplitter extends LogEntryImpl {
    public LogEntryGroupSplitter() {
        logEntryType = LOGENTRY_TYPE_GROUP_SPLITTER;
    }
}
