/*
 * Base of all log entries. It holds the type byte set by each subclass constructor, a session id,
 * and the size that column adds accumulate. clearColumns does nothing here and is overridden by
 * entries that own columns.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.LogEntry;

public abstract class LogEntryImpl implements LogEntry {
    protected byte logEntryType;

    private short sid;

    protected int size;

    public byte getLogEntryType() {
        return logEntryType;
    }

    public void setLogEntryType(byte logEntryType) {
        this.logEntryType = logEntryType;
    }

    public short getSID() {
        return sid;
    }

    public void setSID(short sidArg) {
        sid = sidArg;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Any other type, such as begin, commit or group splitter, gives false.
     */
    public boolean isDML() {
        // insert, update and delete entries
        return logEntryType == LOGENTRY_TYPE_INSERT || logEntryType == LOGENTRY_TYPE_UPDATE || logEntryType == LOGENTRY_TYPE_DELETE;
    }

    public void clearColumns() {
    }
}
