package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.Column;
import com.huawei.gauss.logicrep.sdk.LogEntryUpdate;

import java.util.HashMap;

/**
 * An update entry keeps the changed columns and the key columns in two separate maps, each keyed
 * by column ID.
 */
public class LogEntryUpdateImpl extends LogEntryDMLImpl implements LogEntryUpdate {
    private HashMap<Integer, Column> updColumns = new HashMap<Integer, Column>();
    private HashMap<Integer, Column> keys = new HashMap<Integer, Column>();

    public LogEntryUpdateImpl() {
        logEntryType = LOGENTRY_TYPE_UPDATE;
    }

    /**
     * A column with an ID already present replaces the old one in the map, but its size is still
     * added, so size counts every call.
     */
    public void addUpdateColumn(ColumnImpl column, int colSize) {
        updColumns.put(column.getColumnID(), column);
        /*
         * Fixed per-column overhead of 24 is added to the data size.
         */
        size += colSize + ColumnImpl.COLUMN_BASE_SIZE;
    }

    public HashMap<Integer, Column> getUpdColumns() {
        return updColumns;
    }

    public void addKeyColumn(ColumnImpl column, int colSize) {
        keys.put(column.getColumnID(), column);
        /*
         * Fixed per-column overhead of 24 is added to the data size.
         */
        size += colSize + ColumnImpl.COLUMN_BASE_SIZE;
    }

    public HashMap<Integer, Column> getKeys() {
        return keys;
    }

    /**
     * Only the two maps are emptied; the accumulated size stays as it was.
     */
    @Override
    public void clearColumns() {
        updColumns.clear();
        keys.clear();
    }

    public int columnSize() {
        return updColumns.size();
    }

    public int keySize() {
        return keys.size();
    }

    /**
     * The map is keyed by column id, so the lookup uses idx as an id.
     */
    public Column getKey(int idx) {
        if (idx < 0) {
            return null;
        }
        return keys.get(idx);
    }

    /**
     * Like getKey, idx is used as a column id.
     */
    public Column getColumn(int idx) {
        if (idx < 0) {
            return null;
        }
        return updColumns.get(idx);
    }
}
