package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.logiclog.ColumnPos2IdInfo;

/**
 * The SQL built once for one table and one entry type, with the column id of each bind position.
 */
public class RepModelInfo {
    private String sql;
    /**
     * Entry i gives the column id for bind position i of sql. Nothing here ties columnNum or
     * keyNum to this array's length; whoever builds the object keeps them consistent.
     */
    private ColumnPos2IdInfo[] colPos2Id;
    private int columnNum;
    private int keyNum;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public ColumnPos2IdInfo[] getColPos2Id() {
        return colPos2Id;
    }

    public void setColPos2Id(ColumnPos2IdInfo[] colPos2Id) {
        this.colPos2Id = colPos2Id;
    }

    public int getColumnNum() {
        return columnNum;
    }

    public void setColumnNum(int columnNum) {
        this.columnNum = columnNum;
    }

    public int getKeyNum() {
        return keyNum;
    }

    public void setKeyNum(int keyNum) {
        this.keyNum = keyNum;
    }
}
