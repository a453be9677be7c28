/*
 * Builds and serves table metadata for replication, with one MetadataCache per source datasource
 * name held in a singleton. initMetadataCache must run first: it loads filtered users and table
 * metadata, from the database or a metadata file, into a new cache and registers it under the
 * source name. Later lookups through getColumnInfo and getColumnInfoList use the cache for
 * RepOptions.getSrcDSName(), and refreshCache reloads a table when a log record carries more
 * columns than the cached metadata.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.ColumnMapInfo;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Management of metadata
 */
public class MetadataManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataManager.class);
    /**
     * Created by the first getInstance call; that same object is returned on every later call.
     */
    private static MetadataManager instance = null;

    /**
     * Holds the repName from the last initMetadataCache call and stays empty until then.
     */
    private String defaultRepName = "";

    // Metadata on all datasource
    private HashMap<String, MetadataCache> metadataCaches;

    private MetadataManager() {
        metadataCaches = new HashMap<String, MetadataCache>();
    }

    public static MetadataManager getInstance() {
        if (instance == null) {
            instance = new MetadataManager();
        }
        return instance;
    }

    /**
     * Returns null for any name that initMetadataCache has not registered.
     */
    public MetadataCache getMetadataCache(String srcDSName) {
        return metadataCaches.get(srcDSName);
    }

    public String getRepName()
    {
        return defaultRepName;
    }

    /**
     * init metadata cache
     * @param repName mapping rule name 
     * @throws LogicrepExceptionImpl
     */
    public void initMetadataCache(String repName) throws LogicrepExceptionImpl {
        // Stored before any loading, so getRepName reports the new name even if loading below
        // fails.
        defaultRepName = repName;

        ModelMapping modelMap = ModelMappingManager.getInstance().getCurrentModelMapping();
        RepDatasourceInfo repDatasourceInfo = modelMap.getMapDatasource();
        String srcName = repDatasourceInfo.getSrcName();

        try {
            MetadataCache mCache = new MetadataCache(srcName);

            List<UserInfo> filteredUserInfos = modelMap.getFilteredUserList();
            for (UserInfo userInfo : filteredUserInfos) {
                // Each configured user is read again from the datasource; users the reader returns
                // null for are left out of the filtered list.
                UserInfo filteredUserInfo = SrcDatasourceReader.getUserinfo(userInfo.getUserName());
                if (filteredUserInfo != null) {
                    mCache.addFilteredUserInfo(filteredUserInfo);
                }
            }
            // Loading from the database also checks the table mappings; loading from the metadata
            // file does no such check.
            if (!RepOptions.isLoadMetadataFromFile()) {
                getTableInfoFromDB(mCache);
            } else {
                getTableInfoFromFile(mCache);
            }
            // Registered only after users and tables have loaded, so a failure leaves any cache
            // already held for this name in place.
            metadataCaches.put(srcName, mCache);

        } catch (Exception ex) {
            // Any failure, including a column mismatch from validation, is rethrown with the
            // metadata error code and the source name.
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_GET_METADATA_FAILED
                    + "failed to get metadataCache for all table, srcDatabaseName = " + srcName, ex);
        }
    }

    /**
     * Check for redundant tables in the configuration file,
     * print an alarm for tables that have not entered the logical log system,
     * and return tableInfo information of the tables in the logical log system
     * meanwhile.
     * @param modelMap the model mapping object.
     * @return the list of tableInfo.
     * @throws Exception
     */
    public List<TableInfoImpl> validateAndGetTableMap(ModelMapping modelMap) throws Exception {
        List<TableMapInfoImpl> tableMapInfos = modelMap.getTableMapList();
        List<LogicrepInfo> logicrepList = SrcDatasourceReader.getLogicrepInfo();
        // One flag per mapping entry, set to 1 when some logicrep table matches it. With three
        // mappings and tables matching entries 0 and 2, the flags end as [1, 0, 1] and only entry
        // 1 is warned about below.
        int[] tableMapExistFlag = new int[tableMapInfos.size()];
        List<TableInfoImpl> tableInfos = new ArrayList<TableInfoImpl>();
        for (LogicrepInfo logicrepInfo: logicrepList) {
            TableInfoImpl tableInfo = SrcDatasourceReader.getTableInfoByOid(logicrepInfo.getObjectId());
            // A table dropped since the list was read has no metadata any more and is skipped.
            if (tableInfo == null) {
                continue;
            }
            // Every mapping is compared with every table, and a match throws if a mapped column is
            // missing.
            for (int i = 0; i < tableMapInfos.size(); i++) {
                validateSingleTableMap(tableMapInfos, i, tableMapExistFlag, tableInfo);
            }
            tableInfos.add(tableInfo);
        }

        for (int i = 0; i < tableMapExistFlag.length; i++) {
            if (tableMapExistFlag[i] == 0) {
                TableMapInfoImpl mapInfo = tableMapInfos.get(i);
                LOGGER.warn("tableMap in repconf config not exist or ENABLE_LOGIC_REPLICATION is off"
                    + ", fileName= {} srcUserName = {} srcTableName = {}",
                    modelMap.getFileName(), mapInfo.getSrcUserName(), mapInfo.getSrcTableName());
            }
        }
        return tableInfos;
    }

    public ArrayList<ColumnInfoImpl>  getColumnInfo(long uid, long tid, long oid) throws LogicrepExceptionImpl {
        // Needs a cache registered under the configured source name. A miss loads the table from
        // the datasource and caches it; that lookup ignores the zero scn arguments.
        MetadataCache cache = metadataCaches.get(RepOptions.getSrcDSName());
        TableInfoImpl tableInfo = cache.getTableInfoByOid(oid, 0, 0);
        if (tableInfo != null) {
            return tableInfo.getColumnInfosForId();
        }
        // uid and tid only feed the messages. With skipping enabled the caller gets null and must
        // drop the record; otherwise a missing table ends processing with an exception.
        if (ConfigManager.isSkipWithoutMetadata()) {
            LOGGER.warn("failed to get table info, " + " user id={},table id={}, oid={}.", uid, tid, oid);
            return null;
        } else {
            LOGGER.error("{} failed to get table info, userId={},tableId={},oid={}.",
                    LogicRepErrorCode.ERR_GET_TABLEINFO_FAILED,
                    uid, tid, oid);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_GET_TABLEINFO_FAILED
                    + "failed to get table info, userId=" + uid + ",tableId=" + tid + ",oid=" + oid);
        }
    }

    /**
     * Get the latest columnInfoList
     */
    public ArrayList<ColumnInfoImpl> getColumnInfoList(
            TableMeta info, short colCount) throws Exception {
        ArrayList<ColumnInfoImpl> columnInfo = getColumnInfo(info.getUid(), info.getTid(), info.getOid());
        if (columnInfo == null) {
            return null;
        }
        // More columns in the record than in the cache means the table changed after caching. With
        // 5 cached columns and colCount 6, one refresh runs: 6 or more columns afterwards are
        // returned, still 5 throws the structure error. colCount at or below the cached size
        // returns the cache unchanged.
        if (colCount > columnInfo.size()) {
            columnInfo = refreshCache(info);
            if (columnInfo == null) {
                return null;
            }
            if (colCount > columnInfo.size()) {
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_TABLE_STRUCTURE_CHANGED
                        + "The table structure may have been changed many times, the redo or"
                        + " archive log information is inconsistent with the table structure,"
                        + " the oid=" + info.getOid() + ".");
            }
        }
        return columnInfo;
    }

    /**
     * Refresh Cache
     */
    public ArrayList<ColumnInfoImpl> refreshCache(TableMeta info) throws Exception {
        // Kafka targets refresh the shared metadata cache in place, other targets a separate
        // temporary cache, so a JDBC refresh leaves what getColumnInfo returns unchanged.
        if (RepOptions.isKafkaType()) {
            return refreshCacheForKafka(info);
        } else {
            return refreshCacheForJdbc(info);
        }
    }

    /**
     * refresh cache for kafka type query
     * @param info table meta data
     * @return the refreshed column info list
     * @throws Exception
     */
    private ArrayList<ColumnInfoImpl> refreshCacheForKafka(TableMeta info) throws Exception {
        MetadataCache currMetadataCache = metadataCaches.get(RepOptions.getSrcDSName());
        // If the table does not exist, tableInfo is null, refreshCache returns without work, and
        // getColumnInfo below chooses between null and an exception.
        TableInfoImpl tableInfo = currMetadataCache.getTableInfoByOid(info.getOid(), 0, 0);
        currMetadataCache.refreshCache(info.getOid(), tableInfo);
        return getColumnInfo(info.getUid(), info.getTid(), info.getOid());
    }

    private ArrayList<ColumnInfoImpl> refreshCacheForJdbc(TableMeta info) throws Exception {
        MetadataCache currMetadataCache = metadataCaches.get(RepOptions.getSrcDSName());
        TableInfoImpl tableInfo = currMetadataCache.getTempTableInfoByOid(info.getOid(), 0, 0);
        if (tableInfo == null) {
            LOGGER.warn("failed to get table info, table id={}, user id={}, oid={}.", info.getTid(), info.getUid(),
                    info.getOid());
            return null;
        }
        // Copies the reloaded metadata into this same object under its lock, so the list returned
        // next is the refreshed one.
        currMetadataCache.refreshTempCache(info.getOid(), tableInfo);
        return tableInfo.getColumnInfosForId();
    }

    private void validateSingleTableMap(
            List<TableMapInfoImpl> tableMapInfos, int tableMapIndex, int[] tableMapExistFlag, TableInfoImpl tableInfo)
            throws Exception {
        TableMapInfoImpl tableMapInfo = tableMapInfos.get(tableMapIndex);

        // Names match ignoring case, while mapped column names must equal the metadata column keys
        // exactly.
        if (tableMapInfo.getSrcUserName().compareToIgnoreCase(tableInfo.getUserName()) == 0
                && tableMapInfo.getSrcTableName().compareToIgnoreCase(tableInfo.getTableName()) == 0) {
            tableMapExistFlag[tableMapIndex] = 1;
            List<ColumnMapInfo> mappingColumnList = tableMapInfo.getColumnMapInfoList();
            for (ColumnMapInfo mapInfo: mappingColumnList) {
                if (!tableInfo.getColumnInfos().containsKey(mapInfo.getSrcColumn())) {
                    throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SRC_COLUMN_NAME_MISMATCH
                            + "reload repconf config : column of model mapping is not"
                            + " in metadata cache, tableName = " + tableMapInfo.getSrcTableName() + " columnName="
                            + mapInfo.getSrcColumn());
                }
            }
        }
    }

    private void getTableInfoFromFile(MetadataCache mCache) throws Exception {
        MetaDataFileParser parser = new MetaDataFileParser(RepOptions.getMetaDataFile());
        parser.parse(mCache);
    }

    private void getTableInfoFromDB(MetadataCache mCache) throws Exception {
        ModelMapping modelMap = ModelMappingManager.getInstance().getCurrentModelMapping();
        // Validation throws on a mapped column absent from its table, which aborts
        // initMetadataCache; each returned table is then cached under its own oid.
        List<TableInfoImpl> tableInfos = validateAndGetTableMap(modelMap);

        for (TableInfoImpl tableInfo : tableInfos) {
            mCache.putTableInfo(tableInfo.getOId(), tableInfo);
        }
    }
}
