/*
 * Pairs a source column name with a destination column name and a key flag.
 */
package com.huawei.gauss.logicrep.sdk;

public interface ColumnMapInfo {
    String getSrcColumn();

    String getDstColumn();

    boolean isKey();
}
