package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The object of global metadata cache on datasource
 */
public class MetadataCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataCache.class);

    // Cache of table metadata, key is oid
    private Map<Long, TableInfoImpl> metaCache;

    // Cache of table metadata for the Jdbc type query
    private Map<Long, TableInfoImpl> tempMetaCache;

    // Cache of user metadata on datasource
    private List<UserInfo> userInfoList = new ArrayList<UserInfo>();

    // Cache of filtered user metadata on datasource
    private List<UserInfo> filterUserInfoList = new ArrayList<UserInfo>();
    private static byte[] filterUserInfoLock = new byte[0];

    // archive log information on datasource
    private ConcurrentHashMap<Integer, ArchivedLogInfo> archivedLogInfoCache;

    public MetadataCache(String dsName) {
        metaCache = new ConcurrentHashMap<Long, TableInfoImpl>();
        archivedLogInfoCache = new ConcurrentHashMap<Integer, ArchivedLogInfo>();
        tempMetaCache = new ConcurrentHashMap<Long, TableInfoImpl>();
    }

    public ArchivedLogInfo getArchivedLogInfo(int asn) {
        ArchivedLogInfo archivedLogInfo = archivedLogInfoCache.get(asn);
        if (archivedLogInfo != null) {
            return archivedLogInfo;
        }
        return refreshArchivedLogInfoCache(asn);
    }

    /**
     * On a successful read the whole cache is cleared first, so it holds at most one archived log
     * entry, the most recently fetched sequence number.
     */
    private ArchivedLogInfo refreshArchivedLogInfoCache(int asn) {
        ArchivedLogInfo archivedLogInfo = SrcDatasourceReader.getArchivedLogViewInfo(asn);
        // A null result leaves the existing cache untouched and is passed back to the caller.
        if (archivedLogInfo != null) {
            archivedLogInfoCache.clear();
            archivedLogInfoCache.put(asn, archivedLogInfo);
        }
        return archivedLogInfo;
    }

    /**
     * Get the meta information of the table according to table oid
     *
     * @param oid     table oid
     * @param orgScn  start scn
     * @param chgScn  commit scn
     * @return table meta information
     * @throws LogicrepExceptionImpl LogicrepExceptionImpl
     */
    public TableInfoImpl getTableInfoByOid(long oid, long orgScn, long chgScn) throws LogicrepExceptionImpl {
        // get from cache
        TableInfoImpl tableCache = metaCache.get(oid);
        // A cached entry is returned as is; the scn arguments play no part in the lookup.
        if (tableCache != null) {
            return tableCache;
        }

        // construct metadata and add it to cache
        TableInfoImpl tableInfo = SrcDatasourceReader.getTableInfoByOid(oid);
        // Null results are not cached, so a missing table is read from the datasource again on
        // every call.
        if (tableInfo != null) {
            metaCache.put(oid, tableInfo);
            return tableInfo;
        }

        // no metda data for this table
        return null;
    }

    /**
     * get table metadata for Jdbc type query
     *
     * @param oid     table oid
     * @param orgScn  start scn
     * @param chgScn  commit scn
     * @return Table metadata
     * @throws Exception
     */
    public TableInfoImpl getTempTableInfoByOid(long oid, long orgScn, long chgScn) throws Exception {
        // get from cache
        TableInfoImpl tableCache = tempMetaCache.get(oid);
        // This map is kept apart from metaCache, so refreshes for the Jdbc path never replace the
        // objects handed out by getTableInfoByOid.
        if (tableCache != null) {
            return tableCache;
        }

        // construct metadata and add it to cache
        TableInfoImpl tableInfo = SrcDatasourceReader.getTableInfoByOid(oid);
        if (tableInfo != null) {
            tempMetaCache.put(oid, tableInfo);
            return tableInfo;
        }

        // no meta data for this table
        return null;
    }

    /**
     * refresh cached table metadata from datasource
     *
     * @param oid       oid
     * @param tableInfo table metadata
     * @throws Exception Exception
     */
    public void refreshCache(long oid, TableInfoImpl tableInfo) throws Exception {
        if (tableInfo == null) {
            return;
        }
        try {

            // The existing object is updated in place under its own lock, so holders of the
            // reference see the new definition.
            tableInfo.lock();
            // refresh from datasource
            TableInfoImpl newTableInfo = SrcDatasourceReader.getTableInfoByOid(oid);
            // If the datasource no longer returns the table, the old metadata is kept unchanged.
            if (newTableInfo != null) {
                tableInfo.copyFrom(newTableInfo);
                metaCache.put(oid, tableInfo);
            }
        } finally {
            tableInfo.unlock();
        }
    }

    public TableInfoImpl removeTempTableCache(long oid) {
        return tempMetaCache.remove(oid);
    }

    /**
     * refresh temp cache of table metadata from datasource for the Jdbc type query
     *
     * @param oid       oid
     * @param tableInfo table metadata
     * @throws Exception Exception
     */
    public void refreshTempCache(long oid, TableInfoImpl tableInfo) throws Exception {
        if (tableInfo == null) {
            return;
        }
        try {
            tableInfo.lock();

            // refresh from datasource
            TableInfoImpl newTableInfo = SrcDatasourceReader.getTableInfoByOid(oid);
            if (newTableInfo != null) {
                tableInfo.copyFrom(newTableInfo);
                tempMetaCache.put(oid, tableInfo);
            }
        } finally {
            tableInfo.unlock();
        }
    }

    /**
     * get cached user metadata information
     * @return List of UserInfo
     */
    public List<UserInfo> getUserInfo() {
        return userInfoList;
    }

    // get the cached list of filtered user information
    public List<UserInfo> getFilteredUserInfo() {
        // The lock only guards swapping the reference; the returned list itself is not guarded,
        // and addFilteredUserInfo adds to it without taking the lock.
        synchronized (filterUserInfoLock) {
            return filterUserInfoList;
        }
    }

    public void setFilterUserInfoList(List<UserInfo> filterUserInfoList) {
        synchronized (filterUserInfoLock) {
            this.filterUserInfoList = filterUserInfoList;
        }
    }

    public void addFilteredUserInfo(UserInfo userInfo) {
        filterUserInfoList.add(userInfo);
    }

    public ConcurrentHashMap<Integer, ArchivedLogInfo> getArchivedLogViewList() {
        return archivedLogInfoCache;
    }

    public Map<Long, TableInfoImpl> getMetaCache() {
        return metaCache;
    }

    public void putTableInfo(long oid, TableInfoImpl tableInfo) {
        metaCache.put(oid, tableInfo);
    }

    /**
     * clear sqlInfo of TableInfo in the metaCache
     */
    public void clearSqlInfo() {
        // The first check skips entries without spending a lock; the check is repeated under the
        // lock because another thread may clear the entry in between.
        for (TableInfoImpl tableInfo : metaCache.values()) {
            if (!tableInfo.hasSqlInfo()) {
                continue;
            }
            doClearSqlInfo(tableInfo);
        }
    }

    private void doClearSqlInfo(TableInfoImpl tableInfo) {
        try {
            tableInfo.lock();
            if (tableInfo.hasSqlInfo()) {
                tableInfo.clearSqlInfo();
            }
        } catch (InterruptedException ex) {
            LOGGER.error("failed to clearSqlInfo for table, table name = {}", tableInfo.getTableName());
        } finally {
            tableInfo.unlock();
        }
    }
}
