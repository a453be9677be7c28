/*
 * Insert entry holding the new row's columns by column id. Each add grows size by the column size
 * plus 24.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.Column;
import com.huawei.gauss.logicrep.sdk.LogEntryInsert;

import java.util.HashMap;

public class LogEntryInsertImpl extends LogEntryDMLImpl implements LogEntryInsert {
    private HashMap<Integer, Column> columns;

    public LogEntryInsertImpl(int colCount) {
        columns = new HashMap<>();
        logEntryType = LOGENTRY_TYPE_INSERT;
    }

    public void addColumn(ColumnImpl col, int colSize) {
        columns.put(col.getColumnID(), col);
        size += colSize + ColumnImpl.COLUMN_BASE_SIZE;
    }

    public HashMap<Integer, Column> getColumns() {
        return columns;
    }

    public void clearColumns() {
        columns.clear();
    }

    public int columnSize() {
        return columns.size();
    }

    public Column getColumn(int idx) {
        // Returns null when idx is negative or not below the column count. Otherwise idx is looked
        // up as a column id, which can also give null when no column has that id.
        if (idx < 0 || idx >= columns.size()) {
            return null;
        }
        return columns.get(idx);
    }
}
