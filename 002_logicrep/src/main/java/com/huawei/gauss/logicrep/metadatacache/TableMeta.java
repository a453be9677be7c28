/*
 * Holds the user, table and object ids of one redo row, fixed at construction, and a column list
 * set afterwards. getColumnInfo returns null until setColumnInfo is called, and the list is stored
 * and returned as given, not copied.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;

import java.util.ArrayList;

/**
 * The table ids of one redo row and the column list resolved for it.
 */
public class TableMeta {
    private final long uid;
    private final long tid;
    private final long oid;
    private ArrayList<ColumnInfoImpl> columnInfo;

    public TableMeta(long uid, long tid, long oid) {
        this.uid = uid;
        this.tid = tid;
        this.oid = oid;
    }

    public long getUid() {
        return uid;
    }

    public long getTid() {
        return tid;
    }

    public long getOid() {
        return oid;
    }

    public ArrayList<ColumnInfoImpl> getColumnInfo() {
        return columnInfo;
    }

    public void setColumnInfo(ArrayList<ColumnInfoImpl> columnInfo) {
        this.columnInfo = columnInfo;
    }
}
