/*
 * Delete entry holding the key columns that identify the removed row, stored by column id. Each
 * added key grows the entry size used by the base class.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.Column;
import com.huawei.gauss.logicrep.sdk.LogEntryDelete;

import java.util.HashMap;

public class LogEntryDeleteImpl extends LogEntryDMLImpl implements LogEntryDelete {
    private final static int INIT_KEY_SIZE = 4;
    private HashMap<Integer, Column> keys;

    public LogEntryDeleteImpl(int initKeyColNum) {
        // The map always starts with capacity INIT_KEY_SIZE.
        keys = new HashMap<>(INIT_KEY_SIZE);
        logEntryType = LOGENTRY_TYPE_DELETE;
    }

    public void addKeyColumn(ColumnImpl col, int colSize) {
        keys.put(col.getColumnID(), col);
        // Each key adds its size plus 24, so an 8-byte key adds 32. A repeated column id replaces
        // the stored column but still adds to size.
        size += colSize + ColumnImpl.COLUMN_BASE_SIZE;
    }

    public HashMap<Integer, Column> getKeys() {
        return keys;
    }

    public void clearColumns() {
        keys.clear();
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
}
