/*
 * Adapts the SDK MetadataInfo interface to the MetadataCache that MetadataManager holds for one
 * source datasource. init must run before the table lookup or refresh, which both go through that
 * cache; table-map lookups go to ModelMappingManager instead and need no init.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.sdk.MetadataInfo;
import com.huawei.gauss.logicrep.sdk.TableInfo;

/**
 * metadata information reader implementation
 */
public class MetaDataInfoImpl implements MetadataInfo {
    private MetadataCache cache;

    public void init(String srcDSName) {
        cache = MetadataManager.getInstance().getMetadataCache(srcDSName);
    }

    public TableInfo getTableInfoByOid(long oid, long orgScn, long chgScn) throws Exception {
        return cache.getTableInfoByOid(oid, orgScn, chgScn);
    }

    @Override
    public TableMapInfoImpl getTableMapInfo(String userName, String tableName) throws Exception {
        return ModelMappingManager.getInstance().getTableMapInfo(tableName, userName);
    }

    /**
     * refresh table metadata cache
     *
     * @param oid       oid
     * @param tableInfo TableInfoImpl object
     * @throws Exception Exception
     */
    public void refreshMetaData(long oid, TableInfo tableInfo) throws Exception {
        // Other TableInfo implementations are ignored, since the cache stores only TableInfoImpl
        // objects.
        if (tableInfo instanceof TableInfoImpl) {
            cache.refreshCache(oid, (TableInfoImpl) tableInfo);
        }
    }
}
