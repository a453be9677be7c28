/*
 * Pairs a column id with its data type code. It is a plain mutable holder with no checks on either
 * value.
 */
package com.huawei.gauss.logicrep.logiclog;

/**
 * GaussDB column information.
 *
 */
public class ColumnPos2IdInfo {
    private int columnId;
    private int dataType;

    public int getColumnId() {
        return columnId;
    }

    public void setColumnId(int columnId) {
        this.columnId = columnId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
