/*
 * Holds the catalog description of one column: the owning user and table ids, the column id and
 * name, the data type code, size, precision, scale, flag, a nullability byte and the default text.
 * It is a plain holder with no validation. Several getters use shorter names than their setters,
 * e.g. setColumnId pairs with getId, setColumnName with getName, and setColumnDataType with
 * getDataType.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.ColumnInfo;

/**
 * GaussDB column information.
 */
public class ColumnInfoImpl implements ColumnInfo {
    private long userId;
    private long tableId;
    private int columnId;
    private String columnName;
    private int columnDataType;
    private int size;
    /**
     * Spelled as in its accessors getPricision and setPricision, which other code calls by that
     * name.
     */
    private int pricision;
    private int scale;
    private int flag;
    /**
     * Stored as a byte and read through nullable(), where any nonzero value counts as nullable.
     */
    private byte nullable;
    private String defaultText;

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public long getUserId() {
        return userId;
    }

    public long getTableId() {
        return tableId;
    }

    public int getId() {
        return columnId;
    }

    public String getName() {
        return columnName;
    }

    public int getDataType() {
        return columnDataType;
    }

    public int getFlag() {
        return flag;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setTableId(long tableId) {
        this.tableId = tableId;
    }

    public void setColumnId(int columnId) {
        this.columnId = columnId;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setColumnDataType(int columnDataType) {
        this.columnDataType = columnDataType;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPricision() {
        return pricision;
    }

    public void setPricision(int pricision) {
        this.pricision = pricision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Example: a stored 1 or -1 gives true, and 0 gives false.
     */
    public boolean nullable() {
        return nullable != 0;
    }

    public void setNullable(byte nullable) {
        this.nullable = nullable;
    }
}
