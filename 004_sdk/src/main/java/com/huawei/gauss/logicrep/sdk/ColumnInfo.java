/*
 * Describes one column's definition: owning user and table IDs, its own ID and name, a type code,
 * a flag, size, precision, scale, nullability and default text.
 */
package com.huawei.gauss.logicrep.sdk;

public interface ColumnInfo {
    public long getUserId();
    
    public long getTableId();
    
    public int getId();
    
    public String getName();
    
    public int getDataType();
    
    public int getFlag();
    
    public int getSize();
    
    public int getPricision();
    
    public int getScale();
    
    public boolean nullable();
    
    public String getDefaultText();
}
