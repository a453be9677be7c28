/*
 * Holds the settings for one table: owner and table name, the column id-to-name entries, and the
 * column and key counts. It is a plain holder with no validation.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

/**
 * section config info for each table
 */
public class KafkaRepModel {

    private String userName;
    private String tableName;

    /**
     * The array is stored and returned by reference, so callers that change its elements change
     * this model.
     */
    private ColumnId2Name[] colId2NameInfo;
    private int columnSize;
    private int keySize;

    public ColumnId2Name[] getColId2NameInfo() {
        return colId2NameInfo;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public int getKeySize() {
        return keySize;
    }

    /**
     * Sets the value that getColumnSize returns; setKeyNum pairs the same way with getKeySize.
     */
    public void setColumnNum(int colSize) {
        columnSize = colSize;
    }

    public void setKeyNum(int keyNum) {
        keySize = keyNum;
    }

    public void setColId2NameInfo(ColumnId2Name[] colId2NameInfo) {
        this.colId2NameInfo = colId2NameInfo;
    }

    public String getUserName() {
        return userName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
