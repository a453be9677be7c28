/*
 * Marks a transaction BEGIN in the log and carries its log point. The public prev and next links
 * let LogEntryBeginList chain it into its circular list.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.LogEntryBegin;

public class LogEntryBeginImpl extends LogEntryImpl implements LogEntryBegin {
    private LogPointImpl logPoint;
    /**
     * Null until LogEntryBeginList.add links the entry.
     */
    public LogEntryBeginImpl prev;
    public LogEntryBeginImpl next;

    public LogEntryBeginImpl() {
        logEntryType = LOGENTRY_TYPE_BEGIN;
        prev = null;
        next = null;
    }

    public LogPointImpl getLogPoint() {
        return logPoint;
    }

    public void setLogPoint(LogPointImpl logPoint) {
        this.logPoint = logPoint;
    }
}
