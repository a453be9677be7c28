/*
 * An update entry carrying key columns and updated columns, with a count for each, each readable
 * by index or as its own Integer-keyed map.
 */
package com.huawei.gauss.logicrep.sdk;

import java.util.HashMap;

public interface LogEntryUpdate extends LogEntryDML {
    public int columnSize();
    
    public int keySize();

    public Column getKey(int index);
    
    public HashMap<Integer, Column> getKeys();

    public Column getColumn(int index);

    public HashMap<Integer, Column> getUpdColumns();
}
