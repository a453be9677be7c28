/*
 * Describes a table: user and table names and IDs, columns by index or in a String-keyed map, and
 * key columns as a list.
 */
package com.huawei.gauss.logicrep.sdk;

import java.util.ArrayList;
import java.util.HashMap;

public interface TableInfo {

    public int colSize();

    public String getUserName();

    public long getUserId();

    public String getTableName();

    public long getTableId();

    public ColumnInfo getColumnInfo(int index);

    public HashMap<String, ColumnInfo> getColumnInfos();

    public ArrayList<ColumnInfo> getKeyColumnInfos();
}
