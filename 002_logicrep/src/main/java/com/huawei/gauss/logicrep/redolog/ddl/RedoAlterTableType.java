/*
 * Numeric codes for the kinds of table alteration. RedoEntryAlterTable compares the code it reads
 * against getIntValue to choose a handler.
 */
package com.huawei.gauss.logicrep.redolog.ddl;

public enum RedoAlterTableType {
    ALTABLE_ADD_COLUMN(0),
    ALTABLE_MODIFY_COLUMN(1),
    ALTABLE_RENAME_COLUMN(2),
    ALTABLE_DROP_COLUMN(3),
    ALTABLE_ADD_LOGICAL_LOG(22);

    private final int value;

    RedoAlterTableType(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }
}
