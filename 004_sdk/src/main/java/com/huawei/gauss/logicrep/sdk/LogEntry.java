package com.huawei.gauss.logicrep.sdk;

/**
 * Declares the common view of a log entry: a one-byte type code, an SID, a size and a DML test,
 * which the typed sub-interfaces extend.
 */
public interface LogEntry {
    /**
     * Type codes run from 0 to 8 with one per kind.
     */
    byte LOGENTRY_TYPE_INSERT = 0;
    byte LOGENTRY_TYPE_DELETE = 1;
    byte LOGENTRY_TYPE_UPDATE = 2;
    byte LOGENTRY_TYPE_BEGIN = 3;
    byte LOGENTRY_TYPE_COMMIT = 4;
    byte LOGENTRY_TYPE_ROLLBACK = 5;
    byte LOGENTRY_TYPE_DDL = 6;
    byte LOGENTRY_TYPE_GROUP_SPLITTER = 7;
    byte LOGENTRY_TYPE_DDL_NEW = 8; // DDL type

    byte getLogEntryType();

    short getSID();

    int getSize();
    
    boolean isDML();
}
