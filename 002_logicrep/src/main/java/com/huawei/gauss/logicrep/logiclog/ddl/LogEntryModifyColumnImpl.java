/*
 * Modify-column DDL entry that allocates both the insert and update maps and adds a long column
 * count and a list of column ids.
 */
package com.huawei.gauss.logicrep.logiclog.ddl;

import java.util.ArrayList;
import java.util.HashMap;

public class LogEntryModifyColumnImpl extends LogEntryAlterTableImpl {
    private long columnCount;
    /**
     * Starts as an empty list rather than null; setColIds stores the caller's list reference
     * itself, so the caller and this entry then share one list.
     */
    private ArrayList<Long> colIds = new ArrayList<>();

    public LogEntryModifyColumnImpl() {
        logEntryType = LOGENTRY_TYPE_DDL;
        insert = new HashMap<>();
        update = new HashMap<>();
    }

    public long getColumnCount() {
        return columnCount;
    }

    /**
     * Takes a long and sets columnCount; the inherited int setColCount writes a
     * separate field.
     */
    public void setColumnCount(long columnCount) {
        this.columnCount = columnCount;
    }

    public ArrayList<Long> getColIds() {
        return colIds;
    }

    public void setColIds(ArrayList<Long> colIds) {
        this.colIds = colIds;
    }
}
