/*
 * Watches the configuration directory tree for modified files and applies a subset of the changes
 * while replication keeps running. init must run before run: it registers the conf directory and
 * every subdirectory with one shared WatchService and maps each plain file name to its canonical
 * path, minus the logging, key and datasource files. run blocks on the watch service, and
 * doReloadFile sends each changed file to a handler: the current repconf model mapping, the topic
 * mapping, or init.properties. Table-map, topic and replayer-thread changes stop the worker
 * threads through ZLogCatcherMain.clear, update the shared ModelMapping or ConfigManager state,
 * then restart the buffer threads.
 */
package com.huawei.gauss.logicrep.worker;

import com.huawei.gauss.logicrep.connectionpool.ConnectionConst;
import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.metadatacache.DataSourceInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.metadatacache.MetadataCache;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.ModelMapping;
import com.huawei.gauss.logicrep.metadatacache.ModelMappingManager;
import com.huawei.gauss.logicrep.metadatacache.SrcDatasourceReader;
import com.huawei.gauss.logicrep.metadatacache.TableMapInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.UserInfo;
import com.huawei.gauss.logicrep.om.CloseResourceUtil;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;
import com.huawei.gauss.logicrep.sdk.TopicAndTableMapInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * dynamic config load thread
 */
public class ConfDynamicLoader implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfDynamicLoader.class);

    // set thread check interval in mill-seconds, default 1000ms
    private static final int CHECK_CONF_RELOAD_INTERVAL = 1000;
    /**
     * One watch service shared by all instances; init creates it and registers the directories,
     * and run takes signalled keys from it.
     */
    private static WatchService watchService;
    /**
     * File name of the current model mapping, captured in init; only modifications to a file with
     * this name go to flushReconfFile.
     */
    private static String reconfFileName;
    private static final String TOPIC_FILENAME = "topic_table.properties";
    private static final String INIT_FILENAME = "init.properties";
    private static final String LOG4J_FILENAME = "log4j2.xml";
    private static final String KEY1_FILENAME = "key1.properties";
    private static final String KEY2_FILENAME = "key2.properties";
    private static final String DATASOURCE_FILENAME = "datasource.properties";
    /**
     * Loaded by name in flushTopicFile through the class loader of TopicAndTableMapInfo, so this
     * class needs no compile-time reference to it.
     */
    private static final String TOPICANDTABLEMAPPING_CLASS =
        "com.huawei.gauss.logicrep.plugin.replayer.kafka.TopicAndTableMapping";
    /**
     * Cache for the source data source, looked up in init; reloadTablMaps clears its SQL info and
     * reloadFilterUsrs replaces its filter-user list.
     */
    private MetadataCache metadataCache;
    /**
     * Holds the init.properties content read by the latest reload; every flush helper reads its
     * new value from here, so it must be loaded before doFlushInitProp runs.
     */
    private Properties tempProps = new Properties();
    /**
     * Replayer thread number and replay mode share one flush; this flag keeps that flush to a
     * single run per reload and is reset at the start of flushInitFile.
     */
    private boolean isReplayerFlushed = false;

    /*
     * supported init properties
     */
    public enum SupportInitPropType {
        TRANSACTION_BUFFER_MEMORY_SIZE ("transaction.buffer.memory.size"),
        LOGENTRY_BUFFER_SIZE ("logentry.buffer.size"),
        CHECKPOINT_INTERVAL ("checkpoint.interval"),
        SKIP_TABLE_WITHOUT_METADATA ("skip.table.without.metadata"),
        REPLAY_BATCH_BUFFER_SIZE ("replay.batch.buffer.size"),
        REPLAY_BATCH_LINGER_MS ("replay.batch.linger.ms"),
        REPLAYER_THREAD_NUMBER ("replayer.thread.number"),
        REPLAY_MODE ("replay.mode"),
        SKIP_UID_TID ("skip.uid.tid"),
        TRACE_UNAME_TNAME ("trace.uname.tname"),
        REPLAY_MULTI_SQL_MODE ("replay.multi.sql.mode");
        private final String propName;

        SupportInitPropType(String propName) {
            this.propName = propName;
        }

        public String getPropName() {
            return propName;
        }
    }

    /**
     * Last seen modification time per file name, used to drop repeated MODIFY events that carry no
     * new timestamp.
     */
    private static HashMap<String, Long> filelastModTimeMap = new HashMap<>();
    /**
     * Keyed by bare file name, so when two subdirectories hold files with the same name, the one
     * visited last in init overwrites the other.
     */
    private static HashMap<String, String> namePathMap = new HashMap<>();

    /*
     * get support init property type
     */
    private SupportInitPropType getSupportInitPropType(String propName, Properties newProps) {
        // Returns the matching constant only when the key is supported and its new value differs
        // from ConfigManager's current string; unchanged or unsupported keys yield null, which
        // doFlushInitProp ignores. For example, if checkpoint.interval reads 10 both in the file
        // and in ConfigManager, null comes back and nothing is reparsed.
        boolean isSupport = false;
        for (SupportInitPropType propType : SupportInitPropType.values()) {
            if (propType.getPropName().equals(propName)) {
                isSupport = true;
                if (!newProps.getProperty(propName).equals(ConfigManager.getString(propName))) {
                    LOGGER.info("init.properties reload, propertie name: {} updated", propName);
                    return propType;
                }
            }
        }
        // A changed key that no constant matches is only logged; its value is never copied into
        // ConfigManager.
        if (!isSupport) {
            if (!newProps.getProperty(propName).equals(ConfigManager.getString(propName))) {
                LOGGER.info("init.properties reload, propertie name: {} updated, but not support", propName);
            }
        }
        return null;
    }

    /*
     * initialize
     */
    public void init() throws Exception {
        String filePath = RepOptions.getConfPath();
        // A new watch service replaces the static one each time init runs.
        watchService = FileSystems.getDefault().newWatchService();
        reconfFileName = (ModelMappingManager.getInstance().getCurrentModelMapping()).getFileName();
        // Only ENTRY_MODIFY is registered, so creating or deleting a file raises no event here.
        Paths.get(filePath).register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
        LinkedList<File> fileList = new LinkedList<>();
        fileList.addLast(new File(filePath));
        // Breadth-first walk that uses the list as a queue; each subdirectory is registered as
        // well, because a watch service only reports changes directly inside a registered
        // directory.
        while (fileList.size() > 0) {
            File firstFile = fileList.removeFirst();
            // listFiles returns null for a non-directory or when the directory cannot be read;
            // such entries are skipped.
            if (firstFile.listFiles() != null) {
                for (File file : firstFile.listFiles()) {
                    if (file.isDirectory()) {
                        fileList.addLast(file);
                        Paths.get(file.getCanonicalPath()).register(watchService,
                                StandardWatchEventKinds.ENTRY_MODIFY);
                    } else {
                        namePathMap.put(file.getName(), file.getCanonicalPath());
                    }
                }
            }
        }
        // With these names removed, doReloadFile skips their events before it records a timestamp.
        namePathMap.remove(LOG4J_FILENAME);
        namePathMap.remove(KEY1_FILENAME);
        namePathMap.remove(KEY2_FILENAME);
        namePathMap.remove(DATASOURCE_FILENAME);
        metadataCache = MetadataManager.getInstance().getMetadataCache(RepOptions.getSrcDSName());
    }

    /*
     * run
     */
    public void run() {
        LOGGER.info("ConfDynamicLoader started, thread id: {}.", Thread.currentThread().getId());

        // Thread.interrupted clears the flag as it tests it, so this check is where an interrupt
        // ends the loop.
        while (!Thread.interrupted() && !ZLogCatcherMain.isStopped()) {
            WatchKey watchKey = null;
            try {
                // Sleeps before take, so events raised by one save have time to collect on the key
                // and are handled in one pass.
                Thread.sleep(CHECK_CONF_RELOAD_INTERVAL);
                watchKey = watchService.take();
                doReloadFile(watchKey);
            } catch (InterruptedException e) {
                LOGGER.error("Failed to reload conf,interrupt", e);
                // Restoring the interrupt flag makes the next loop check see it, so the thread
                // exits instead of blocking in take again.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.error(
                    LogicRepErrorCode.ERR_CONF_MONITER_THREAD_EXECPTION + "Failed to reload conf", e);
            } catch (Throwable e) {
                LOGGER.error("Failed to reload due to Throwable.", e);
            } finally {
                // no key was taken when the thread was stopped
                if (watchKey != null) {
                    // A key that is not reset is never queued again, so its directory would stop
                    // reporting changes; the reset runs even when handling failed.
                    watchKey.reset();
                }
            }
        }
    }

    private void doReloadFile(WatchKey watchKey) throws Exception {
        // Each event context is a path relative to the watched directory, so it is compared as a
        // bare file name with the keys of namePathMap.
        List<WatchEvent<?>> events = watchKey.pollEvents();
        for (WatchEvent<?> event : events) {
            String changed = event.context().toString();
            if (!namePathMap.containsKey(changed)) {
                continue;
            }
            // support repconf_db, init file and topic_table file reload at runtime
            long lastModifiedTime = new File(namePathMap.get(changed)).lastModified();
            // A save often raises more than one MODIFY event; once the first records the new time,
            // later events with the same time are skipped. A file not seen before always passes
            // the null check.
            if (filelastModTimeMap.get(changed) == null || lastModifiedTime != filelastModTimeMap.get(changed)) {
                filelastModTimeMap.put(changed, lastModifiedTime);
                // The repconf file is reloaded only when metadata is not loaded from a file.
                if (changed.equals(reconfFileName) && !RepOptions.isLoadMetadataFromFile()) {
                    flushReconfFile(changed);
                    continue;
                }
                // The topic mapping is reloaded only for the Kafka replay type; for other types
                // the file falls through to the unsupported log.
                if (changed.equals(TOPIC_FILENAME) && RepOptions.isKafkaType()) {
                    flushTopicFile();
                    continue;
                }
                if (changed.equals(INIT_FILENAME)) {
                    flushInitFile();
                    continue;
                }
                LOGGER.info("config file : {} not support reload", changed);
            }
        }
    }

    /**
     * Rereads init.properties from the conf root, not from namePathMap, into a fresh Properties
     * and applies each changed supported key. Properties iterates in hash order, not file order. A
     * missing file is reported with the path-invalid code; any other failure, including one raised
     * by a flush helper, is wrapped with the content-invalid code.
     */
    private void flushInitFile() throws LogicrepExceptionImpl {
        LOGGER.info("init.properties config reload");
        tempProps = new Properties();
        String filePath = RepOptions.getConfPath() + File.separator + INIT_FILENAME;
        BufferedReader bufferedReader = null;
        isReplayerFlushed = false;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            tempProps.load(bufferedReader);
            for (Map.Entry<Object, Object> entry : tempProps.entrySet()) {
                String propName = (String) entry.getKey();
                SupportInitPropType initPropType = getSupportInitPropType(propName, tempProps);
                doFlushInitProp(initPropType);
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("{} Invalid file.", LogicRepErrorCode.ERR_INIFILE_PATH_INVALID, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_INIFILE_PATH_INVALID + "Invalid file.", e);
        } catch (Exception e) {
            LOGGER.error("{} failed to read init properties: ", LogicRepErrorCode.ERR_INITFILE_CONTENT_INVALID, e);
            throw new LogicrepExceptionImpl(
                LogicRepErrorCode.ERR_INITFILE_CONTENT_INVALID + "failed to read init properties: ", e);
        } finally {
            // The reader is closed on every path, including when a flush helper throws.
            CloseResourceUtil.closeStream(bufferedReader);
        }
    }

    /**
     * A null type means the key is unchanged or unsupported, and nothing is applied.
     */
    private void doFlushInitProp(SupportInitPropType initPropType) throws Exception {
        if (initPropType != null) {
            switch (initPropType) {
                case TRANSACTION_BUFFER_MEMORY_SIZE:
                    flushTrxBufMemSize();
                    break;
                case LOGENTRY_BUFFER_SIZE:
                    flushLogentryBufSize();
                    break;
                case CHECKPOINT_INTERVAL:
                    flushCheckpointInterval();
                    break;
                case SKIP_TABLE_WITHOUT_METADATA:
                    flushSkipTableWithoutMetadata();
                    break;
                case REPLAY_BATCH_BUFFER_SIZE:
                    flushReplayBatchBufSize();
                    break;
                case REPLAY_BATCH_LINGER_MS:
                    flushReplayBatchLingerMs();
                    break;
                case REPLAYER_THREAD_NUMBER:
                case REPLAY_MODE:
                    // Both keys lead to the same flush, which reads both values from tempProps, so
                    // one call applies both changes and the flag keeps a second key from
                    // restarting the threads again.
                    if (!isReplayerFlushed) {
                        flushReplayThreadInfo();
                        isReplayerFlushed = true;
                    }
                    break;
                case SKIP_UID_TID:
                    flushSkipUidTid();
                    break;
                case TRACE_UNAME_TNAME:
                    flushTraceUNameTName();
                    break;
                case REPLAY_MULTI_SQL_MODE:
                    flushReplayMultiSqlMode();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each simple flush writes the new string into ConfigManager before calling its parse method,
     * because the parser reads the value that is stored there.
     */
    private void flushLogentryBufSize() {
        ConfigManager.setProperty("logentry.buffer.size", tempProps.getProperty("logentry.buffer.size"));
        ConfigManager.parseLogEntryBufferSize();
    }

    private void flushCheckpointInterval() {
        ConfigManager.setProperty("checkpoint.interval", tempProps.getProperty("checkpoint.interval"));
        ConfigManager.parseCkptInterval();
    }

    private void flushSkipTableWithoutMetadata() {
        ConfigManager.setProperty("skip.table.without.metadata", tempProps.getProperty("skip.table.without.metadata"));
        ConfigManager.parseWhetherSkipWithoutMeta();
    }

    private void flushReplayBatchBufSize() {
        ConfigManager.setProperty("replay.batch.buffer.size", tempProps.getProperty("replay.batch.buffer.size"));
        ConfigManager.parseReplayBatchBufferSize();
    }

    private void flushReplayBatchLingerMs() {
        ConfigManager.setProperty("replay.batch.linger.ms", tempProps.getProperty("replay.batch.linger.ms"));
        ConfigManager.parseReplayBatchlingerMs();
    }

    private void flushReplayThreadInfo() throws Exception {
        // Thread count and mode are checked together. With 2 threads and mode "batch", only an
        // error is logged and neither value is stored; with 1 thread and "batch", both are stored
        // and the threads restart.
        int threadNum = Integer.parseInt(tempProps.getProperty("replayer.thread.number"));
        String mode = tempProps.getProperty("replay.mode");
        if ((threadNum > 1) && ("batch".equalsIgnoreCase(mode))) {
            LOGGER.error("{} ConfDynamicLoader:replayer.thread.number can't be greater than 1 "
                    + "when replay.mode set to batch."
                    + " Otherwise, the order of transactions in one batch can't be guaranteed.",
                LogicRepErrorCode.ERR_REPLAYER_THREAD_NUMBER_INVALID);
        } else {
            LOGGER.info("init.properties reload, replayer.thread.number and "
                + "replay.mode propertie reloaded simultaneously");
            // Worker threads are stopped before the replay settings they read change, and
            // restarted only after both values have been parsed.
            ZLogCatcherMain.clear();
            ConfigManager.setProperty("replayer.thread.number", tempProps.getProperty("replayer.thread.number"));
            ConfigManager.setProperty("replay.mode", tempProps.getProperty("replay.mode"));
            ConfigManager.parseReplayMode();
            ConfigManager.parseReplayerThreadNum();
            ZLogCatcherMain.restartBufferThreads();
        }
    }

    private void flushSkipUidTid() throws LogicrepExceptionImpl {
        ConfigManager.setProperty("skip.uid.tid", tempProps.getProperty("skip.uid.tid"));
        ConfigManager.parseSkipTableInfo();
    }

    private void flushTraceUNameTName() throws LogicrepExceptionImpl {
        ConfigManager.setProperty("trace.uname.tname", tempProps.getProperty("trace.uname.tname"));
        ConfigManager.parseTraceTableInfo();
    }

    /**
     * The new value is applied only when the destination data source type matches
     * ConnectionConst.getGaussDstype(); otherwise a warning is logged and ConfigManager keeps the
     * old value.
     */
    private void flushReplayMultiSqlMode() {
        DataSourceInfoImpl dsInfo = DatasourceInfoCache.getInstance().getDstDatasourceInfo();
        if (dsInfo.getString("ds.type").equalsIgnoreCase(ConnectionConst.getGaussDstype())) {
            ConfigManager.setProperty("replay.multi.sql.mode",
                    tempProps.getProperty("replay.multi.sql.mode"));
            ConfigManager.parseMultiSql();
        } else{
            LOGGER.warn("replay.multi.sql.mode is invalid.");
        }
    }

    private void flushTrxBufMemSize() {
        ConfigManager.setProperty("transaction.buffer.memory.size",
                tempProps.getProperty("transaction.buffer.memory.size"));
        ConfigManager.parseTrxBufMemSize();
    }

    /**
     * Builds a new ModelMapping from the changed file, then compares it with the current one. Name
     * and datasource changes are only warned about, filtered users are replaced when the set
     * differs, and table maps are replaced when validation passes. Filter users are applied first,
     * so a table-map validation failure still leaves the new users in place.
     */
    private void flushReconfFile(String fileName) throws Exception {
        ModelMapping modelMap = ModelMappingManager.getInstance().getCurrentModelMapping();
        LOGGER.info("repconf_db config: {} reload", modelMap.getFileName());
        String filePath = namePathMap.get(fileName);

        ModelMapping tempModelMapping = new ModelMapping(filePath);
        tempModelMapping.setFileName(fileName);
        tempModelMapping.loadResource();
        // check some property support reload or not
        printUnsupportedPropWarn(tempModelMapping, modelMap);
        // check filter user reload
        reloadFilterUsrs(tempModelMapping, modelMap);

        // check table map reload
        reloadTablMaps(tempModelMapping, modelMap);
    }

    /**
     * Pairs tables by source table name and uses a flag array indexed by the old list to find
     * deletions. Old [A, B] and new [B, C]: C is logged as added, the two B entries are compared,
     * the flags end as [0, 1], and A is logged as deleted.
     */
    private void reloadTablMaps(ModelMapping tempModelMapping, ModelMapping modelMap) throws Exception {
        boolean isTablMapUpdateBln = true;
        List<String> newTableNames = tempModelMapping.getTableNames();
        List<String> oldTableNames = modelMap.getTableNames();
        int[] tablNameExistFlag = new int[oldTableNames.size()];
        for (int newTableIndex = 0; newTableIndex < newTableNames.size(); newTableIndex++) {
            String tableName = newTableNames.get(newTableIndex);
            // indexOf returns the first match, so a repeated name in the old list only ever pairs
            // with its first entry.
            int oldTableIndex = oldTableNames.indexOf(tableName);
            if (oldTableIndex < 0) {
                LOGGER.info("repconf_db config reload, tableMap added, new tableMap srcTable = {}", tableName);
            } else {
                // A flag indicates the tableMap in newtable config not missed in old config
                tablNameExistFlag[oldTableIndex] = 1;
                // The index that located the name in getTableNames is also used on
                // getTableMapList, for both the new and the old mapping.
                TableMapInfoImpl newTableMapInfo = tempModelMapping.getTableMapList()
                    .get(newTableIndex);
                TableMapInfoImpl oldTableMapInfo = modelMap.getTableMapList().get(oldTableIndex);
                compareTableMap(oldTableMapInfo, newTableMapInfo);
            }
        }
        for (int i = 0; i < oldTableNames.size(); i++) {
            if (tablNameExistFlag[i] != 1) {
                // a tableMap exists in old srcTableName but not exists in new srcTableNames in new Repconf
                LOGGER.info("repconf_db config reload, tableMap deleted, old tableMap srcTable = {}",
                    oldTableNames.get(i));
            }
        }
        // The comparisons above only log; whether to replace depends only on this validation.
        try {
            // check whether need to update table map
            MetadataManager.getInstance().validateAndGetTableMap(tempModelMapping);
        } catch (Exception e) {
            isTablMapUpdateBln = false;
            LOGGER.warn("validateAndGetTableMap fail in confDynamicLoader thread, "
                + "ignore the wrong tableMap config in repconf", e);
        }

        // The flag starts true, so whenever validation passes the table maps are replaced and the
        // threads restarted, even if no difference was found.
        if (isTablMapUpdateBln) {
            /*
             * all the threads will be stopped here, waiting until all threads are stopped
             * thread safe if all the other threads are stopped
             */
            ZLogCatcherMain.clear();
            // Cached SQL info is cleared only for non-Kafka replay, so statements are built again
            // from the new table maps.
            if (!RepOptions.isKafkaType()) {
                metadataCache.clearSqlInfo();
            }
            modelMap.setTableMapList(tempModelMapping.getTableMapList());

            // restart the buffer threads with the new table maps
            ZLogCatcherMain.restartBufferThreads();
        }
    }

    /**
     * Unlike table maps, filter users are replaced only when the set of names differs. Old [U1,
     * U2] and new [U2, U1] flag every old entry and add nothing new, so no update happens.
     */
    private void reloadFilterUsrs(ModelMapping tempModelMapping, ModelMapping modelMap) throws LogicrepExceptionImpl {
        List<String> oldUserNames = modelMap.getFilteredUserNames();
        List<String> newUserNames = tempModelMapping.getFilteredUserNames();
        boolean isFilterUsrUpdateBln = false;
        int[] usrNameExistFlag = new int[oldUserNames.size()];
        for (String userName : newUserNames) {
            int index = oldUserNames.indexOf(userName);
            if (index < 0) {
                isFilterUsrUpdateBln = true;
                LOGGER.info("repconf_db config reload, filteredUser added, new filterUserName={}", userName);
            } else {
                usrNameExistFlag[index] = 1;
            }
        }
        for (int i = 0; i < oldUserNames.size(); i++) {
            if (usrNameExistFlag[i] != 1) {
                // a filterUser exists in old oldUserNames but not exists in new newUserNames in new Repconf
                isFilterUsrUpdateBln = true;
                LOGGER.info("repconf_db config reload, filteredUser deleted, old filterUserName={}",
                    oldUserNames.get(i));
            }
        }
        if (isFilterUsrUpdateBln) {
            // After the new list is stored, each user is looked up again in the source; users for
            // which getUserinfo returns null stay in the model mapping but are left out of the
            // cache list.
            modelMap.setFilteredUserList(tempModelMapping.getFilteredUserList());

            // update filterUserInfos
            List<UserInfo> filteredUserInfos = modelMap.getFilteredUserList();
            List<UserInfo> tempFilteredUserInfos = new ArrayList<>();
            for (UserInfo userInfo : filteredUserInfos) {
                UserInfo filteredUserInfo = SrcDatasourceReader.getUserinfo(userInfo.getUserName());
                if (filteredUserInfo != null) {
                    tempFilteredUserInfos.add(filteredUserInfo);
                }
            }
            metadataCache.setFilterUserInfoList(tempFilteredUserInfos);
        }
    }

    /**
     * Only logs; name and datasource changes are never copied into the current mapping.
     */
    private void printUnsupportedPropWarn(ModelMapping tempModelMapping, ModelMapping modelMap) {
        if (!tempModelMapping.getRepName().equals(modelMap.getRepName())) {
            LOGGER.warn("repconf_db config reloaded: repName update,but not support");
        }
        if (!tempModelMapping.getMapDatasource().equals(modelMap.getMapDatasource())) {
            LOGGER.warn("repconf_db config reloaded: datasource update,but not support");
        }
    }

    /**
     * Logging only. Column and ignore lists are compared by size alone, so a change that keeps the
     * same size is not reported.
     */
    private void compareTableMap(TableMapInfoImpl oldTableMapInfo, TableMapInfoImpl newTableMapInfo) {
        String newSrcUserName = newTableMapInfo.getSrcUserName();
        if (!oldTableMapInfo.getSrcUserName().equals(newSrcUserName)) {
            LOGGER.info("repconf_db config reload, srcUserName updated, srcTable name={}, srcSchema={}",
                newTableMapInfo.getSrcTableName(), newSrcUserName);
        }
        if (!oldTableMapInfo.getDstTableName().equals(newTableMapInfo.getDstTableName()) || !oldTableMapInfo
            .getDstUserName().equals(newTableMapInfo.getDstUserName())) {
            LOGGER.info("repconf_db config reload, dstTable or dstSchema updated, srcTable name={}, srcSchema={}",
                newTableMapInfo.getSrcTableName(), newSrcUserName);
        }
        // compare column xmlmaps
        int oldColumnMapSize = oldTableMapInfo.columnMapSize();
        // For example, 3 old column maps against 5 new ones logs "increase".
        if (oldColumnMapSize != newTableMapInfo.columnMapSize()) {
            LOGGER.info("repconf_db config reload, column list size {}, srcTable name={}, srcSchema={}",
                oldColumnMapSize < newTableMapInfo.columnMapSize() ? "increase" : "decrease",
                newTableMapInfo.getSrcTableName(), newSrcUserName);
        }
        if (oldTableMapInfo.getIgnoreInsertColumns().size() !=
            newTableMapInfo.getIgnoreInsertColumns().size()) {
            LOGGER.info("repconf_db config reload, IgnoreInsertColumns list size {}, srcTable name={}, srcSchema={}",
                oldTableMapInfo.getIgnoreInsertColumns().size() < newTableMapInfo.getIgnoreInsertColumns().size()
                    ? "increase"
                    : "decrease",
                newTableMapInfo.getSrcTableName(), newSrcUserName);
        }
        if (oldTableMapInfo.getIgnoreUpdatecolumns().size() !=
            newTableMapInfo.getIgnoreUpdatecolumns().size()) {
            LOGGER.info("repconf_db config reload, IgnoreUpdatecolumns list size {}, srcTable name={}, srcSchema={}",
                oldTableMapInfo.getIgnoreUpdatecolumns().size() < newTableMapInfo.getIgnoreUpdatecolumns().size()
                    ? "increase"
                    : "decrease",
                newTableMapInfo.getSrcTableName(), newSrcUserName);
        }
    }

    /**
     * Stops the worker threads, builds the mapping class through its declared no-argument
     * constructor by reflection, calls clearInstance on it, and then restarts the buffer threads.
     */
    private void flushTopicFile() throws Exception {
        LOGGER.info("topic_table.properties reload");
        ZLogCatcherMain.clear();

        Class<?> topicClass = TopicAndTableMapInfo.class.getClassLoader().loadClass(TOPICANDTABLEMAPPING_CLASS);
        Constructor cons = topicClass.getDeclaredConstructor(null);
        // setAccessible lets the constructor be called even when it is not public.
        cons.setAccessible(true);
        Object instance = cons.newInstance();
        if (!(instance instanceof TopicAndTableMapInfo)) {
            return;
        }
        TopicAndTableMapInfo topicAndTableMapInfo = (TopicAndTableMapInfo) instance;
        topicAndTableMapInfo.clearInstance();
        ZLogCatcherMain.restartBufferThreads();
    }
}
