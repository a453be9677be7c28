package com.huawei.gauss.logicrep.sdk;

import java.util.List;

/**
 * Maps a source user and table to a destination user and table, with optional column mappings. It
 * also keeps lists of columns left out of inserts or updates, and ignored4Insert and
 * ignored4Update each take one column name and return a boolean.
 */
public interface ModelMappingInfo {
    String getSrcTableName();

    String getSrcUserName();

    String getDstTableName();

    String getDstUserName();

    int columnMapSize();
    
    ColumnMapInfo getColumnMap(int index);
    
    List<ColumnMapInfo> getColumnMapInfoList();

    boolean hasColumnMapping();
    
    List<ColumnMapInfo> getIgnoreUpdatecolumns();

    List<ColumnMapInfo> getIgnoreInsertColumns();

    boolean ignored4Insert(String column);

    boolean ignored4Update(String column);
}
