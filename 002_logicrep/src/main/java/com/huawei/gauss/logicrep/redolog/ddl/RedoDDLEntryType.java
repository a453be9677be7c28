/*
 * Numeric action codes for DDL redo entries. Each entry class stamps its own code onto the logical
 * entry through setAction in getLogicEntry.
 */
package com.huawei.gauss.logicrep.redolog.ddl;

public enum RedoDDLEntryType {
    RD_CREATE_TABLE(3),
    RD_DROP_TABLE(4),
    RD_ALTER_TABLE(5),
    RD_CREATE_SEQUENCE(19),
    RD_DROP_SEQUENCE(20),
    RD_ALTER_SEQUENCE(21),
    RD_CREATE_INDEX(32),
    RD_ALTER_INDEX(33),
    RD_DROP_INDEX(34);

    private final int value;

    RedoDDLEntryType(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }
}
