/*
 * An insert entry carrying columns, with a count, by index or as a map.
 */
package com.huawei.gauss.logicrep.sdk;

import java.util.HashMap;

public interface LogEntryInsert extends LogEntryDML {
    public int columnSize();

    public Column getColumn(int index);
    
    public HashMap<Integer, Column> getColumns();
}
