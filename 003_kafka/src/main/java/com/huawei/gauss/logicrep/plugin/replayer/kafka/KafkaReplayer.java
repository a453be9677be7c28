/*
 * Replays batches of database transactions to Kafka, turning each insert, delete or update row
 * into a JSON message keyed by "user.table". For a DDL transaction, `replay` only drops the cached
 * column layouts of an altered table, so they are rebuilt from fresh metadata. For each DML row,
 * `createRepModelInfo4Kafka` supplies a cached per-table, per-operation layout that maps column
 * ids to output names. The `setColumnValues4*` methods use that layout to fill a name-to-value
 * map, which is sent asynchronously to every topic whose table patterns match. Send futures are
 * awaited once a configured batch size is reached and again at the end of each `replay` call.
 * `configure` must run before `init`, which creates the producer that `replay` and `exit` use.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.huawei.gauss.logicrep.sdk.Column;
import com.huawei.gauss.logicrep.sdk.ColumnInfo;
import com.huawei.gauss.logicrep.sdk.ColumnMapInfo;
import com.huawei.gauss.logicrep.sdk.DataType;
import com.huawei.gauss.logicrep.sdk.LogEntry;
import com.huawei.gauss.logicrep.sdk.LogEntryDDL;
import com.huawei.gauss.logicrep.sdk.LogEntryDML;
import com.huawei.gauss.logicrep.sdk.LogEntryDelete;
import com.huawei.gauss.logicrep.sdk.LogEntryInsert;
import com.huawei.gauss.logicrep.sdk.LogEntryNewDDL;
import com.huawei.gauss.logicrep.sdk.LogEntryUpdate;
import com.huawei.gauss.logicrep.sdk.LogicRepContext;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;
import com.huawei.gauss.logicrep.sdk.ModelMappingInfo;
import com.huawei.gauss.logicrep.sdk.Replayer;
import com.huawei.gauss.logicrep.sdk.TableInfo;
import com.huawei.gauss.logicrep.sdk.Transaction;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述： <kafka日志回放插件>
 * 功能详细描述：<收到trx数据，发送至kafka>
 *
 */
public class KafkaReplayer implements Replayer
{

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaReplayer.class);

    private static final int TRX_END_FLAG = -1;

    /**
     * Initial capacity of the user-level map in modelCache.
     */
    private static final int TABLE_DEFAULT_COUNT = 16;

    /**
     * Indexed directly by the numeric log entry type, so each letter's position must equal the
     * value of the matching LogEntry type constant; a type code outside 0..2 throws
     * ArrayIndexOutOfBoundsException in createEntryForSerial.
     */
    private static final String[] OPTYPE_FLAG = {"I", "D", "U"};

    private static final int INIT_LIST_SIZE = 16;

    /**
     * Compared with the operation type of a new-format DDL entry; together with OPERATION_IS_ALTER
     * it selects which DDL clears the cache.
     */
    private static final short OPERATE_OBJECT_IS_TABLE = 0x05;

    /**
     * Compared with the action of both new- and old-format DDL entries.
     */
    private static final short OPERATION_IS_ALTER = 0x05;

    /**
     * Six fraction digits are true microseconds; a DateTimeFormatter may be shared between threads.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    private LogicRepContext context;

    /**
     * Two-level cache: user id, then table id, then the per-operation layouts and topic list of
     * that table. It is filled by createRepModelInfo4Kafka and putRepModel, and emptied per table
     * by clearKafkaRepModel.
     */
    private HashMap<Long, HashMap<Long, KafkaRepModel4Table>> modelCache = new HashMap<Long, HashMap<Long, KafkaRepModel4Table>>(
        TABLE_DEFAULT_COUNT);

    private Producer<String, Object> prodInstance;

    /**
     * Read from the "ds.dnid" source setting in init and written as a short into every message.
     */
    private int dnId = 0;

    @Override
    public boolean replay(List<Transaction> trxList)
        throws Exception
    {

        // Collects the futures of all sends in this call across transactions; sendMessage may
        // drain and clear the list early once the batch threshold is reached.
        List<Future<RecordMetadata>> recoFutures = new ArrayList<Future<RecordMetadata>>();

        for (Transaction trx : trxList)
        {

            // A DDL transaction produces no messages; its entries are skipped after any cache
            // invalidation.
            if (clearKafkaRepModelWhenDdl(trx))
            {
                continue;
            }

            int entriesSize = trx.logEntrySize();
            // Starts at -1 so the first sent row gets seq 0. It advances only for rows whose table
            // is known, so with entries 1..4 where entry 2 has no TableInfo, the seqs sent are 0,
            // 1, 2.
            int seq = -1; // 当前事务所有记录的偏移量
            long scn = trx.getTrxSCN();
            // Computed once per transaction, so every message of the transaction carries the same
            // msgTime.
            String currentTime = TIME_FORMAT.format(LocalDateTime.now());
            // Entries are read from index 1 up; the entry at index 0 is never turned into a
            // message.
            for (int i = 1; i < entriesSize; i++)
            {
                LogEntry entry = trx.getLogEntry(i);

                if (entry.isDML())
                {
                    LogEntryDML dmlEntry = (LogEntryDML)entry;
                    // The table's origin and change SCNs are passed so the lookup returns the
                    // table definition that matches this log entry.
                    TableInfo tableInfo = context.getMetadataInfo().getTableInfoByOid(dmlEntry.getOid(),
                        dmlEntry.getTableOrgSCN(),
                        dmlEntry.getTableChgSCN());
                    if (tableInfo != null)
                    { // TableInfo = null，不处理表上DML日志
                        KafkaRepModel4Table repModel4Table =
                            createRepModelInfo4Kafka(tableInfo, entry.getLogEntryType());
                        // Picks the layout for this row's operation type; createRepModelInfo4Kafka
                        // has just ensured it is cached for this type.
                        KafkaRepModel repModel = repModel4Table.getKafkaRepModel(entry.getLogEntryType());

                        LogEntry4Serial entryForSerial = createEntryForSerial(dmlEntry, tableInfo, repModel);

                        entryForSerial.setScn(scn);
                        entryForSerial.setDn((short)dnId);
                        entryForSerial.setMsgTime(currentTime);
                        entryForSerial.setTxTime(scn2TimeStr(scn));
                        seq++;
                        entryForSerial.setSeq(seq);

                        // WriteMapNullValue keeps null column values as explicit JSON nulls
                        // instead of dropping the key.
                        String entryJson = JSON.toJSONString(entryForSerial,
                            SerializerFeature.WriteMapNullValue);
                        LOGGER.debug(entryJson);
                        // Uses the destination user and table names from the layout. The message
                        // key and the partition hash both come from this string, while topic
                        // matching in putRepModel uses the source names.
                        String userAndTableName = (repModel.getUserName() + "." + repModel.getTableName());

                        List<String> topics = repModel4Table.getTopics();

                        sendMessage(topics, userAndTableName, entryJson, recoFutures);

                    }
                }
            }
        }

        // 结束时统一处理剩余的发送结果
        for (Future<RecordMetadata> rFuture : recoFutures)
        {
            // Waits for every send still outstanding. Any failed send throws here, so replay
            // returns true only when all sends of the call have completed.
            handleResult(rFuture);
        }

        return true;
    }

    private void sendMessage(List<String> topics, String userAndTableName, String jsonString,
        List<Future<RecordMetadata>> recoFutures)
        throws Exception
    {
        for (String topic : topics)
        {
            // The topic names come from the same topic-to-table map in putRepModel, so the lookup
            // finds the topic as long as that mapping is unchanged.
            int paNum =
                TopicAndTableMapping.getInstance(context).getTopicToTable().get(topic).getPartitionNum();
            // A topic with zero partitions is rejected before a partition is derived from it.
            if (paNum == 0)
            {
                throw new LogicrepKafkaException("paNum is blank.");
            }

            int partition = HashPartition.getPartition(userAndTableName, paNum);
            // The record is sent to an explicit partition; send does not wait for the broker and
            // returns a future that handleResult later resolves.
            Future<RecordMetadata> rFuture = prodInstance
                .send(new ProducerRecord(topic, partition, userAndTableName, jsonString));

            recoFutures.add(rFuture);
        }

        // Checked after all topics of one row are sent, so the list can pass the threshold. For
        // example, with a batch number of 100 and 3 topics, the list grows from 99 to 102 and is
        // then drained.
        if (recoFutures.size() >= context.getConfigInfo().getReplayBatchNum())
        {

            for (Future<RecordMetadata> rFuture : recoFutures)
            {
                // 处理发送结果
                handleResult(rFuture);
            }

            // 如果回放数量达到阈值，立刻清除发送记录（不用等到事务结束清除）
            recoFutures.clear();

        }
    }

    private void handleResult(Future<RecordMetadata> rFuture)
        throws Exception
    {
        try
        {
            // Blocks until the broker acknowledges the record or the send fails.
            rFuture.get();
        }
        catch (Exception e)
        {
            // The cause is logged here because the thrown LogicrepKafkaException does not carry
            // it.
            LOGGER.error("Failed to send data.", e);
            throw new LogicrepKafkaException("Failed to send data.");
        }
    }

    /**
     * 收到DDL事务，清除表缓存
     * 
     * @param trx
     * @return
     * @throws Exception
     */
    private boolean clearKafkaRepModelWhenDdl(Transaction trx)
        throws Exception
    {
        // Non-DDL transactions return false so replay turns their entries into messages.
        if (!trx.isDdl())
        {
            return false;
        }

        // Only the entry at index 1 of a DDL transaction is inspected.
        LogEntry logEntry = trx.getLogEntry(1);
        if (logEntry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_DDL_NEW)
        {
            LogEntryNewDDL newDdlImpl = (LogEntryNewDDL)logEntry;
            // Only a new-format DDL whose operation type and action both match the constants
            // clears the cache; other new-format DDL is ignored.
            if (newDdlImpl.getOperationType() == OPERATE_OBJECT_IS_TABLE
                && newDdlImpl.getAction() == OPERATION_IS_ALTER)
            {// ALTER TABLE
                // The table is looked up with SCNs 0, 0 before refreshMetaData is called with that
                // result, which may be null.
                TableInfo tableInfo = context.getMetadataInfo().getTableInfoByOid(newDdlImpl.getOid(), 0, 0);
                context.getMetadataInfo().refreshMetaData(newDdlImpl.getOid(), tableInfo);
                // The user and table ids come from the metadata, since the new-format entry
                // supplies only the oid.
                if (tableInfo != null)
                {
                    long userID = tableInfo.getUserId();
                    long tableID = tableInfo.getTableId();
                    clearKafkaRepModel(userID, tableID);
                }
                else
                {
                    LOGGER.warn("table not exists when clearKafkaRepModelWhenDdl, oid={}.", newDdlImpl.getOid());
                }
            }
        }
        else
        {
            // 处理旧的ddl类型
            LogEntryDDL ddlImpl = (LogEntryDDL)logEntry;
            // Any DDL entry not of type DDL_NEW is treated as the old format, and only its action
            // is compared.
            if (ddlImpl.getAction() == OPERATION_IS_ALTER)
            {
                clearKafkaRepModel(ddlImpl.getUserID(), ddlImpl.getTableID());
            }
        }
        // Returns true for every DDL transaction, whether or not a cache entry was cleared.
        return true;
    }

    /**
     * 功能描述： <生成serial的对象>
     * 
     * @param entry
     * @param tableInfo
     * @param sqlInfo
     * @return
     * @throws Exception
     */
    private LogEntry4Serial createEntryForSerial(LogEntryDML entry, TableInfo tableInfo, KafkaRepModel sqlInfo)
        throws Exception
    {
        LogEntry4Serial entryForSerial = new LogEntry4Serial();

        entryForSerial.setOpType(OPTYPE_FLAG[entry.getLogEntryType()]);
        // The table field uses the destination names chosen by the layout, not the source table
        // names.
        entryForSerial.setTable(sqlInfo.getUserName() + "." + sqlInfo.getTableName());
        setColumnValue4Serial(entryForSerial, sqlInfo, tableInfo, entry);

        return entryForSerial;
    }

    /**
     * 功能描述： <生成每一行日志需要发送的数据>
     * 
     * @param entryForSerial
     * @param repModel
     * @param tableInfo
     * @param entry
     * @throws Exception
     */
    private void setColumnValue4Serial(LogEntry4Serial entryForSerial, KafkaRepModel repModel, TableInfo tableInfo,
        LogEntryDML entry)
        throws Exception
    {
        // Dispatches on the same type code that chose the layout, so each setter receives the
        // layout built for its own operation.
        switch (entry.getLogEntryType())
        {
            case LogEntry.LOGENTRY_TYPE_INSERT:
                setColumnValues4Insert(entryForSerial, repModel, (LogEntryInsert)entry);
                break;
            case LogEntry.LOGENTRY_TYPE_DELETE:
                setColumnValues4Delete(entryForSerial, repModel, (LogEntryDelete)entry);
                break;
            case LogEntry.LOGENTRY_TYPE_UPDATE:
                setColumnValues4Update(entryForSerial, repModel, (LogEntryUpdate)entry);
                break;
            default:
                throw new LogicrepKafkaException(LogicRepErrorCode.ERR_ENTRYTYPE_INVALID
                    + "invalid log entry type: " + entry.getLogEntryType());
        }

    }

    /**
     * 将列值按列名放入待发送数据，GS时间戳类型格式化为 yyyy-MM-dd HH:mm:ss
     * 
     * @param colSerial
     * @param colPos2Id
     * @param col
     * @param colPos 列位置
     */
    private void putColSerial(HashMap<String, Object> colSerial, ColumnId2Name[] colPos2Id, Column col, int colPos)
    {
        // instanceof is false for null, so a null value falls to the last branch and is stored as
        // an explicit null.
        if (col.getValue() instanceof Timestamp)
        {
            // A GS_DATE timestamp is cut to whole seconds and formatted in the JVM's default time
            // zone; the fraction is dropped.
            if (col.getSqlType() == DataType.GS_DATE
                && col.getValue() != null)
            {
                colSerial.put(colPos2Id[colPos].getColumName(),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(col.getValue()));
            }
            else
            {
                // Other timestamp types use Timestamp.toString, which keeps the fractional
                // seconds.
                colSerial.put(colPos2Id[colPos].getColumName(), Objects.toString(col.getValue(), null));
            }
        }
        else
        {
            // Non-timestamp values are stored as they are and left to fastjson to serialize.
            // Positions that share a column name overwrite each other, and the later position
            // wins.
            colSerial.put(colPos2Id[colPos].getColumName(), col.getValue());
        }
    }

    /**
     * 设置每一列的数据
     * 
     * @param entryForSerial entryForSerial
     * @param repModel repModel
     * @param entry entry
     * @throws Exception 异常
     */
    protected void setColumnValues4Insert(LogEntry4Serial entryForSerial, KafkaRepModel repModel, LogEntryInsert entry)
        throws Exception
    {
        // 获取实际列的总个数
        int columnNum = repModel.getColumnSize();
        // columnNum counts only the columns left after ignore filtering, so the map holds exactly
        // those names.
        HashMap<String, Object> colSerial = new HashMap<String, Object>(columnNum);
        // 列位置与ID的对应关系
        ColumnId2Name[] colPos2Id = repModel.getColId2NameInfo();

        // 遍历列
        HashMap<Integer, Column> columns = entry.getColumns();
        for (int i = 0; i < columnNum; i++)
        {
            // The layout position gives the column id, and the row's columns are keyed by that id.
            int colId = colPos2Id[i].getColumId();

            Column col = columns.get(colId);
            // Every column in the insert layout must be present in the log entry; a missing one
            // aborts the whole replay call with an SQLException.
            if (null == col)
            {
                throw new SQLException(LogicRepErrorCode.ERR_PARAMETER_BIND_FAILED
                    + "failed to bind parameter, col id: " + colPos2Id[i]);
            }
            putColSerial(colSerial, colPos2Id, col, i);
        }
        entryForSerial.setData(colSerial);
    }

    /**
     * 设置每一列的数据
     * 
     * @param entryForSerial entryForSerial
     * @param repModel repModel
     * @param entry entry
     * @throws Exception 异常
     */
    protected void setColumnValues4Delete(LogEntry4Serial entryForSerial, KafkaRepModel repModel, LogEntryDelete entry)
        throws Exception
    {
        // For a delete layout, the array holds only key columns and getColumnSize returns the key
        // count.
        ColumnId2Name[] colId2NameInfo = repModel.getColId2NameInfo(); // 列id与列名称对应关系
        HashMap<Integer, Column> keys = entry.getKeys(); // 需要回放到目标端主键列值及主键列id
        HashMap<String, Object> colSerial = new HashMap<String, Object>(keys.size());

        // 只需要回放主键列
        int colNum = repModel.getColumnSize();

        // 遍历列
        for (int i = 0; i < colNum; i++)
        {
            // A key column missing from the entry gives null here, and that null is passed on to
            // putColSerial.
            Column col = keys.get(colId2NameInfo[i].getColumId());
            putColSerial(colSerial, colId2NameInfo, col, i);
        }
        entryForSerial.setData(colSerial);
    }

    /**
     * 功能描述： <获取表的回放模型>
     * 功能详细描述：如果缓存中不存在该操作类型的回放模型，则生成，并存入缓存中. <br>
     * 
     * @param tableInfo
     * @param logEntryType
     * @return
     * @throws Exception
     */
    private KafkaRepModel4Table createRepModelInfo4Kafka(TableInfo tableInfo, byte logEntryType)
        throws Exception
    {
        // Lookup order is user id, then table id, then operation type. Only the layout for the
        // requested type is built on a miss, so a table's insert, delete and update layouts are
        // created independently.
        long userID = tableInfo.getUserId();
        long tableID = tableInfo.getTableId();
        HashMap<Long, KafkaRepModel4Table> mCache = modelCache.get(userID);
        KafkaRepModel repModel;
        KafkaRepModel4Table repModel4Table;
        if (mCache != null)
        {
            repModel4Table = mCache.get(tableID);
            if (repModel4Table != null)
            {
                // A layout for this type that is already present is the common case and is
                // returned without touching metadata.
                KafkaRepModel kRepModel = repModel4Table.getKafkaRepModel(logEntryType);
                if (kRepModel != null)
                {// 最常用路径，有缓存，直接返回。
                    return repModel4Table;
                }

                // The table entry exists but this type's layout is absent, either never built or
                // emptied by a DDL. The layout is rebuilt into the existing entry, whose topic
                // list is not recomputed.
                repModel = createSqlInfoForKafka(tableInfo, logEntryType);
                if (repModel != null)
                {
                    repModel4Table.setKafkaRepModels(logEntryType, repModel);
                    return repModel4Table;
                }
                else
                {
                    // createSqlInfoForKafka returns null only for a type other than insert, delete
                    // or update.
                    return null;
                }
            }
            else
            {
                // First row for this table under a known user: putRepModel creates the table entry
                // and computes its topics.
                repModel = createSqlInfoForKafka(tableInfo, logEntryType);
                if (repModel != null)
                {
                    return putRepModel(tableInfo, repModel, logEntryType, mCache);
                }
                else
                {
                    return null;
                }
            }
        }
        else
        {
            repModel = createSqlInfoForKafka(tableInfo, logEntryType);
            if (repModel != null)
            {
                // First table for this user: a new table-level map is registered before
                // putRepModel fills it.
                mCache = new HashMap<Long, KafkaRepModel4Table>(INIT_LIST_SIZE);
                modelCache.putIfAbsent(userID, mCache);
                return putRepModel(tableInfo, repModel, logEntryType, mCache);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * 设置update的列数据及主键列数据
     * 
     * @param entryForSerial entryForSerial
     * @param repModel repModel
     * @param entry entry
     * @throws Exception 异常
     */
    protected void setColumnValues4Update(LogEntry4Serial entryForSerial, KafkaRepModel repModel, LogEntryUpdate entry)
        throws Exception
    {
        // updColumns holds the changed columns and keys holds the key columns, both keyed by
        // column id.
        HashMap<Integer, Column> updColumns = entry.getUpdColumns(); // 需要回放到目标端列值及列id
        HashMap<Integer, Column> keys = entry.getKeys(); // 需要回放到目标端主键列值及主键列id
        int updateNum = updColumns.size();
        int keyNum = keys.size();
        HashMap<String, Object> colSerial = new HashMap<String, Object>(updateNum + keyNum);
        ColumnId2Name[] colPos2Id = repModel.getColId2NameInfo(); // 列id与列名称对应关系

        int colNum = repModel.getColumnSize();
        // The layout's key count must equal the key count in the redo entry, or the row is
        // rejected. For example, a mapping that marks two key columns fails against an entry that
        // carries one.
        if (repModel.getKeySize() != keyNum)
        {
            throw new LogicrepKafkaException(LogicRepErrorCode.ERR_KEY_COLUMN_MISMATCH
                + "the number of key column in repconf_db.xml is not same with "
                + "the number of key columns from redo file.");
        }

        // 设置update列的数据
        for (int i = 0; i < colNum; i++)
        {// 不包含主键列
            int colId = colPos2Id[i].getColumId();

            Column col = updColumns.get(colId);
            if (null != col)
            {// 日志中不存在该列时 col 为null
                putColSerial(colSerial, colPos2Id, col, i);
            }
        }

        // Key columns sit right after the update segment. With colNum 3 and keyNum 1, the key is
        // at position 3. A key column that also appears among the update columns has its value
        // replaced by the one from keys, because it is put last.
        for (int i = 0; i < keyNum; i++)
        {
            Column col = keys.get(colPos2Id[colNum + i].getColumId());
            putColSerial(colSerial, colPos2Id, col, i + colNum);
        }

        entryForSerial.setData(colSerial);
    }

    /**
     * 功能描述： <创建repModel4Table并存入缓存>
     * 功能详细描述：<创建repModel4Table，存入缓存，并设置匹配该表的topic>.
     * 
     * @param tableInfo
     * @param repModel
     * @param logEntryType
     * @param mCache
     * @return
     * @throws Exception
     */
    public KafkaRepModel4Table putRepModel(TableInfo tableInfo, KafkaRepModel repModel, byte logEntryType,
        HashMap<Long, KafkaRepModel4Table> mCache)
        throws Exception
    {
        // Replaces any existing entry for this table id in mCache; callers reach this only when
        // none exists.
        KafkaRepModel4Table repModel4Table = new KafkaRepModel4Table();
        repModel4Table.setKafkaRepModels(logEntryType, repModel);
        mCache.put(tableInfo.getTableId(), repModel4Table);

        // Topics are computed only here, when a table's cache entry is first created; later
        // changes to the mapping are not picked up by existing entries.
        Map<String, TopicInfo> topicInfos = TopicAndTableMapping.getInstance(context).getTopicToTable();
        String userAndtableName = tableInfo.getUserName() + "." + tableInfo.getTableName();
        List<String> topics = new ArrayList<String>(INIT_LIST_SIZE);
        for (Map.Entry<String, TopicInfo> entry : topicInfos.entrySet())
        {
            String topicName = entry.getKey();
            TopicInfo topicInfo = entry.getValue();
            for (String tableName : topicInfo.getTables())
            {
                // Each table entry of a topic is a regular expression that must match the whole
                // source "user.table". For example, "SCOTT\..*" matches "SCOTT.EMP", and so does
                // an unescaped "SCOTT.EMP".
                if (Pattern.matches(tableName, userAndtableName))
                {
                    topics.add(topicName);
                    // Stops after the first matching pattern, so a topic is added at most once. If
                    // no topic matches, the list is empty and sendMessage sends nothing.
                    break;
                }
            }
        }
        repModel4Table.setTopics(topics);

        return repModel4Table;
    }

    /**
     * 功能描述： <生成回放模型，区分两种使用场景，有列映射与无列映射>
     * 
     * @param tableInfo
     * @param logEntryType
     * @return
     * @throws Exception
     */
    private KafkaRepModel createSqlInfoForKafka(TableInfo tableInfo, byte logEntryType)
        throws Exception
    {

        // 获取表映射信息
        ModelMappingInfo modelMapInfo =
            this.context.getMetadataInfo().getTableMapInfo(tableInfo.getUserName(), tableInfo.getTableName());

        // Only a mapping that includes column mappings uses the mapping builders. A table-level
        // mapping without column mappings still reaches the default builders, which apply its
        // destination names and ignore lists.
        if (null != modelMapInfo && modelMapInfo.hasColumnMapping())
        {// 有列名映射。
            return createColumnsInfoByMapping(tableInfo, modelMapInfo, logEntryType);
        }
        else
        {
            // 无列名映射，列名与源端相同时使用
            return createColumnsInfoByDefault(tableInfo, modelMapInfo, logEntryType);
        }
    }

    /**
     * 功能描述： <根据表信息生成日志回放时的列信息（不映射）>
     * 
     * @param tableInfo
     * @param modelMapInfo
     * @param logEntryType
     * @return
     */
    private KafkaRepModel createColumnsInfoByDefault(TableInfo tableInfo, ModelMappingInfo modelMapInfo,
        byte logEntryType)
    {
        // Returns null for any other type, which makes createRepModelInfo4Kafka return null.
        switch (logEntryType)
        {
            case LogEntry.LOGENTRY_TYPE_INSERT:
                return createColumnsInfoByDefault4Insert(tableInfo, modelMapInfo);
            case LogEntry.LOGENTRY_TYPE_DELETE:
                return createColumnsInfoByDefault4Delete(tableInfo, modelMapInfo);
            case LogEntry.LOGENTRY_TYPE_UPDATE:
                return createColumnsInfoByDefault4Update(tableInfo, modelMapInfo);
            default:
                return null;
        }
    }

    /**
     * 构造insert的列信息
     *
     * @param tableInfo tableInfo
     * @param modelMapInfo modelMapInfo
     * @return KafkaRepModel
     */
    private KafkaRepModel createColumnsInfoByDefault4Insert(
            TableInfo tableInfo, ModelMappingInfo modelMapInfo)
    {
        KafkaRepModel repModel = new KafkaRepModel();

        // With a mapping, the destination user and table names replace the source names.
        if (null == modelMapInfo)
        {
            repModel.setUserName(tableInfo.getUserName());
        }
        else
        {
            repModel.setUserName(modelMapInfo.getDstUserName());
        }

        if (null == modelMapInfo)
        {
            repModel.setTableName(tableInfo.getTableName());
        }
        else
        {
            repModel.setTableName(modelMapInfo.getDstTableName());
        }

        int colNum = tableInfo.colSize();
        // Sized for all columns; ignored columns leave trailing slots null, and only the first
        // validColumnNum slots are read later.
        ColumnId2Name[] colPos2Id = new ColumnId2Name[colNum];

        // 构造insert的列信息
        int validColumnNum = 0;
        HashMap<String, ColumnInfo> columnInfos = tableInfo.getColumnInfos();
        // Layout order follows HashMap iteration, not column id; the output is a map keyed by
        // name, so the order does not affect the message.
        for (Map.Entry<String, ColumnInfo> entry : columnInfos.entrySet())
        {
            ColumnInfo columnInfo = entry.getValue();
            // 过滤掉忽略的字段
            if (null != modelMapInfo && modelMapInfo.ignored4Insert(columnInfo.getName()))
            {
                continue;
            }

            // 未过滤字段设置id与名称映射
            ColumnId2Name colAndName = new ColumnId2Name();
            colAndName.setColumId(columnInfo.getId());
            colAndName.setColumName(columnInfo.getName());
            colPos2Id[validColumnNum] = colAndName;
            validColumnNum++;
        }

        repModel.setColId2NameInfo(colPos2Id);
        // 设置表列个数
        repModel.setColumnNum(validColumnNum);

        return repModel;
    }

    /**
     * 构造delete的列信息
     *
     * @param tableInfo tableInfo
     * @param modelMapInfo modelMapInfo
     * @return KafkaRepModel
     */
    private KafkaRepModel createColumnsInfoByDefault4Delete(
            TableInfo tableInfo, ModelMappingInfo modelMapInfo)
    {
        KafkaRepModel repModel = new KafkaRepModel();

        if (null == modelMapInfo)
        {
            repModel.setUserName(tableInfo.getUserName());
        }
        else
        {
            repModel.setUserName(modelMapInfo.getDstUserName());
        }

        if (null == modelMapInfo)
        {
            repModel.setTableName(tableInfo.getTableName());
        }
        else
        {
            repModel.setTableName(modelMapInfo.getDstTableName());
        }

        // Delete layouts hold only the table's key columns; ignore lists are not applied to them.
        ArrayList<ColumnInfo> pkColumnInfos = tableInfo.getKeyColumnInfos();
        int pkNum = pkColumnInfos.size();
        ColumnId2Name[] colPos2Id = new ColumnId2Name[pkNum];
        int index = 0;
        for (ColumnInfo columnInfo : pkColumnInfos)
        {
            // 主键字段设置id与名称映射
            ColumnId2Name colAndName = new ColumnId2Name();
            colAndName.setColumId(columnInfo.getId());
            colAndName.setColumName(columnInfo.getName());
            colPos2Id[index] = colAndName;
            index++;
        }
        repModel.setColId2NameInfo(colPos2Id);
        repModel.setColumnNum(pkNum);

        return repModel;
    }

    /**
     * 构造update的列信息
     *
     * @param tableInfo tableInfo
     * @param modelMapInfo modelMapInfo
     * @return KafkaRepModel
     */
    private KafkaRepModel createColumnsInfoByDefault4Update(TableInfo tableInfo, ModelMappingInfo modelMapInfo)
    {
        KafkaRepModel repModel = new KafkaRepModel();

        if (null == modelMapInfo)
        {
            repModel.setUserName(tableInfo.getUserName());
        }
        else
        {
            repModel.setUserName(modelMapInfo.getDstUserName());
        }

        if (null == modelMapInfo)
        {
            repModel.setTableName(tableInfo.getTableName());
        }
        else
        {
            repModel.setTableName(modelMapInfo.getDstTableName());
        }

        HashMap<String, ColumnInfo> columnInfos = tableInfo.getColumnInfos();
        int columnNum = columnInfos.size();
        // 列位置与ID的对应关系，先存update列，后存主键列。
        ColumnId2Name[] colPos2Id = new ColumnId2Name[columnNum * 2];

        // update列
        int idx = 0;
        int validColumnNum = 0;
        for (Map.Entry<String, ColumnInfo> entry : columnInfos.entrySet())
        {
            ColumnInfo columnInfo = entry.getValue();
            // 过滤掉忽略的字段。
            if (null != modelMapInfo)
            {
                // A column ignored for either insert or update is left out of the update segment;
                // key columns below are never filtered.
                if (modelMapInfo.ignored4Insert(columnInfo.getName()) ||
                    modelMapInfo.ignored4Update(columnInfo.getName()))
                {
                    continue;
                }
            }

            // 未过滤字段设置id与名称映射
            ColumnId2Name colAndName = new ColumnId2Name();
            colAndName.setColumId(columnInfo.getId());
            colAndName.setColumName(columnInfo.getName());
            colPos2Id[idx] = colAndName;
            idx++;
            validColumnNum++;
        }

        ArrayList<ColumnInfo> pkColumnInfos = tableInfo.getKeyColumnInfos();
        // 主键列
        for (ColumnInfo columnInfo : pkColumnInfos)
        {
            // 主键字段设置id与名称映射
            ColumnId2Name colAndName = new ColumnId2Name();
            colAndName.setColumId(columnInfo.getId());
            colAndName.setColumName(columnInfo.getName());
            // idx continues from the update segment, so the key segment starts at validColumnNum,
            // which is where setColumnValues4Update reads it.
            colPos2Id[idx] = colAndName;
            idx++;
        }

        // 设置id映射关系
        repModel.setColId2NameInfo(colPos2Id);
        // 设置update列个数
        repModel.setColumnNum(validColumnNum);
        // 设置主键列个数
        repModel.setKeyNum(pkColumnInfos.size());

        return repModel;
    }

    /**
     * 功能描述： <根据列映射信息，生成日志回放时的列信息>
     * 
     * @param tableInfo
     * @param modelMapInfo
     * @param logEntryType
     * @return
     */
    private KafkaRepModel createColumnsInfoByMapping(TableInfo tableInfo, ModelMappingInfo modelMapInfo,
        byte logEntryType)
    {
        // Same dispatch as the default case; an unknown type yields null.
        switch (logEntryType)
        {
            case LogEntry.LOGENTRY_TYPE_INSERT:
                return createColumnsInfoByMapping4Insert(tableInfo, modelMapInfo);
            case LogEntry.LOGENTRY_TYPE_DELETE:
                return createColumnsInfoByMapping4Delete(tableInfo, modelMapInfo);
            case LogEntry.LOGENTRY_TYPE_UPDATE:
                return createColumnsInfoByMapping4Update(tableInfo, modelMapInfo);
            default:
                return null;
        }
    }

    /**
     * 根据列映射构造insert的列信息
     *
     * @param tableInfo tableInfo
     * @param modelMapInfo modelMapInfo
     * @return KafkaRepModel
     */
    private KafkaRepModel createColumnsInfoByMapping4Insert(TableInfo tableInfo, ModelMappingInfo modelMapInfo)
    {
        String dstTableName = modelMapInfo.getDstTableName();
        String dstUserName = modelMapInfo.getDstUserName();
        // Only columns listed in the mapping are sent; table columns with no mapping entry never
        // appear in the message.
        List<ColumnMapInfo> columnMapInfos = modelMapInfo.getColumnMapInfoList();
        int columnMapNum = columnMapInfos.size();
        // 列位置与ID的对应关系
        ColumnId2Name[] colPos2Id = new ColumnId2Name[columnMapNum];

        // 构造insert的列信息
        int validColumnNum = 0;
        for (int j = 0; j < columnMapNum; j++)
        {
            String srcColumnName = columnMapInfos.get(j).getSrcColumn();
            if (modelMapInfo.ignored4Insert(srcColumnName))
            {
                continue;
            }

            String dstColumnName = columnMapInfos.get(j).getDstColumn();
            // The source column name must name a column of the table, because its id is read
            // directly from the lookup result.
            ColumnInfo columnInfo = tableInfo.getColumnInfos().get(srcColumnName);

            // 未过滤字段设置id与名称映射
            ColumnId2Name colAndName = new ColumnId2Name();
            colAndName.setColumId(columnInfo.getId());
            // The destination column name becomes the JSON key for this column.
            colAndName.setColumName(dstColumnName);
            colPos2Id[validColumnNum] = colAndName;
            validColumnNum++;
        }

        KafkaRepModel repModel = new KafkaRepModel();
        // 设置id映射关系
        repModel.setColId2NameInfo(colPos2Id);
        // 设置字段个数
        repModel.setColumnNum(validColumnNum);
        repModel.setTableName(dstTableName);
        repModel.setUserName(dstUserName);

        return repModel;
    }

    /**
     * 根据列映射构造delete的列信息
     *
     * @param tableInfo tableInfo
     * @param modelMapInfo modelMapInfo
     * @return KafkaRepModel
     */
    private KafkaRepModel createColumnsInfoByMapping4Delete
        (TableInfo tableInfo, ModelMappingInfo modelMapInfo)
    {
        String dstTableName;
        String dstUserName;
        dstUserName = modelMapInfo.getDstUserName();

        List<ColumnMapInfo> columnMapInfos = modelMapInfo.getColumnMapInfoList();
        int columnMapNum = columnMapInfos.size();
        // 列位置与ID的对应关系
        ColumnId2Name[] colPos2Id = new ColumnId2Name[columnMapNum];
        int keyColNum = 0;
        for (ColumnMapInfo columnMapInfo : columnMapInfos)
        {
            // Key columns are those marked as keys in the column mapping, not the table's own key
            // metadata.
            if (!columnMapInfo.isKey())
            {
                continue;
            }

            String srcColumnName = columnMapInfo.getSrcColumn();
            String dstColumnName = columnMapInfo.getDstColumn();
            ColumnInfo columnInfo = tableInfo.getColumnInfos().get(srcColumnName);

            // 主键字段设置id与名称映射
            ColumnId2Name colAndName = new ColumnId2Name();
            colAndName.setColumId(columnInfo.getId());
            colAndName.setColumName(dstColumnName);
            colPos2Id[keyColNum] = colAndName;
            keyColNum++;
        }

        dstTableName = modelMapInfo.getDstTableName();

        KafkaRepModel repModel = new KafkaRepModel();
        // 设置id映射关系
        repModel.setColId2NameInfo(colPos2Id);
        repModel.setUserName(dstUserName);
        repModel.setTableName(dstTableName);
        // 设置主键列个数
        repModel.setColumnNum(keyColNum);

        return repModel;
    }

    /**
     * 根据列映射构造update的列信息
     *
     * @param tableInfo tableInfo
     * @param modelMapInfo modelMapInfo
     * @return KafkaRepModel
     */
    private KafkaRepModel createColumnsInfoByMapping4Update
        (TableInfo tableInfo, ModelMappingInfo modelMapInfo)
    {
        List<ColumnMapInfo> columnMapInfos = modelMapInfo.getColumnMapInfoList();
        int columnMapNum = columnMapInfos.size();
        // 列位置与ID的对应关系,update列与主键列
        ColumnId2Name[] colPos2Id = new ColumnId2Name[columnMapNum * 2];

        // update列
        int validColumnNum = 0;
        for (int j = 0; j < columnMapNum; j++)
        {
            String srcColumnName = columnMapInfos.get(j).getSrcColumn();
            // Columns ignored for update or insert are kept out of the update segment.
            if (modelMapInfo.ignored4Update(srcColumnName)
                || modelMapInfo.ignored4Insert(srcColumnName))
            {
                continue;
            }

            String dstColumnName = columnMapInfos.get(j).getDstColumn();
            ColumnInfo columnInfo = tableInfo.getColumnInfos().get(srcColumnName);

            // 未过滤字段设置id与名称映射
            ColumnId2Name colAndName = new ColumnId2Name();
            colAndName.setColumId(columnInfo.getId());
            colAndName.setColumName(dstColumnName);
            colPos2Id[validColumnNum] = colAndName;
            validColumnNum++;
        }

        // 主键列
        int keyColNum = 0;
        // The key loop walks the full mapping list again and places keys right after the update
        // columns, at validColumnNum + keyColNum.
        for (int j = 0; j < columnMapNum; j++)
        {
            if (!columnMapInfos.get(j).isKey())
            {
                continue;
            }

            String srcColumnName = columnMapInfos.get(j).getSrcColumn();
            String dstColumnName = columnMapInfos.get(j).getDstColumn();
            ColumnInfo columnInfo = tableInfo.getColumnInfos().get(srcColumnName);

            // 主键字段设置id与名称映射
            ColumnId2Name colAndName = new ColumnId2Name();
            colAndName.setColumId(columnInfo.getId());
            colAndName.setColumName(dstColumnName);
            colPos2Id[validColumnNum + keyColNum] = colAndName;
            keyColNum++;
        }

        KafkaRepModel repModel = new KafkaRepModel();
        // 设置id映射关系
        repModel.setColId2NameInfo(colPos2Id);
        repModel.setUserName(modelMapInfo.getDstUserName());
        repModel.setTableName(modelMapInfo.getDstTableName());
        // 设置update列个数
        repModel.setColumnNum(validColumnNum);
        // 设置主键列个数
        repModel.setKeyNum(keyColNum);

        return repModel;
    }

    @Override
    public void init()
        throws Exception
    {
        // Needs the context stored by configure.
        prodInstance = CreateProducer.getInstance(context);
        this.dnId = context.getConfigInfo().getSrcDatasourceInfo().getInt("ds.dnid");
        LOGGER.info("kafka replayer inited.");
    }

    @Override
    public void exit()
        throws Exception
    {
        // Close waits up to 5 seconds for buffered records before the producer is shut down.
        prodInstance.close(5, TimeUnit.SECONDS);
        LOGGER.info("kafka replayer exited.");
    }

    @Override
    public void configure(LogicRepContext context)
        throws Exception
    {
        // Stored for use by init, replay and the metadata and topic lookups.
        this.context = context;
    }

    /**
     * Does nothing when the user or table was never cached. The table entry itself stays in mCache
     * and is emptied through its own clearKafkaRepModel, so later rows take the rebuild path in
     * createRepModelInfo4Kafka.
     */
    private void clearKafkaRepModel(long userID, long tableID)
    {
        HashMap<Long, KafkaRepModel4Table> mCache = modelCache.get(userID);

        if (mCache != null)
        {
            KafkaRepModel4Table repModel4Table = mCache.get(tableID);

            if (repModel4Table != null)
            {
                repModel4Table.clearKafkaRepModel();
            }
        }
    }

    private long scn2us(long scn)
    {
        // The top 32 bits of the SCN count seconds, bits 12..31 give microseconds, and the low 12
        // bits are dropped. For example, (3 << 32) | (250000 << 12) gives 3,000,000 + 250,000 =
        // 3,250,000 µs plus the database init time, which must therefore also be in microseconds.
        return ((scn >> 32) * 1000 * 1000) + ((scn & 0xFFFFF000L) >> 12)
            + context.getConfigInfo().getDbInitTime();
    }

    private String scn2TimeStr(long scn)
    {
        // Adds the microsecond count to the Unix epoch and formats it in the JVM's default zone.
        // In UTC, a total of 1,000,000 µs prints as 1970-01-01 00:00:01.000000.
        return TIME_FORMAT.format(LocalDateTime.ofInstant(Instant.EPOCH.plus(scn2us(scn), ChronoUnit.MICROS),
            ZoneId.systemDefault()));
    }
}
