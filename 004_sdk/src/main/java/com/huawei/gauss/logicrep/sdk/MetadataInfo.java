/*
 * Looks up a table definition by Oid and two SCNs, or a mapping by user and table name, and
 * refreshes the definition held for an Oid.
 */
package com.huawei.gauss.logicrep.sdk;

public interface MetadataInfo {
    public TableInfo getTableInfoByOid(long oid, long scn, long altSCN) throws Exception;
    
    public ModelMappingInfo getTableMapInfo(String uname, String tname) throws Exception;
    
    public void refreshMetaData(long oid, TableInfo tabinfo) throws Exception;
}
