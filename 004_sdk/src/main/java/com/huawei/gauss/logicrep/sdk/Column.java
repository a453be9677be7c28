/*
 * Declares one captured column value as an ID, a SQL type code and an untyped value.
 */
package com.huawei.gauss.logicrep.sdk;

public interface Column {
    public int getColumnID();
    public int getSqlType();
    public Object getValue();
}
