/*
 * A delete entry carrying key columns, with a count, by index or as a map.
 */
package com.huawei.gauss.logicrep.sdk;

import java.util.HashMap;

public interface LogEntryDelete extends LogEntryDML {

    public int keySize();

    public Column getKey(int index);

    public HashMap<Integer, Column> getKeys();
}
