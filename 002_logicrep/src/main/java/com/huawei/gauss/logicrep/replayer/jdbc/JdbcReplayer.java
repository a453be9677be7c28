/*
 * Replays captured transactions against the destination database over JDBC. replay either walks
 * each transaction in log order (replayTrxList), or in merge mode groups every DML entry of the
 * batch by table oid and folds inserts, updates and deletes on the same key before executing
 * (mergeReplayTrxList). Both paths take one pooled connection, run the whole list in one
 * manual-commit transaction, and roll back and rethrow on failure. DDL transactions may run their
 * SQL text on a GAUSS target and refresh cached table metadata instead of being replayed as DML.
 * Statements come from per-table, per-entry-type SQL templates built once and cached on the table
 * info, and in multi-statement mode rows queue on the shared pstmtCache, counted by
 * entrySizeEachExec, until a flush.
 */
package com.huawei.gauss.logicrep.replayer.jdbc;

import com.huawei.gauss.jdbc.inner.GaussConnectionImpl;
import com.huawei.gauss.jdbc.inner.GaussPrepareStmtImpl;
import com.huawei.gauss.logicrep.connectionpool.ConnectionConst;
import com.huawei.gauss.logicrep.connectionpool.DSTConnectionPools;
import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnPos2IdInfo;
import com.huawei.gauss.logicrep.logiclog.LogEntryDMLImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryDeleteImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryInsertImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryUpdateImpl;
import com.huawei.gauss.logicrep.logiclog.TransactionImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryNewDDLImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.NewDdlOperationType;
import com.huawei.gauss.logicrep.metadatacache.DataSourceInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.metadatacache.MetadataCache;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.ModelMappingManager;
import com.huawei.gauss.logicrep.metadatacache.RepModelInfo;
import com.huawei.gauss.logicrep.metadatacache.SrcDatasourceReader;
import com.huawei.gauss.logicrep.metadatacache.TableInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.TableMapInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.UserInfo;
import com.huawei.gauss.logicrep.om.AlarmSender;
import com.huawei.gauss.logicrep.om.CloseResourceUtil;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.LogicRepStat;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.om.StringUtil;
import com.huawei.gauss.logicrep.om.TraceInfoUtil;
import com.huawei.gauss.logicrep.redolog.ddl.RedoDDLEntryType;
import com.huawei.gauss.logicrep.sdk.Column;
import com.huawei.gauss.logicrep.sdk.ColumnInfo;
import com.huawei.gauss.logicrep.sdk.ColumnMapInfo;
import com.huawei.gauss.logicrep.sdk.DataType;
import com.huawei.gauss.logicrep.sdk.LogEntry;
import com.huawei.gauss.logicrep.sdk.LogicRepContext;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;
import com.huawei.gauss.logicrep.sdk.Replayer;
import com.huawei.gauss.logicrep.sdk.Transaction;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-instance replay state (target type, alarm flag, merge working list, shared multi
 * statement and its pending counter), which replay mutates without locking; init must run before
 * replay because it sets dsType and metadataCache.
 */
public class JdbcReplayer implements Replayer {

	private static final Logger LOGGER = LoggerFactory.getLogger(JdbcReplayer.class);
	/**
	 * SQL execution failures and unique-constraint warnings go to the logger named audit rather
	 * than the class logger.
	 */
	private static final Logger LOGGERSQL = LoggerFactory.getLogger("audit");

	/**
	 * Milliseconds isConnAvailable sleeps when the pool hands back no connection, i.e. 5 seconds
	 * before the caller may retry.
	 */
	private static final int SLEEP_INTERVAL = 5*1000;
	/**
	 * Initial StringBuilder capacity, used only by the two delete template builders.
	 */
	private static final int DEFAULT_SQL_BUFFER_SIZE = 512;
    /**
     * A batch list longer than this is still executed in full; doExecuteBatch only logs a size
     * warning for it.
     */
    private static final int CHECK_BATCH_TOTAL_NUMBER = 10000;
    /**
     * Divided by the table's column count to cap rows per batch, e.g. 34000 / 17 columns = 2000
     * rows, and the configured replay batch number then caps it further.
     */
    private static final int EBATCH_CRITICAL_POINT = 34000;

    /**
     * Source-side metadata cache fetched in init; each DML entry looks up its table layout here by
     * oid and the entry's table SCNs.
     */
    MetadataCache metadataCache;
    private String dstDSName;
    private String srcDSName;
    /**
     * Set when the destination-database alarm was raised for a missing connection, so the clear
     * alarm is sent once, on the next call that gets a connection.
     */
    private boolean hasSendAlarm=false;

    /**
     * Working list for mergeReplay: holds the folded entries of one table and is cleared after
     * they run, so it is empty again before the next table.
     */
    private ArrayList<LogEntryImpl> trxMergeList = new ArrayList<LogEntryImpl>();
    public enum DsType{
	 	GAUSS,
	 	ORACLE
	};
	/**
	 * Set in init from ds.type; selects the SQL dialect (insert ignore versus insert, case versus
	 * decode), LOB binding and whether multi-statement mode can be used.
	 */
	private DsType dsType = DsType.GAUSS;

    //is use multi statement execution
    private boolean isUseMultiSql = false;
    /**
     * Shared multi-statement handle created per replay from the unwrapped Gauss connection; closed
     * in the replay's finally block and set back to null by initReplay on the next call.
     */
    private PreparedStatement pstmtCache = null;
    /**
     * Rows bound onto pstmtCache since its last executeBatch; compared against the batch
     * thresholds and reset after each execution.
     */
    private int entrySizeEachExec = 0;

    /**
     * Recomputed on every replay call, so a change to ConfigManager.isUseMultiSql takes effect per
     * call; multi-statement mode is only ever enabled for a GAUSS target.
     */
    private void initReplay(){
        if (dsType == DsType.GAUSS && ConfigManager.isUseMultiSql()){
            isUseMultiSql = true;
        }else{
            isUseMultiSql = false;
        }

        pstmtCache = null;
    }

    /**
     * Chooses between folding the whole list by table (merge mode) and replaying it entry by entry
     * in log order. Both paths return false only when no destination connection was available, so
     * the caller can retry the same list; failures arrive as exceptions.
     */
    @Override
	public boolean replay(List<Transaction> trxList) throws Exception {
        initReplay();

        if (ConfigManager.getReplayMergeMode()){
            return mergeReplayTrxList(trxList);
        }else{
		    return replayTrxList(trxList);
        }
    }

	/**
	 * Only records the source and destination data source names; init reads the same names and
	 * also resolves dsType and metadataCache.
	 */
	@Override
	public void configure(LogicRepContext context) throws Exception {
		srcDSName = RepOptions.getSrcDSName();
		dstDSName = RepOptions.getDstDSName();
	}

	/**
	 * Returns false only for a non-DDL transaction; every DDL transaction returns true, so callers
	 * skip it as DML. New-style DDL entries are fully handled by replayDdlSql; for the older type
	 * an alter-table action finds the cached table whose user id and table id match the entry, by
	 * a linear scan over the cache, and reloads it.
	 */
	private boolean refreshMetadataWhenDdl(Transaction trx) throws Exception {
		if(!trx.isDdl())
		{
			return false;
		}
		else
		{
			// The DDL entry is read at index 1, the same first position the DML loops start from.
			LogEntryImpl logEntry = (LogEntryImpl)trx.getLogEntry(1);

			if(replayDdlSql(logEntry))
			{
				return true;
			}

			// Reached only for the older DDL entry type, which carries no SQL text here, so only
			// the metadata cache is updated.
			LogEntryDDLImpl ddlImpl = (LogEntryDDLImpl)logEntry;
			if(ddlImpl.getAction()==RedoDDLEntryType.RD_ALTER_TABLE.getIntValue())
			{
				// Dropping the temporary cache entry and refreshing it makes later DML entries
				// bind against the altered column layout.
				Map<Long, TableInfoImpl> tables = LogCatcher.getMetadataCache().getMetaCache();
				for (Map.Entry<Long, TableInfoImpl> entry : tables.entrySet())
				{
					TableInfoImpl tableInfoImpl = entry.getValue();
					if(tableInfoImpl.getUserId() == ddlImpl.getUserID() && tableInfoImpl.getTableId() == ddlImpl.getTableID()){
						LogCatcher.getMetadataCache().removeTempTableCache(tableInfoImpl.getOId());
						LogCatcher.getMetadataCache().refreshCache(tableInfoImpl.getOId(),tableInfoImpl);

						break;
					}

				}
			}

			return true;
		}

	}

	/**
	 * Returns false only when the entry is not the new DDL type; for that type it always returns
	 * true, whether the SQL ran, was skipped by configuration, or the target is not GAUSS.
	 */
	private boolean replayDdlSql(LogEntryImpl logEntry) throws Exception {
		// 8: log entry carrying the ddl sql text
		if(logEntry.getLogEntryType() != LogEntry.LOGENTRY_TYPE_DDL_NEW){
			return false;
		}else {
			LogEntryNewDDLImpl ddlImpl = (LogEntryNewDDLImpl)logEntry;
			/* only a GAUSS DST-DB with DDL replay turned on replays the ddl sql */
			if(dsType == DsType.GAUSS && ConfigManager.isReplayDdl() &&
					!ConfigManager.getSkipDdlTypes().contains((int)ddlImpl.getOperationType())){
				Connection dstconn = null;
				PreparedStatement alter2OprUsrStmt = null;
				PreparedStatement ddlStmt = null;
				PreparedStatement alter2OriUsrStmt = null;
				UserInfo usrInfo;
				DataSourceInfoImpl dsInfo = null;
				try{
					// With no user found for the operating user id, the method returns at once, so
					// the DDL is neither executed nor used to refresh the cache.
					usrInfo = SrcDatasourceReader.getUserinfoById(ddlImpl.getOperUid());
					if(usrInfo==null){
						return true;
					}

					dsInfo =DatasourceInfoCache.getInstance().getDstDatasourceInfo();

					dstconn = DSTConnectionPools.getInstance().getConnection(dstDSName);

					// The DDL runs under the operating user's schema so its unqualified names
					// resolve there, then the session switches back to the configured destination
					// username; both schema names are concatenated into the statement text.
					alter2OprUsrStmt = dstconn.prepareStatement("alter session set current_schema="+usrInfo.getUserName());
					alter2OprUsrStmt.execute();
					LOGGER.debug("replayer ddl sql={}.", ddlImpl.getDdlSql());
					ddlStmt = dstconn.prepareStatement(ddlImpl.getDdlSql());
					ddlStmt.execute();
					alter2OriUsrStmt = dstconn.prepareStatement("alter session set current_schema="+dsInfo.getString("ds.username"));
					alter2OriUsrStmt.execute();
				} catch (SQLException e) {
					// SQL error codes listed in configuration are tolerated: the schema is
					// restored and processing goes on to the cache refresh; any other error stops
					// replay with ERR_DDL_EXCEPTION.
					if (ConfigManager.getErrorCodes().contains(e.getErrorCode())) {
						restoreSchema(dstconn, dsInfo);
					} else {
						LOGGER.error("{} execute ddl failed, the sql is:{}.", LogicRepErrorCode.ERR_DDL_EXCEPTION, ddlImpl.getDdlSql(), e);
						throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DDL_EXCEPTION + "execute ddl failed, please view run log.");
					}
				} finally {
					// Every statement and the pooled connection are closed whether or not the DDL
					// succeeded; closing a null handle is left to CloseResourceUtil.
					CloseResourceUtil.closeStmt(alter2OprUsrStmt);
					CloseResourceUtil.closeStmt(ddlStmt);
					CloseResourceUtil.closeStmt(alter2OriUsrStmt);
					CloseResourceUtil.closeConnection(dstconn);
				}
			}
			// Runs independently of whether the SQL was executed, so an alter-table on a table
			// object always updates the metadata cache by oid.
			if(ddlImpl.getOperationType()==NewDdlOperationType.TABLE&&ddlImpl.getAction()==RedoDDLEntryType.RD_ALTER_TABLE.getIntValue()) {
				Map<Long, TableInfoImpl> tables = LogCatcher.getMetadataCache().getMetaCache();

				// A cache miss loads the table through getTableInfoByOid with both SCNs 0; a hit
				// is dropped from the temporary cache and refreshed in place.
				TableInfoImpl tableInfoImpl = tables.get(ddlImpl.getOid());
				if (tableInfoImpl == null) {
					//table not cached yet, load it by oid
					LogCatcher.getMetadataCache().getTableInfoByOid(ddlImpl.getOid(), 0, 0);
				} else {
					LogCatcher.getMetadataCache().removeTempTableCache(tableInfoImpl.getOId());
					LogCatcher.getMetadataCache().refreshCache(tableInfoImpl.getOId(), tableInfoImpl);
				}
			}
			return true;
		}
	}

	/**
	 * Switches the session schema back to the configured destination username after a tolerated
	 * DDL error; a null connection does nothing, and any failure is rethrown as
	 * ERR_SQL_EXECUTION_EXCEPTION.
	 */
	private void restoreSchema(Connection conn, DataSourceInfoImpl dsInfo) throws LogicrepExceptionImpl {
		PreparedStatement restoreSchemaStmt = null;
		try {
			if (conn != null) {
				restoreSchemaStmt = conn.prepareStatement("alter session set current_schema=" +
						dsInfo.getString("ds.username"));

				restoreSchemaStmt.execute();
			}
		} catch (Exception e) {
			throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "alter session set " +
					"current_schema failed.");
		} finally {
			CloseResourceUtil.closeStmt(restoreSchemaStmt);
		}
	}

	//将所有事务中同一个TABLE的修改日志归到一个列表，按OID存入HASHMAP
	private void classifyEntryByTableAndUser(List<Transaction> trxList, HashMap<Long, List<LogEntryDMLImpl>> entryCache) throws Exception
	{
		// DDL transactions are consumed here, before any DML of the batch executes, so in merge
		// mode a metadata refresh applies to every grouped entry regardless of where the DDL sat
		// in the list.
		for(Transaction trx : trxList)
		{
			//1、 如果是ddl，更新元数据
			if(refreshMetadataWhenDdl(trx))
			{
				continue;
			}

			//2、将同一个表的操作分到一个HASHMAP ,key为OID
			int size = trx.logEntrySize();
			// Only indexes 1 to size-2 are read; the first and last entries of a transaction are
			// never replayed as DML, matching replayTrxList.
			for (int i = 1; i < size-1 ; i++) {//跳过首尾两条日志
				LogEntryImpl entry = (LogEntryImpl)trx.getLogEntry(i);

				//非DML日志忽略
				if (!entry.isDML()) {
					continue;
				}

				LogEntryDMLImpl dmlEntry = (LogEntryDMLImpl) entry;
				hashEntry(dmlEntry, entryCache);

			}
		}
	}

	/**
	 * Groups the batch's DML by table and returns true at once when there is none, without taking
	 * a connection; otherwise replays each table's folded list inside one transaction and commits
	 * once at the end.
	 */
	private boolean mergeReplayTrxList(List<Transaction> trxList) throws Exception{
		HashMap<Long, List<LogEntryDMLImpl>> entryCache = null;
		Connection conn = null;

		try{
			//1、合并所有事务的DML
			entryCache = mergeEntry4Table(trxList);
			if(entryCache.size() == 0){
				return true;
			}

			//2、把合并好的数据按TABLE重放
			conn = DSTConnectionPools.getInstance().getConnection(dstDSName);

			// isConnAvailable returns true when a connection exists. On a null connection it has
			// already waited 5 seconds, and the batch is reported as not replayed so it can be
			// retried.
			if(!isConnAvailable(conn)){
				return false;
			}

			// Auto-commit is turned off so every table's statements commit or roll back together.
			begin(conn);

			// In multi-statement mode one Gauss statement is created on the unwrapped connection
			// and shared by all tables; mergeTrxList4MultiSql flushes its tail before the commit
			// below.
			if(isUseMultiSql){
				GaussConnectionImpl gaussConn = conn.unwrap(GaussConnectionImpl.class);
				this.pstmtCache = gaussConn.prepareStatement();
				mergeTrxList4MultiSql(gaussConn, entryCache);
			}else{
				processMergeReplay(conn, entryCache);
			}

			commit(conn);
			return true;
		}catch(Exception e){
			// processReplayException rolls back, raises the replayer alarm and always throws, so a
			// failure reaches the caller wrapped in LogicrepExceptionImpl.
			processReplayException(e, conn);
			return true;
		}catch(Throwable e){
			processReplayException(e, conn);
			return true;
		}finally{
			// Runs on success and failure; clearing the grouped lists releases the entries once
			// the call ends.
			CloseResourceUtil.closePrepareStmt(pstmtCache);
			CloseResourceUtil.closeConnection(conn);
			clearEntryCache(entryCache);
		}
	}
	/**
	 * replay the transactions list
	 * @param trxList list of transaction to replay
	 * @throws Exception
	 */
	public boolean replayTrxList(List<Transaction> trxList) throws Exception {
		Connection conn = null;
		TransactionImpl transaction = null;

		try {
			// Log-order replay: every transaction in the list shares one connection and one
			// commit, so a failure in any entry rolls back the whole list.
			conn = DSTConnectionPools.getInstance().getConnection(dstDSName);

			//没有连接时等待5秒后再重试
			if(!isConnAvailable(conn)){
				return false;
			}

			begin(conn);

			if(isUseMultiSql){
				GaussConnectionImpl gaussConn = conn.unwrap(GaussConnectionImpl.class);
				pstmtCache = gaussConn.prepareStatement();
			}

			for (Transaction trx : trxList) {
				// DDL transactions are handled in sequence between the DML transactions, so
				// entries after a DDL are bound against the refreshed metadata.
				if(refreshMetadataWhenDdl(trx))
				{
					continue;
				}
				transaction = (TransactionImpl) trx;
				ArrayList<LogEntryImpl> entries = transaction.getEntries();
				// endIdx is exclusive, so entries 1 to size-2 run and the first and last entry of
				// each transaction are skipped.
				executeEntries(conn, entries, 1, entries.size() - 1);
			}

			// Flushes rows still queued on pstmtCache in multi-statement mode before the commit;
			// it does nothing when the pending counter is zero.
			execRemainSql();

			commit(conn);
			return true;
		}
		catch (Exception e){
			processReplayException(e, conn);
			return true;
		}
		catch (Throwable e){
			processReplayException(e, conn);
			return true;
		}finally {
			CloseResourceUtil.closePrepareStmt(pstmtCache);
			CloseResourceUtil.closeConnection(conn);
		}
	}

	/**
	 * Rolls back first, then alarms and rethrows, so the destination keeps none of the failed
	 * list.
	 */
	private void processReplayException(Throwable throwable, Connection conn) throws LogicrepExceptionImpl {
		processException(conn);
		AlarmSender.sendAlarm(AlarmSender.REPLAYER_EVENT_ID, AlarmSender.REPLAYER_EVENT_DES);
		//将异常抛出到最外层
		LOGGER.error("{} jdbc Replay worker thread stopped due to exception.", LogicRepErrorCode.ERR_JDBC_REPLAYER_EXCEPTION, throwable);
		throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_JDBC_REPLAYER_EXCEPTION
				+ "failed to execute jdbc replay worker: " + throwable.getMessage(), throwable);
	}


	private void clearEntryCache(HashMap<Long, List<LogEntryDMLImpl>> entryCache) {
        if(entryCache != null){
            entryCache.clear();
        }
    }

    /**
     * Same per-table walk as processMergeReplay, but rows accumulate on the shared pstmtCache
     * across tables, so the final execRemainSql sends whatever remains below the batch threshold.
     */
    private void mergeTrxList4MultiSql(Connection conn, HashMap<Long, List<LogEntryDMLImpl>> entryCache) throws Exception{
        Iterator<Map.Entry<Long, List<LogEntryDMLImpl>>> iter1 = entryCache.entrySet().iterator();
        while(iter1.hasNext()){
            Map.Entry<Long, List<LogEntryDMLImpl>> e1 = iter1.next();
            List<LogEntryDMLImpl> entryList = e1.getValue();
            mergeReplay(conn, entryList);
        }
        execRemainSql();
	}

	/**
	 * Executes the queued rows only when entrySizeEachExec is positive; the counter resets only
	 * after success, and a SQLException is logged to the audit logger and rethrown wrapped.
	 */
	private void execRemainSql() throws LogicrepExceptionImpl{
		if(entrySizeEachExec > 0){
            try{
                ((GaussPrepareStmtImpl)pstmtCache).executeBatch();
                entrySizeEachExec = 0;
            }catch (SQLException exception) {
                LOGGERSQL.error("{} failed to execute sql, the reason is= {}", LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, exception.getMessage(), exception);
                throw new LogicrepExceptionImpl("failed to execute sql, the reason is=" + exception.getMessage(), exception);
            }
        }
	}

	/**
	 * Tables are replayed in HashMap iteration order, which is unspecified, so the order of tables
	 * in merge mode does not follow the log.
	 */
	private void processMergeReplay(Connection conn, HashMap<Long, List<LogEntryDMLImpl>> entryCache) throws Exception{
        Iterator<Map.Entry<Long, List<LogEntryDMLImpl>>> iter1 = entryCache.entrySet().iterator();
        while(iter1.hasNext()){
            Map.Entry<Long, List<LogEntryDMLImpl>> e1 = iter1.next();
            List<LogEntryDMLImpl> entryList = e1.getValue();
            mergeReplay(conn, entryList);
        }
    }

	/**
	 * A null connection logs, raises the destination-database alarm, sleeps SLEEP_INTERVAL and
	 * returns false; a real connection clears that alarm once if it had been raised.
	 */
	private boolean isConnAvailable(Connection conn)  throws InterruptedException{
		if(conn == null){
			LOGGER.error("failed to get connection to datasource: {}, retry in 5 seconds.", dstDSName);
			AlarmSender.sendAlarm(AlarmSender.DEST_DATABASE_EVENT_ID, AlarmSender.DEST_DATABASE_EVENT_DES);
			hasSendAlarm=true;
			Thread.sleep(SLEEP_INTERVAL);
			return false;
		}
		else {
			if(hasSendAlarm) {
				AlarmSender.sendClearAlarm(AlarmSender.DEST_DATABASE_EVENT_ID, AlarmSender.DEST_DATABASE_EVENT_DES);
				hasSendAlarm = false;
			}
			return true;
		}
	}

	/**
	 * The map is empty when the list holds only DDL transactions or no DML between each
	 * transaction's first and last entries.
	 */
	private HashMap<Long, List<LogEntryDMLImpl>> mergeEntry4Table(List<Transaction> trxList) throws Exception {
		HashMap<Long, List<LogEntryDMLImpl>> entryCache = new HashMap<Long, List<LogEntryDMLImpl>>();
		classifyEntryByTableAndUser(trxList, entryCache);
		return entryCache;
	}

	/**
	 * Folds one table's entries, in log order, into trxMergeList, then executes the survivors and
	 * clears the list. Example: INSERT k=1, UPDATE k=1 set b=5, DELETE k=1 leaves nothing to run:
	 * the update is merged into the insert, then the delete removes that insert and is not kept
	 * itself.
	 */
	private void mergeReplay(Connection conn, List<LogEntryDMLImpl> list) throws Exception {
		LOGGER.debug("begin to merge entry...");
		int size = list.size();
		for (int i = 0; i < size; i++) {
			LogEntryDMLImpl entry = list.get(i);
			switch (entry.getLogEntryType()) {
			case LogEntry.LOGENTRY_TYPE_INSERT:
				//可以做一次合并
				trxMergeList.add(entry);
				LogEntryInsertImpl logEntryInsert = (LogEntryInsertImpl) entry;
				TraceInfoUtil.printTraceInfo("trace tableInfo before merging insert entry",
						entry.getOid(), logEntryInsert.getColumns());
				break;
			case LogEntry.LOGENTRY_TYPE_DELETE:
				LogEntryDeleteImpl logEntryDelete = (LogEntryDeleteImpl)entry;
				TraceInfoUtil.printTraceInfo("trace tableInfo before merging delete entry",
						entry.getOid(), logEntryDelete.getKeys());
				tryMergeDelEntry(logEntryDelete);
				break;
			case LogEntry.LOGENTRY_TYPE_UPDATE:
				LogEntryUpdateImpl logEntryUpdate = (LogEntryUpdateImpl)entry;
				TraceInfoUtil.printTraceInfo("trace tableInfo before merging update entry",
						entry.getOid(), logEntryUpdate.getKeys());
				tryMergeUpdEntry(logEntryUpdate);
				break;
			// Entry types other than insert, delete and update are dropped from merge replay.
			default:
				break;
			}
		}

		LOGGER.debug("end to merge entry...");

		// All entries here share one oid, so executeEntries batches consecutive entries of the
		// same type.
		if(trxMergeList.size()>0){
			executeEntries(conn, trxMergeList, 0, trxMergeList.size());
			trxMergeList.clear();
		}
	}

	/**
	 * Removes every insert and update in trxMergeList whose key matches the delete. If an insert
	 * matched, the delete is not appended; otherwise it is appended after the remaining entries,
	 * standing in for the removed updates.
	 */
	private boolean tryMergeDelEntry(LogEntryDeleteImpl entry) {
		boolean canRmvSelf = false;
		int i = 0;
		while (i < trxMergeList.size()){
			LogEntryImpl logEntry = trxMergeList.get(i);
			switch (logEntry.getLogEntryType()) {
				case LogEntry.LOGENTRY_TYPE_INSERT:{
					if (mergeDel2InsEntry(entry, (LogEntryInsertImpl)logEntry)) {
						trxMergeList.remove(i);
						//DEL合并INS后,DEL本身就可以被丢弃了
						canRmvSelf = true;
						// remove(i) shifts the next entry into position i; stepping back keeps the
						// i++ below from skipping it.
						i--;
					}

				}
				break;
				case LogEntry.LOGENTRY_TYPE_UPDATE:{
					if (mergeDel2UpdEntry(entry, (LogEntryUpdateImpl)logEntry)) {
						trxMergeList.remove(i);
						i--;
					}
				}
				break;
				default:
					break;
			}
			i++;
		}

		if (!canRmvSelf) {
			trxMergeList.add(entry);
		}

		return false;
	}

	/**
	 * Both delete merges, into an insert or into an update, need only the key comparison to
	 * succeed.
	 */
	private boolean mergeDel2InsEntry(LogEntryDeleteImpl from, LogEntryInsertImpl to){
		if (!keyEqual(from, to)) {
			return false;
		}

		//主键相同即可合并
		return true;
	}

	private boolean mergeDel2UpdEntry(LogEntryDeleteImpl from, LogEntryUpdateImpl to) {
		if (!keyEqual(from, to)) {
			return false;
		}

		//主键相同即可合并
		return true;
	}

	/**
	 * 对UPDATE日志进行合并
	 *
	 * @param entry
	 * @return 是否可以合并
	 */
	private boolean tryMergeUpdEntry(LogEntryUpdateImpl entry) {
		// Scans in list order and folds the update into the first insert or update with an equal
		// key, stopping there; delete entries are passed over, and with no match the update is
		// appended.
		Iterator<LogEntryImpl> it = trxMergeList.iterator();
		while (it.hasNext()) {
			LogEntryImpl logEntry = it.next();
			switch (logEntry.getLogEntryType()) {
			case LogEntry.LOGENTRY_TYPE_INSERT:
				if (mergeUpd2InsEntry(entry, (LogEntryInsertImpl)logEntry)) {
					return true;
				}
				break;
			case LogEntry.LOGENTRY_TYPE_UPDATE:
				if (mergeUpd2UpdEntry(entry, (LogEntryUpdateImpl)logEntry)) {
					return true;
				}
				break;
			default:
				break;
			}
		}

		//没有可以合并的日志，加入合并列表
		trxMergeList.add(entry);
		return false;
	}

	/**
	 * 更新日志合并更新日志
	 *
	 * @param from 进行合并的日志
	 * @param to 被合并的日志
	 * @return 是否可以合并
	 */
	private boolean mergeUpd2UpdEntry(LogEntryUpdateImpl from, LogEntryUpdateImpl to) {
		if (!keyEqual(from, to)) {
			return false;
		}

		// Copies each updated column of the later update onto the earlier one, so the earlier
		// entry carries the latest values and the later entry is not kept.
		HashMap<Integer, Column> fromValue = from.getUpdColumns();
		Iterator<Map.Entry<Integer, Column>> fromValueIt = fromValue.entrySet().iterator();
		while ( fromValueIt.hasNext() ) {
			Map.Entry<Integer, Column> colIdColumnEntry = fromValueIt.next();
			Column fromColValue = colIdColumnEntry.getValue();
			to.addUpdateColumn((ColumnImpl) fromColValue, 0);
		}

		return true;
	}

	/**
	 * 更新日志合并插入日志
	 *
	 * @param from 进行合并的日志
	 * @param to 被合并的日志
	 * @return 是否可以合并
	 */
	private boolean mergeUpd2InsEntry(LogEntryUpdateImpl from, LogEntryInsertImpl to) {
		if (!keyEqual(from, to)) {
			return false;
		}

		// Puts the update's new values into the insert's column map, so the row is inserted with
		// its final values and no update statement runs for it.
		HashMap<Integer, Column> fromValue = from.getUpdColumns();
		Iterator<Map.Entry<Integer, Column>> fromValueIt = fromValue.entrySet().iterator();
		while ( fromValueIt.hasNext() ) {
			Map.Entry<Integer, Column> colIdColumnEntry = fromValueIt.next();
			Column fromColValue = colIdColumnEntry.getValue();
			to.addColumn((ColumnImpl)fromColValue, 0);
		}

		return true;
	}


	/**
	 * 删除日志与插入日志判断主键(KEY)是否相同
	 *
	 * @param from 进行合并的日志
	 * @param to 被合并的日志
	 * @return 是否可以合并
	 */
	private boolean keyEqual(LogEntryDeleteImpl from, LogEntryInsertImpl to) {
		// Matches by column id: each key column of the delete must equal the insert's column with
		// that id, as decided by Column.equals, including when the insert lacks that id.
		return keyEqual(to, from.getKeys());
	}

	private boolean keyEqual(LogEntryInsertImpl to, HashMap<Integer, Column> fromKeys) {
		Iterator<Map.Entry<Integer, Column>> fkIt = fromKeys.entrySet().iterator();
		while ( fkIt.hasNext() ) {
			Map.Entry<Integer, Column> colIdColumnEntry = fkIt.next();
			Column fromKeyValue = colIdColumnEntry.getValue();
			int colId = fromKeyValue.getColumnID();
			if (!fromKeyValue.equals(to.getColumn(colId))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 更新日志与插入日志判断主键(KEY)是否相同
	 *
	 * @param from 进行合并的日志
	 * @param to 被合并的日志
	 * @return 是否可以合并
	 */
	private boolean keyEqual(LogEntryUpdateImpl from, LogEntryInsertImpl to) {
		return keyEqual(to, from.getKeys());
	}

	/**
	 * 删除日志与更新日志判断主键(KEY)是否相同
	 *
	 * @param from 进行合并的日志
	 * @param to 被合并的日志
	 * @return 是否可以合并
	 */
	private boolean keyEqual(LogEntryDeleteImpl from, LogEntryUpdateImpl to) {
		// Only the delete's key set is walked, each key looked up by its map key in the update's
		// keys, so keys present only on the update are not compared.
		HashMap<Integer, Column> fromKeys = from.getKeys();
		HashMap<Integer, Column> toKeys = to.getKeys();
		Iterator<Map.Entry<Integer, Column>> fkIt = fromKeys.entrySet().iterator();
		while ( fkIt.hasNext() ) {
			Map.Entry<Integer, Column> colIdColumnEntry = fkIt.next();
			int fromColId = colIdColumnEntry.getKey();
			ColumnImpl fromColValue = (ColumnImpl)colIdColumnEntry.getValue();
			ColumnImpl toColValue = (ColumnImpl)toKeys.get(fromColId);
			if (!fromColValue.equals(toColValue)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 判断更新日志的主键(KEY)是否相同
	 *
	 * @param from 进行合并的日志
	 * @param to 被合并的日志
	 * @return 是否可以合并
	 */
	private boolean keyEqual(LogEntryUpdateImpl from, LogEntryUpdateImpl to) {
		// Same rule as the delete-update case: only the later update's keys are walked and looked
		// up in the earlier update's keys.
		HashMap<Integer, Column> fromKeys = from.getKeys();
		HashMap<Integer, Column> toKeys = to.getKeys();
		Iterator<Map.Entry<Integer, Column>> fkIt = fromKeys.entrySet().iterator();
		while ( fkIt.hasNext() ) {
			Map.Entry<Integer, Column> colIdColumnEntry = fkIt.next();
			int fromColId = colIdColumnEntry.getKey();
			ColumnImpl fromKeyValue = (ColumnImpl)colIdColumnEntry.getValue();
			ColumnImpl toKeyValue = (ColumnImpl)toKeys.get(fromColId);
			if (!fromKeyValue.equals(toKeyValue)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * group the dml log entries by table oid
	 * @param dmlEntry
	 * @param entryCache
	 */
	private void hashEntry(LogEntryDMLImpl dmlEntry, HashMap<Long, List<LogEntryDMLImpl>> entryCache) {
		// Each table's list keeps log order, which the merge step relies on to fold later changes
		// into earlier ones.
		long oid = dmlEntry.getOid();

		List<LogEntryDMLImpl> entries = entryCache.get(oid);
		if(entries ==null) {
			entries = new ArrayList<LogEntryDMLImpl>();
			entryCache.put(oid,entries);
		}
		entries.add(dmlEntry);
	}

	/**
	 * Rolls back a non-null connection and counts it; a failed rollback is counted as a
	 * transaction error and otherwise swallowed, so the original failure is still rethrown.
	 */
	private void processException(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
				LogicRepStat.incTrxRollback();
			} catch (SQLException e1) {
				LogicRepStat.incTrxError();
			}
		}
	}

	@Override
	public void init() throws Exception {
		srcDSName = RepOptions.getSrcDSName();
		dstDSName = RepOptions.getDstDSName();

		DataSourceInfoImpl dsInfo =DatasourceInfoCache.getInstance().getDstDatasourceInfo();
		if(dsInfo.getString("ds.type").equalsIgnoreCase(ConnectionConst.getGaussDstype())){
			this.dsType=DsType.GAUSS;

		}else if(dsInfo.getString("ds.type").equalsIgnoreCase(ConnectionConst.getOraDstype()))
		{
			this.dsType=DsType.ORACLE;
		}
		else{
			throw  new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DBTYPE_INVALID+"dstdb'ds.type not support, only support gauss and oracle");
		}
		LOGGER.info("jdbc replayer inited");

		AlarmSender.sendClearAlarm(AlarmSender.REPLAYER_EVENT_ID, AlarmSender.REPLAYER_EVENT_DES);
		AlarmSender.sendClearAlarm(AlarmSender.DEST_DATABASE_EVENT_ID, AlarmSender.DEST_DATABASE_EVENT_DES);
		metadataCache  = MetadataManager.getInstance().getMetadataCache(srcDSName);

	}

	@Override
	public void exit() {
		LOGGER.info("jdbc replayer stopped.");
	}

	/**
	 * Returns the last index of the run starting at start that shares its entry type and oid,
	 * stopping before endIdx or at a non-DML entry; a non-DML start returns start itself. Example
	 * with INS, INS, UPD on one oid from index 1 and endIdx 4: returns 2, so 1 to 2 form a batch
	 * and 3 runs alone.
	 */
	private int getBatchEnd(int start, int endIdx, ArrayList<LogEntryImpl> entries) {
		if (!entries.get(start).isDML()) {
			return start;
		}

		LogEntryDMLImpl entry = (LogEntryDMLImpl)entries.get(start);
		int type = entry.getLogEntryType();
		long oid = entry.getOid();
		int end = start + 1;
		while (end < endIdx) {
			if (!entries.get(end).isDML()) {
				break;
			}

			LogEntryDMLImpl nextEntry = (LogEntryDMLImpl)entries.get(end);
			if (nextEntry.getLogEntryType() != type
				|| nextEntry.getOid() != oid) {
				break;
			}

			++end;
		}

		return end - 1;
	}

	/**
	 * Walks [startIdx, endIdx) in runs found by getBatchEnd; each run is executed as one batch, or
	 * singly when it holds one entry.
	 */
	private void executeEntries(Connection conn, ArrayList<LogEntryImpl> entries, int startIdx, int endIdx) throws Exception {
		int start = startIdx;
		while (start < endIdx) {
			int end = getBatchEnd(start, endIdx, entries);
			executeBatch(conn, entries, start, end);
			start = end + 1;
		}
	}

	/**
	 * A one-entry run goes through execute, which skips non-DML entries; a longer run is always
	 * DML of one type and one table, so one template serves all of it.
	 */
	private void executeBatch(Connection conn, ArrayList<LogEntryImpl> entries, int start, int end) throws Exception {
		if ((start) == end) {
			execute(conn, entries.get(start));
			LOGGER.debug("single execute: entry type={}.", entries.get(start).getLogEntryType());
			return;
		}

		LogEntryDMLImpl logEntryDML = (LogEntryDMLImpl)entries.get(start);
		if(isUseMultiSql){
			// subList's end bound is exclusive, so end+1 includes the run's last entry.
			executeMultiSqlBatch(conn, metadataCache, logEntryDML, entries.subList(start, end+1));
		}else{
            executeBatch(conn, metadataCache, logEntryDML, entries.subList(start, end+1));
        }
	}

	/**
	 * Prepares one statement from the cached template and binds every entry of the run to it. A
	 * failure whose message contains ORA-00001 (unique constraint violated) is retried by
	 * executing the entries one at a time, where each duplicate is only logged; any other failure
	 * is logged and rethrown.
	 */
	private void executeBatch(Connection conn, MetadataCache metadataCache, LogEntryDMLImpl entry, List<LogEntryImpl> list) throws Exception {
		TableInfoImpl tableInfo = getTableInfo(metadataCache, entry);

		RepModelInfo sqlInfo = getSqlInfo(metadataCache, entry, tableInfo);

		PreparedStatement pstmt = conn.prepareStatement(sqlInfo.getSql());

		try {
			doExecuteBatch(conn, list, tableInfo, sqlInfo, pstmt);
			LOGGER.debug("batch executed, type ={}, size ={}.", entry.getLogEntryType(), list.size());
		}catch(Exception e){
			if (e.getMessage() != null && e.getMessage().contains("ORA-00001")) {
				LOGGERSQL.warn("Failed to execute sql batch, table name : {}, sql type : {}," +
						"The reason is : unique constraint violated. Try to execute one by one again."
						, tableInfo.getTableName(), entry.getLogEntryType());
				executeOne(conn, metadataCache, list);
				return;
			}

			LOGGERSQL.error("{} failed to execute sql, table name : {}, sql type : {}",
					LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION,
					tableInfo.getTableName(), entry.getLogEntryType(), e);
			throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to execute sql, table name : " + tableInfo.getTableName() + ", sql type : " + entry.getLogEntryType(), e);
		}catch(Throwable e){
			LOGGERSQL.error("{} failed to execute sql, table name : {}, sql type : {}",
					LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION,
					tableInfo.getTableName(), entry.getLogEntryType(), e);
			throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to execute sql, table name : " + tableInfo.getTableName() + ", sql type : " + entry.getLogEntryType(), e);
		}finally {
			CloseResourceUtil.closePrepareStmt(pstmt);
		}
	}

	/**
	 * Binds rows one by one and executes every batchSize rows, then once more for a remainder.
	 * Example: 20 columns gives 34000 / 20 = 1700, capped by a configured batch number of 1000;
	 * 2500 rows execute at 1000 and 2000, then the last 500 after the loop.
	 */
	private void doExecuteBatch(Connection conn, List<LogEntryImpl> list, TableInfoImpl tableInfo, RepModelInfo sqlInfo, PreparedStatement pstmt) throws Exception {
		int total = list.size();

		if(total > CHECK_BATCH_TOTAL_NUMBER){
			LOGGER.warn("transaction size is too big, size ={}, oid={}, tableName={}.", total, tableInfo.getOId(), tableInfo.getTableName());
		}

		//limit the batch size by the column count, so that the parameters of one batch stay within EBATCH_CRITICAL_POINT.
		int batchSize = EBATCH_CRITICAL_POINT/tableInfo.getColumnInfosForId().size();

		//update the batch size with the ConfigManager.getReplayBatchNum() if necessary.
		batchSize = batchSize>ConfigManager.getReplayBatchNum()?ConfigManager.getReplayBatchNum():batchSize;

		for (int i = 0; i < total; i++) {
			LogEntryDMLImpl logEntryDML = (LogEntryDMLImpl)list.get(i);
			bindParam(conn, pstmt, sqlInfo, tableInfo, logEntryDML);

			pstmt.addBatch();
			if ((i + 1) % batchSize == 0) {
				int[] executeBatch = pstmt.executeBatch();
				pstmt.clearBatch();
				LOGGER.debug("batch execute: the nums={}, the batchSize={}, the total={}.", executeBatch.length, batchSize, total);
			}
		}

		// Skipped when total is a multiple of batchSize, since the last execution inside the loop
		// already sent every row.
		if (total % batchSize != 0)
		{
			int[] executeBatch =pstmt.executeBatch();
			pstmt.clearBatch();
			LOGGER.debug("batch execute: the nums={}, the batchSize={}, the total={}.", executeBatch.length, batchSize, total);
		}
	}

	//把这些SQL作为一条执行
	private void executeMultiSqlBatch(Connection conn, MetadataCache metadataCache, LogEntryDMLImpl entry, List<LogEntryImpl> list)throws Exception {
        // Registers this run's SQL text on the shared statement before binding; execution may be
        // deferred, so rows of several runs or tables can go out in one executeBatch.
        TableInfoImpl tableInfo = getTableInfo(metadataCache, entry);

        RepModelInfo sqlInfo = getSqlInfo(metadataCache, entry, tableInfo);

        try {
            ((GaussPrepareStmtImpl)pstmtCache).addMulti(sqlInfo.getSql());

            int total = list.size();

            bindAndExecMultiSql(conn, sqlInfo, tableInfo, list, total);

            LOGGER.debug("batch executed, type ={}, size ={}.", entry.getLogEntryType(), total);
        }catch(Exception e){
            LOGGERSQL.error("failed to execute sql, table name : {}, sql type : {}",
                    tableInfo.getTableName(), entry.getLogEntryType(), e);
            throw new LogicrepExceptionImpl("failed to execute sql, table name : " + tableInfo.getTableName() + ", sql type : " + entry.getLogEntryType(), e);
        }catch(Throwable e){
            LOGGERSQL.error("failed to execute sql, table name : {}, sql type : {}",
                    tableInfo.getTableName(), entry.getLogEntryType(), e);
            throw new LogicrepExceptionImpl("failed to execute sql, table name : " + tableInfo.getTableName() + ", sql type : " + entry.getLogEntryType(), e);
        }

    }

    /**
     * Flushes whenever this list reaches a multiple of batchSize or the shared counter does, and
     * registers the SQL again after a flush when rows of this list remain. Example with batchSize
     * 100, 30 rows already pending and 150 here: flushes at the 70th row (counter 100) and at the
     * 100th row (i+1 = 100, counter 30), leaving 50 pending for a later flush.
     */
    private void bindAndExecMultiSql(Connection conn, RepModelInfo sqlInfo, TableInfoImpl tableInfo,
                              List<LogEntryImpl> list, int total) throws Exception{
        //limit the batch size by the column count.
        int batchSize = EBATCH_CRITICAL_POINT/tableInfo.getColumnInfosForId().size();

        //update the batch size with the ConfigManager.getReplayBatchNum() if necessary.
        batchSize = batchSize>ConfigManager.getReplayBatchNum()?ConfigManager.getReplayBatchNum():batchSize;

		for (int i = 0; i < total; i++) {
			LogEntryDMLImpl logEntryDML = (LogEntryDMLImpl)list.get(i);
			bindParam(conn, pstmtCache, sqlInfo, tableInfo, logEntryDML);

			((GaussPrepareStmtImpl)pstmtCache).addBatch();
            entrySizeEachExec++;

            if ((i + 1) % batchSize == 0 || entrySizeEachExec % batchSize==0) {
                execMultiSql(conn);
                if(i+1 < total){
                    ((GaussPrepareStmtImpl)pstmtCache).addMulti(sqlInfo.getSql());
                }
            }
        }

        if (entrySizeEachExec >= ConfigManager.getReplayBatchNum()){
            execMultiSql(conn);
        }
	}

    /**
     * The counter resets even when executeBatch throws, so a later flush check starts from zero.
     */
    private void execMultiSql(Connection conn) throws SQLException{
        try {
            ((GaussPrepareStmtImpl)pstmtCache).executeBatch();
        } finally{
            entrySizeEachExec = 0;
        }
    }

	/**
	 * Turns a null template, returned for an entry type without a builder, into an exception
	 * naming the oid and type.
	 */
	private RepModelInfo getSqlInfo(MetadataCache metadataCache, LogEntryDMLImpl entry, TableInfoImpl tableInfo) throws Exception {
		RepModelInfo sqlInfo = getSqlInfo(metadataCache, tableInfo, entry.getLogEntryType());
		if (sqlInfo == null) {
			throw new LogicrepExceptionImpl("failed to get sql for entry, oid=" + entry.getOid() + ", type=" + entry.getLogEntryType());
		}
		LOGGER.debug("table name : {}, sql type : {}", tableInfo.getTableName(), entry.getLogEntryType());
		return sqlInfo;
	}

	/**
	 * Passes the entry's table SCNs along with the oid, so the layout looked up is tied to the
	 * values recorded on the entry.
	 */
	private TableInfoImpl getTableInfo(MetadataCache metadataCache, LogEntryDMLImpl entry) throws Exception{
			return metadataCache.getTableInfoByOid(entry.getOid(), entry.getTableOrgSCN(), entry.getTableChgSCN());
	}

	/**
	 * Fallback after a batch hit a unique constraint: each entry runs alone through the DML
	 * execute overload, where a duplicate is only logged.
	 */
	private void executeOne(Connection conn, MetadataCache metadataCache, List<LogEntryImpl> list) throws Exception {
		for (LogEntryImpl logEntry : list) {
			execute(conn, (LogEntryDMLImpl) logEntry);
		}

	}

	/**
	 * Manual commit mode; commit is only called after every entry of the list succeeded, otherwise
	 * processException rolls back.
	 */
	private void begin(Connection conn) throws SQLException {
		conn.setAutoCommit(false);
	}

	private void commit(Connection conn) throws SQLException {
		conn.commit();
	}

	/**
	 * execute sql with prepared statement
	 * @param conn database connection
	 * @param entry entry to replay
	 * @throws Exception
	 */
	private void execute(Connection conn, LogEntryImpl entry) throws Exception {
		// Non-DML entries reaching here from a one-entry run are ignored.
		switch (entry.getLogEntryType()) {
			case LogEntry.LOGENTRY_TYPE_INSERT:
			case LogEntry.LOGENTRY_TYPE_DELETE:
			case LogEntry.LOGENTRY_TYPE_UPDATE:
				executeSingle(conn, (LogEntryDMLImpl)entry);
				break;
			default:
				break;
		}
	}

	private void executeSingle(Connection conn, LogEntryDMLImpl entry) throws Exception {
		if(isUseMultiSql){
			executeForMultiSql(conn, entry);
		}else{
			execute(conn, entry);
		}
	}

	/**
	 * Executes one entry with its own prepared statement; a unique-constraint failure is logged as
	 * a warning and the entry skipped, any other failure stops replay, and the statement is closed
	 * either way.
	 */
	private void execute(Connection conn, LogEntryDMLImpl entry) throws Exception {
		TableInfoImpl tableInfo = metadataCache.getTableInfoByOid(entry.getOid(),entry.getTableOrgSCN(),entry.getTableChgSCN());

		RepModelInfo sqlInfo = getSqlInfo(metadataCache, entry, tableInfo);
		PreparedStatement pstmt = conn.prepareStatement(sqlInfo.getSql());

		try {
			bindParam(conn, pstmt, sqlInfo, tableInfo, entry);
			pstmt.execute();
		}catch(Exception e){
		    //当单条记录执行异常时，如果异常原因是主键或唯一索引约束冲突，则只记录告警不抛出异常
			if (e.getMessage() != null && e.getMessage().contains("ORA-00001")) {
				LOGGERSQL.warn("execute sql failed, table name : {}, sql type : {}, the reason is : unique constraint violated."
						, tableInfo.getTableName(), entry.getLogEntryType());
				return;
			}
			LOGGERSQL.error("{} failed to execute sql, table name : {}, sql type : {}",
					LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, tableInfo.getTableName(), entry.getLogEntryType(), e);
			throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to execute sql, table name : " + tableInfo.getTableName() + ", sql type : " + entry.getLogEntryType(), e);
		}
		finally {
			CloseResourceUtil.closePrepareStmt(pstmt);
		}
	}

    /**
     * Each single entry registers its own SQL text and one row on pstmtCache; the queue executes
     * once the counter reaches the configured batch number and otherwise waits for a later flush.
     */
    private void executeForMultiSql(Connection conn, LogEntryDMLImpl entry) throws Exception {
		TableInfoImpl tableInfo = metadataCache.getTableInfoByOid(entry.getOid(),entry.getTableOrgSCN(),entry.getTableChgSCN());

		RepModelInfo sqlInfo = getSqlInfo(metadataCache,entry,tableInfo);
		try {
			((GaussPrepareStmtImpl)pstmtCache).addMulti(sqlInfo.getSql());
			bindParam(conn, pstmtCache, sqlInfo, tableInfo, entry);

			((GaussPrepareStmtImpl)pstmtCache).addBatch();
            entrySizeEachExec++;

			if (entrySizeEachExec >= ConfigManager.getReplayBatchNum()){
				try {
					((GaussPrepareStmtImpl)pstmtCache).executeBatch();
				} finally{
					entrySizeEachExec = 0;
				}
			}
		}catch(Exception e){
            LOGGERSQL.error("{} failed to execute sql, table name : {}, sql type : {}",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, tableInfo.getTableName(), entry.getLogEntryType(), e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to execute sql, table name : " + tableInfo.getTableName() + ", sql type : " + entry.getLogEntryType(), e);
        }
	}

	/**
	 * The template is read without the lock first, then rechecked under tableInfo.lock() before
	 * being built and stored, so a template another caller stored meanwhile is reused; unlock runs
	 * in finally.
	 */
	private RepModelInfo getSqlInfo(MetadataCache metadataCache, TableInfoImpl tableInfo, byte logEntryType) throws Exception {
		RepModelInfo sqlInfo = tableInfo.getSqlInfo(logEntryType);
		if (sqlInfo != null) {
			return sqlInfo;
		}

		try {
			tableInfo.lock();
			sqlInfo = tableInfo.getSqlInfo(logEntryType);
			if (sqlInfo != null) {
				return sqlInfo;
			}
			sqlInfo = createSqlInfo(tableInfo, logEntryType);
			tableInfo.setSqlInfo(sqlInfo, logEntryType);
			return sqlInfo;
		} finally {
			tableInfo.unlock();
		}
	}

	/**
	 * A table mapping with column mappings uses the mapping's column names and order; otherwise
	 * the default builders use the table's own columns, still taking a table mapping's destination
	 * names and ignore lists when one exists.
	 */
	private RepModelInfo createSqlInfo(TableInfoImpl tableInfo, byte logEntryType) {
		//check table mapping and get mapping info.
		TableMapInfoImpl tableMapInfo = ModelMappingManager.getInstance().getTableMapInfo(tableInfo.getTableName(), tableInfo.getUserName());

		if (tableMapInfo != null && tableMapInfo.hasColumnMapping()) {
			return createSqlInfoByMapping(tableInfo, tableMapInfo, logEntryType);
		} else {
			return createSqlInfoByDefault(tableInfo, tableMapInfo, logEntryType);
		}
	}

	private RepModelInfo createSqlInfoByMapping(TableInfoImpl tableInfo,TableMapInfoImpl tableMapInfo, byte logEntryType) {
		switch (logEntryType){
		case LogEntry.LOGENTRY_TYPE_INSERT:
			return createSqlInfoByMapping4Insert(tableInfo,tableMapInfo);
		case LogEntry.LOGENTRY_TYPE_DELETE:
			return createSqlInfoByMapping4Delete(tableInfo,tableMapInfo);
		case LogEntry.LOGENTRY_TYPE_UPDATE:
			return createSqlInfoByMapping4Update(tableInfo,tableMapInfo);
		default:
			return null;
		}
	}

	//mapping by column
    private RepModelInfo createSqlInfoByMapping4Insert(TableInfoImpl tableInfo,TableMapInfoImpl tableMapInfo) {

		//get the mapping columns.
		String colNameMapIns;
		String srcColNameMapIns;

		// Walks the column mappings in order, skipping ignored source columns; placeholder i binds
		// the source column id in colPos2Id[i]. Example: mappings a to x, b to y, c to z with b
		// ignored on a GAUSS target give insert ignore into "U"."T" ("x","z") values (?,?) with
		// columnNum 2.
		List<ColumnMapInfo> columnMapInfos = tableMapInfo.getColumnMapInfoList();
		List<ColumnMapInfo> ignoreInsertColumns = tableMapInfo.getIgnoreInsertColumns();

		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder valueSqlBuilder = new StringBuilder();
		if(dsType == DsType.GAUSS){
			sqlBuilder.append("insert ignore into ");
		}
		else
		{
			sqlBuilder.append("insert into ");
		}

		//get the destination table full name.
		sqlBuilder.append('"').append(tableMapInfo.getDstUserName()).append('"');
		sqlBuilder.append('.');
		sqlBuilder.append('"').append(tableMapInfo.getDstTableName()).append('"');

		sqlBuilder.append(" (");

		ColumnInfo columnInfo;
		ColumnPos2IdInfo[] colPos2Id = new ColumnPos2IdInfo[columnMapInfos.size()];
		int i = 0,j=0;

		for (j = 0; j < columnMapInfos.size(); j++) {
			srcColNameMapIns = columnMapInfos.get(j).getSrcColumn();

			//continue when column does not need to be replayed.
			if(isIgnoreColumn(srcColNameMapIns, ignoreInsertColumns)){
				continue;
			}

			//set column name and build sql string.
			colNameMapIns = columnMapInfos.get(j).getDstColumn();

			columnInfo = tableInfo.getColumnInfos().get(srcColNameMapIns);

			ColumnPos2IdInfo colPos2IdInfoMapIns = new ColumnPos2IdInfo();
			colPos2IdInfoMapIns.setColumnId(columnInfo.getId());
			colPos2IdInfoMapIns.setDataType(columnInfo.getDataType());
			colPos2Id[i] = colPos2IdInfoMapIns;

			sqlBuilder.append('"').append(colNameMapIns).append('"');
			sqlBuilder.append(',');
			i++;
			valueSqlBuilder.append(buildInsertValueSql(columnInfo));
		}
		// Trims the trailing comma after the last column name and after the last value
		// placeholder.
		int sqlLength = sqlBuilder.length();
		sqlBuilder.delete(sqlLength - 1, sqlLength);

		int valueSqlLength = valueSqlBuilder.length();
		valueSqlBuilder.delete(valueSqlLength - 1, valueSqlLength);

		sqlBuilder.append(") values (").append(valueSqlBuilder).append(')');

		RepModelInfo sqlInfoMapIns = new RepModelInfo();
		sqlInfoMapIns.setSql(sqlBuilder.toString());
		sqlInfoMapIns.setColPos2Id(colPos2Id);
		sqlInfoMapIns.setColumnNum(i);

		return sqlInfoMapIns;
	}

    /**
     * Case-insensitive match of a source column name against an ignore list; callers only pass a
     * list taken from an existing mapping.
     */
    private boolean isIgnoreColumn(String srcColName, List<ColumnMapInfo> ignoreColumns){
		boolean isIgnore = false;

		for(ColumnMapInfo columnMapInfo : ignoreColumns){
			if(srcColName.equalsIgnoreCase(columnMapInfo.getSrcColumn())){
				isIgnore = true;
				break;
			}
		}

		return isIgnore;
	}

    /**
     * Builds a delete whose where clause lists mapped key columns only. The last mapping is
     * handled outside the loop so a key there ends without " and ". Example: mappings k1 (key), v,
     * k2 (key) give where "k1"=? and "k2"=?; with k2 not a key, the trailing " and " after k1 is
     * trimmed.
     */
    private RepModelInfo createSqlInfoByMapping4Delete(TableInfoImpl tableInfo,TableMapInfoImpl tableMapInfo) {
    	String dstTableName = tableMapInfo.getDstTableName();
    	String dstUserName = tableMapInfo.getDstUserName();
    	List<ColumnMapInfo> columnMapInfos = tableMapInfo.getColumnMapInfoList();

		StringBuilder sqlBuilder = new StringBuilder(DEFAULT_SQL_BUFFER_SIZE);
		sqlBuilder.append("delete from ");
		sqlBuilder.append('"').append(dstUserName).append('"');
		sqlBuilder.append('.');
		sqlBuilder.append('"').append(dstTableName).append('"');
		sqlBuilder.append(" where ");

		ColumnInfo columnInfo;
		ColumnPos2IdInfo[] colPos2Id = new ColumnPos2IdInfo[columnMapInfos.size()];
		ColumnPos2IdInfo columnPos2IdInfo;
		int idx = 0, j = 0;
		String srcColumnName, dstColumnName;
		for (; j < columnMapInfos.size() - 1; j++) {
			if (!columnMapInfos.get(j).isKey()) {
				continue;
			}

			srcColumnName = columnMapInfos.get(j).getSrcColumn();
			dstColumnName = columnMapInfos.get(j).getDstColumn();
			columnInfo = tableInfo.getColumnInfos().get(srcColumnName);
			sqlBuilder.append('"').append(dstColumnName).append('"').append("=? and ");
			columnPos2IdInfo = new ColumnPos2IdInfo();
			columnPos2IdInfo.setColumnId(columnInfo.getId());
			columnPos2IdInfo.setDataType(columnInfo.getDataType());
			colPos2Id[idx++] = columnPos2IdInfo;
		}

		if (columnMapInfos.get(j).isKey()) {
			srcColumnName = columnMapInfos.get(j).getSrcColumn();
			dstColumnName = columnMapInfos.get(j).getDstColumn();
			columnInfo = tableInfo.getColumnInfos().get(srcColumnName);
			sqlBuilder.append('"').append(dstColumnName).append('"').append("=?");
			columnPos2IdInfo = new ColumnPos2IdInfo();
			columnPos2IdInfo.setColumnId(columnInfo.getId());
			columnPos2IdInfo.setDataType(columnInfo.getDataType());
			colPos2Id[idx++] = columnPos2IdInfo;
		} else if (idx > 0) {
			int sqlLength = sqlBuilder.length();
			// Removes the trailing " and " (5 characters) left by the last key appended in the
			// loop. With no key at all the bare " where " stays, so the delete fails.
			sqlBuilder.delete(sqlLength - 5, sqlLength);
		}

		RepModelInfo sqlInfo = new RepModelInfo();
		sqlInfo.setSql(sqlBuilder.toString());
		sqlInfo.setColPos2Id(colPos2Id);
		sqlInfo.setColumnNum(idx);

		return sqlInfo;
	}

    /**
     * The set part covers mapped columns in neither ignore list, each as a two-parameter
     * expression from buildSetFieldSql; the where part lists mapped key columns. colPos2Id holds
     * the set columns first and the keys after them, the order bindParam4Update reads.
     */
    private RepModelInfo createSqlInfoByMapping4Update(TableInfoImpl tableInfo,TableMapInfoImpl tableMapInfo) {
    	List<ColumnMapInfo> columnMapInfos = tableMapInfo.getColumnMapInfoList();
    	List<ColumnMapInfo> ignoreUpdateColumns = tableMapInfo.getIgnoreUpdatecolumns();
    	List<ColumnMapInfo> ignoreInsertColumns = tableMapInfo.getIgnoreInsertColumns();

    	StringBuilder sqlBuilder = updateSql4DstTable(tableMapInfo);
		sqlBuilder.append(" set ");

		ColumnInfo colInfoMapUpd;
		// Twice the mapping count leaves room for the set columns followed by the key columns.
		ColumnPos2IdInfo[] colPos2Id = new ColumnPos2IdInfo[columnMapInfos.size() * 2];
		int validColumnNum = 0, j, keyColNum= 0;
		String colNameMapUpd, srcColNameMapUpd;

		for (j = 0; j < columnMapInfos.size(); j++) {
			srcColNameMapUpd = columnMapInfos.get(j).getSrcColumn();

			//continue when does not need to replay
			if (isIgnoreColumn(srcColNameMapUpd, ignoreUpdateColumns)
				|| isIgnoreColumn(srcColNameMapUpd, ignoreInsertColumns)) {
				continue;
			}

			colInfoMapUpd = tableInfo.getColumnInfos().get(srcColNameMapUpd);
			colNameMapUpd = columnMapInfos.get(j).getDstColumn();
			addValidColumn(colPos2Id, colInfoMapUpd, validColumnNum);
			buildSetFieldSql(colNameMapUpd, colInfoMapUpd, sqlBuilder);
			validColumnNum++;
		}

		int sqlLength = sqlBuilder.length();
		sqlBuilder.delete(sqlLength - 1, sqlLength);

		String dstColNameMapUpd, srcColNameMapKey;
		sqlBuilder.append(" where ");
		ColumnPos2IdInfo columnPos2IdInfo;
		for (j = 0; j < columnMapInfos.size(); j++) {
			//只处理主键列
			if (!columnMapInfos.get(j).isKey()) {
				continue;
			}

			srcColNameMapKey = columnMapInfos.get(j).getSrcColumn();
			dstColNameMapUpd = columnMapInfos.get(j).getDstColumn();
			colInfoMapUpd = tableInfo.getColumnInfos().get(srcColNameMapKey);
			sqlBuilder.append('"').append(dstColNameMapUpd).append('"').append("=? and ");
			columnPos2IdInfo = new ColumnPos2IdInfo();
			columnPos2IdInfo.setColumnId(colInfoMapUpd.getId());
			columnPos2IdInfo.setDataType(colInfoMapUpd.getDataType());
			// Key positions start right after the validColumnNum set columns.
			colPos2Id[validColumnNum + (keyColNum++)] = columnPos2IdInfo;
		}
		if (keyColNum > 0) {
			sqlLength = sqlBuilder.length();
			sqlBuilder.delete(sqlLength - 5, sqlLength);
		}

		return getSqlInfo4Update(sqlBuilder, colPos2Id, validColumnNum, keyColNum);
	}

    /**
     * Records the column's id and data type at position validColumnNum of colPos2Id.
     */
    private ColumnPos2IdInfo addValidColumn(ColumnPos2IdInfo[] colPos2Id, ColumnInfo colInfo, int validColumnNum) {
		ColumnPos2IdInfo columnPos2IdInfo = new ColumnPos2IdInfo();
		columnPos2IdInfo.setColumnId(colInfo.getId());
		columnPos2IdInfo.setDataType(colInfo.getDataType());
		colPos2Id[validColumnNum] = columnPos2IdInfo;
		return columnPos2IdInfo;
	}

    /**
     * Starts an update on the mapping's quoted destination user and table.
     */
    private StringBuilder updateSql4DstTable(TableMapInfoImpl tableMapInfo) {
		String dstTableName = tableMapInfo.getDstTableName();
		String dstUserName = tableMapInfo.getDstUserName();

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update ");
		sqlBuilder.append('"').append(dstUserName).append('"');
		sqlBuilder.append('.');
		sqlBuilder.append('"').append(dstTableName).append('"');
		return sqlBuilder;
	}

	/**
	 * keyNum lets bindParam4Update check the template's key count against the entry's keys.
	 */
	private RepModelInfo getSqlInfo4Update(StringBuilder sqlBuilder, ColumnPos2IdInfo[] colPos2Id, int validColumnNum, int keyColNum) {
    	RepModelInfo sqlInfo = new RepModelInfo();
		sqlInfo.setSql(sqlBuilder.toString());
		sqlInfo.setColPos2Id(colPos2Id);
		sqlInfo.setColumnNum(validColumnNum);
		sqlInfo.setKeyNum(keyColNum);
		return sqlInfo;
	}

	private RepModelInfo createSqlInfoByDefault(TableInfoImpl tableInfo,TableMapInfoImpl tableMapInfo, byte logEntryType) {
		switch (logEntryType){
		case LogEntry.LOGENTRY_TYPE_INSERT:
			return createSqlInfoByDefault4Insert(tableInfo,tableMapInfo);
		case LogEntry.LOGENTRY_TYPE_DELETE:
			return createSqlInfoByDefault4Delete(tableInfo,tableMapInfo);
		case LogEntry.LOGENTRY_TYPE_UPDATE:
			return createSqlInfoByDefault4Update(tableInfo,tableMapInfo);
		default:
			return null;
		}
	}

	/**
	 * Default insert over every column of the table, in the columnInfos HashMap's iteration order;
	 * the column list and colPos2Id are filled in the same pass, so placeholder positions stay
	 * aligned. With a table mapping, its ignore-insert columns are left out and its destination
	 * names used.
	 */
	private RepModelInfo createSqlInfoByDefault4Insert(TableInfoImpl tableInfo, TableMapInfoImpl tableMapInfo) {
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder valueSqlBuilder = new StringBuilder();
		if(dsType == DsType.GAUSS){
			sqlBuilder.append("insert ignore into ");
		}
		else
		{
			sqlBuilder.append("insert into ");
		}
		appendUserNameAndTableName(tableInfo, tableMapInfo, sqlBuilder);

		//build sql
		sqlBuilder.append(" (");
		int colNum = tableInfo.colSize();
		ColumnPos2IdInfo[] colPos2Id = new ColumnPos2IdInfo[colNum];

		int validColumnNum = 0;

		//获取TABLE上所有列
		HashMap<String, ColumnInfo> columnInfos = tableInfo.getColumnInfos();
		List<ColumnMapInfo> ignoreInsertColumns = null;

		//the tableMapInfo is null when the table has no mapping.
		if(tableMapInfo != null){
			ignoreInsertColumns = tableMapInfo.getIgnoreInsertColumns();
		}

		Iterator<Map.Entry<String, ColumnInfo>> it = columnInfos.entrySet().iterator();// 通过columnInfos获取表字段信息
		while (it.hasNext()) {
			Map.Entry<String, ColumnInfo> entry = it.next();
			ColumnInfoImpl columnInfo =(ColumnInfoImpl)entry.getValue();

			//有映射配置时，需要忽略在配置中的列
			if(tableMapInfo != null && isIgnoreColumn(columnInfo.getName(), ignoreInsertColumns)){
				continue;
			}

			String columnName = entry.getKey();

			sqlBuilder.append('"').append(columnName).append('"');
			sqlBuilder.append(',');

			ColumnPos2IdInfo columnPos2IdInfo = new ColumnPos2IdInfo();
			columnPos2IdInfo.setColumnId(columnInfo.getId());
			columnPos2IdInfo.setDataType(columnInfo.getDataType());
			colPos2Id[validColumnNum] = columnPos2IdInfo;
			validColumnNum++;

			//生成带"?"占位符的值部分
			valueSqlBuilder.append(buildInsertValueSql(columnInfo));
		}
		int sqlLength = sqlBuilder.length();
		sqlBuilder.delete(sqlLength - 1, sqlLength);

		int valueSqlLength = valueSqlBuilder.length();
		valueSqlBuilder.delete(valueSqlLength - 1, valueSqlLength);
		sqlBuilder.append(") values (").append(valueSqlBuilder).append(')');

		RepModelInfo sqlInfo = new RepModelInfo();
		sqlInfo.setSql(sqlBuilder.toString());
		sqlInfo.setColPos2Id(colPos2Id);
		sqlInfo.setColumnNum(validColumnNum);

		return sqlInfo;
	}

	/**
	 * Returns one placeholder plus comma. A NOT NULL column with default text yields
	 * nvl(?,default), so a null bound value becomes the default; e.g. default 0 gives nvl(?,0),.
	 */
	private String buildInsertValueSql(ColumnInfo columnInfo){
		StringBuilder builder = new StringBuilder();
		//a not-null column with a default value gets the default instead of null.
		if(columnInfo.nullable() || StringUtil.isEmpty(columnInfo.getDefaultText())){
			builder.append('?').append(',');
		}
		else{
			builder.append("nvl(?,").append(columnInfo.getDefaultText()).append(')').append(',');
		}

		return builder.toString();
	}

	/**
	 * Default delete keyed on the table's key columns in their listed order; each key appends
	 * "name"=? and, and the final five characters are trimmed.
	 */
	private RepModelInfo createSqlInfoByDefault4Delete(TableInfoImpl tableInfo,TableMapInfoImpl tableMapInfo) {
		StringBuilder sqlBuilder = new StringBuilder(DEFAULT_SQL_BUFFER_SIZE);
		sqlBuilder.append("delete from ");
		appendUserNameAndTableName(tableInfo, tableMapInfo, sqlBuilder);

		ArrayList<ColumnInfo> keyColumnInfos = tableInfo.getKeyColumnInfos();
		int pkNum = keyColumnInfos.size();
		sqlBuilder.append(" where ");

		ColumnPos2IdInfo[] colPos2Id = new ColumnPos2IdInfo[pkNum];

		int index = 0;
		for (ColumnInfo columnInfo : keyColumnInfos) {
			sqlBuilder.append('"').append(columnInfo.getName()).append('"');
			sqlBuilder.append("=? and ");

			addValidColumn(colPos2Id, columnInfo, index);
			index ++;
		}

		int sqlLength = sqlBuilder.length();
		sqlBuilder.delete(sqlLength - 5, sqlLength);

		RepModelInfo sqlInfo = new RepModelInfo();
		sqlInfo.setSql(sqlBuilder.toString());
		sqlInfo.setColPos2Id(colPos2Id);
		sqlInfo.setColumnNum(pkNum);

		return sqlInfo;
	}

	/**
	 * Default update: set expressions for every non-ignored column, then a where clause on the key
	 * columns. idx continues from the set columns into the keys, so colPos2Id lists set columns
	 * then keys, while validColumnNum counts set columns only.
	 */
	private RepModelInfo createSqlInfoByDefault4Update(TableInfoImpl tableInfo,TableMapInfoImpl tableMapInfo) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("update ");
		appendUserNameAndTableName(tableInfo, tableMapInfo, sqlBuilder);

		sqlBuilder.append(" set ");
		HashMap<String, ColumnInfo> columnInfos = tableInfo.getColumnInfos();

		List<ColumnMapInfo> ignoreInsertColumns = null;
		List<ColumnMapInfo> ignoreUpdateColumns = null;

		//the tableMapInfo is null when the table has no mapping.
		if(tableMapInfo != null){
			ignoreInsertColumns = tableMapInfo.getIgnoreInsertColumns();
			ignoreUpdateColumns = tableMapInfo.getIgnoreUpdatecolumns();
		}

		int columnNum = columnInfos.size();
		//room for the set columns followed by the key columns
		ColumnPos2IdInfo[] colPos2Id = new ColumnPos2IdInfo[columnNum*2];

		Iterator<Map.Entry<String, ColumnInfo>> it = columnInfos.entrySet().iterator();// 通过columnInfos获取表字段信息
		int idx = 0, validColumnNum = 0;
		while (it.hasNext()) {
			Map.Entry<String, ColumnInfo> entry = it.next();
			ColumnInfoImpl columnInfo =(ColumnInfoImpl)entry.getValue();

			//在配置中的列，不需要处理
			if(tableMapInfo != null && (isIgnoreColumn(columnInfo.getName(), ignoreInsertColumns)
					|| isIgnoreColumn(columnInfo.getName(), ignoreUpdateColumns))){
				continue;
			}

			ColumnPos2IdInfo columnPos2IdInfo = new ColumnPos2IdInfo();
			columnPos2IdInfo.setColumnId(columnInfo.getId());
			columnPos2IdInfo.setDataType(columnInfo.getDataType());
			colPos2Id[idx++] = columnPos2IdInfo;

			buildSetFieldSql(columnInfo.getName(), columnInfo, sqlBuilder);

			validColumnNum++;
		}
		int sqlLength = sqlBuilder.length();
		sqlBuilder.delete(sqlLength - 1, sqlLength);

		sqlBuilder.append(" where ");
		ArrayList<ColumnInfo> keyColumnInfos = tableInfo.getKeyColumnInfos();
		for (ColumnInfo columnInfo : keyColumnInfos) {
			sqlBuilder.append('"').append(columnInfo.getName()).append('"');
			sqlBuilder.append("=? and ");
			addValidColumn(colPos2Id, columnInfo, idx);
			idx ++;

		}
		sqlLength = sqlBuilder.length();
		sqlBuilder.delete(sqlLength - 5, sqlLength);

		return getSqlInfo4Update(sqlBuilder, colPos2Id, validColumnNum, keyColumnInfos);
	}

	private RepModelInfo getSqlInfo4Update(StringBuilder sqlBuilder, ColumnPos2IdInfo[] colPos2Id, int validColumnNum, ArrayList<ColumnInfo> keyColumnInfos) {
		RepModelInfo sqlInfo = new RepModelInfo();
		sqlInfo.setSql(sqlBuilder.toString());
		sqlInfo.setColPos2Id(colPos2Id);
		sqlInfo.setColumnNum(validColumnNum);
		sqlInfo.setKeyNum(keyColumnInfos.size());
		return sqlInfo;
	}

	/**
	 * Writes "user"."table" quoted, from the mapping's destination names when a mapping exists,
	 * otherwise from the source table's names.
	 */
	private void appendUserNameAndTableName(TableInfoImpl tableInfo, TableMapInfoImpl tableMapInfo,
			StringBuilder sqlBuilder) {
		sqlBuilder.append('"');
		if (tableMapInfo == null) {
			sqlBuilder.append(tableInfo.getUserName());
		} else {
			sqlBuilder.append(tableMapInfo.getDstUserName());
		}
		sqlBuilder.append('"').append('.').append('"');

		if (tableMapInfo == null) {
			sqlBuilder.append(tableInfo.getTableName());
		} else {
			sqlBuilder.append(tableMapInfo.getDstTableName());
		}
		sqlBuilder.append('"');
	}

	/**
	 * bind parameter for sql
	 * @param conn database connection
	 * @param stmt prepared statement
	 * @param sqlInfo sql info
	 * @param tableInfo table info
	 * @param entry entry to replay
	 * @throws Exception
	 */
	private void bindParam(Connection conn, PreparedStatement stmt, RepModelInfo sqlInfo, TableInfoImpl tableInfo, LogEntryDMLImpl entry) throws Exception {
		// Traces, then dispatches by entry type; any other type is rejected, since templates exist
		// only for insert, delete and update.
		switch (entry.getLogEntryType()) {
		case LogEntry.LOGENTRY_TYPE_INSERT:
			LogEntryInsertImpl logEntryInsert = (LogEntryInsertImpl)entry;
			TraceInfoUtil.printTraceInfo("trace tableInfo before binding param for insert entry",
					entry.getOid(), logEntryInsert.getColumns());
			bindParam4Insert(conn, stmt, sqlInfo, tableInfo, logEntryInsert);
			break;
		case LogEntry.LOGENTRY_TYPE_DELETE:
			LogEntryDeleteImpl logEntryDelete = (LogEntryDeleteImpl) entry;
			TraceInfoUtil.printTraceInfo("trace tableInfo before binding param for delete entry",
					entry.getOid(), logEntryDelete.getKeys());
			bindParam4Delete(conn, stmt, sqlInfo, tableInfo, logEntryDelete);
			break;
		case LogEntry.LOGENTRY_TYPE_UPDATE:
			LogEntryUpdateImpl logEntryUpdate = (LogEntryUpdateImpl)entry;
			TraceInfoUtil.printTraceInfo("trace tableInfo before binding param for update entry",
					entry.getOid(), logEntryUpdate.getKeys());
			bindParam4Update(conn, stmt, sqlInfo, tableInfo, logEntryUpdate);
			break;
		default:
			throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_ENTRYTYPE_INVALID + "invalid log entry type: " + entry.getLogEntryType());
		}
	}

	/**
	 * bind parameter for insert sql
	 * @param conn database connection
	 * @param stmt prepared statement
	 * @param sqlInfo sql info
	 * @param tableInfo table info
	 * @param entry entry to replay
	 * @throws SQLException
	 */
	private void bindParam4Insert(Connection conn, PreparedStatement stmt, RepModelInfo sqlInfo, TableInfoImpl tableInfo, LogEntryInsertImpl entry) throws SQLException {
		// Placeholder i+1 takes the entry's column whose id is colPos2Id[i]; a column absent from
		// the entry or holding null is bound as SQL NULL, which an nvl placeholder turns into the
		// column default.
		ColumnPos2IdInfo[] colPos2Id = sqlInfo.getColPos2Id();

		HashMap<Integer, Column> columns = entry.getColumns();
		Column col;
		int id = 0;
		for (int i = 0; i < sqlInfo.getColumnNum(); i++) {
			id = colPos2Id[i].getColumnId();
			col = columns.get(id);

			if (col != null) {
				if (col.getValue() == null) {
					stmt.setNull(i + 1, Types.NULL);
				} else {
					// 20013: clob, 20014: blob
					if(colPos2Id[i].getDataType() == DataType.GS_CLOB || colPos2Id[i].getDataType() == DataType.GS_BLOB) {
						if(colPos2Id[i].getDataType() == DataType.GS_CLOB) {
							bindClob4Insert(conn, stmt, col, i);
						}
						else if(colPos2Id[i].getDataType() == DataType.GS_BLOB) {
							bindBlob4Insert(conn, stmt, col, i);
						}
					}
					else {
						stmt.setObject(i + 1, col.getValue());
					}
				}
			} else {
				//日志中没有该列时绑定空值
				stmt.setNull(i + 1, Types.NULL);
			}
		}
	}

	/**
	 * bind parameter for delete sql
	 * @param conn database connection
	 * @param stmt prepared statement
	 * @param sqlInfo sql info
	 * @param tableInfo table info
	 * @param entry entry to replay
	 * @throws SQLException
	 */
	private void bindParam4Delete(Connection conn, PreparedStatement stmt, RepModelInfo sqlInfo, TableInfoImpl tableInfo, LogEntryDeleteImpl entry) throws SQLException {
		// Key values are looked up by the column ids the delete template recorded; parameter i+1
		// matches the ith key in the where clause.
		HashMap<Integer, Column> keys = entry.getKeys();
		ColumnPos2IdInfo[] colPos2Id = sqlInfo.getColPos2Id();
		Column col;
		int colNum = sqlInfo.getColumnNum();
		for (int i = 0; i < colNum; i++) {
			col = keys.get(colPos2Id[i].getColumnId());
            stmt.setObject(i + 1, col.getValue());
        }
	}

	/**
	 * bind parameter for update sql
	 * @param conn database connection
	 * @param stmt prepared statement
	 * @param sqlInfo sql info
	 * @param tableInfo table info
	 * @param entry entry to replay
	 * @throws Exception
	 */
	private void bindParam4Update(Connection conn, PreparedStatement stmt, RepModelInfo sqlInfo, TableInfoImpl tableInfo, LogEntryUpdateImpl entry) throws Exception {
		// Parameter layout: set column i uses 2i+1 for its flag and 2i+2 for its value, and key i
		// follows at 2*colNum+i+1. Example: 3 set columns and 1 key use parameters 1 to 6 for the
		// set part and 7 for the key.
		ColumnPos2IdInfo[] colPos2Id = sqlInfo.getColPos2Id();
		int colNum = sqlInfo.getColumnNum();
		HashMap<Integer, Column> keys = entry.getKeys();
		HashMap<Integer, Column> updColumns = entry.getUpdColumns();
		Column col;

		// Rejects the entry when the template's key count differs from the keys in the log entry,
		// since the key parameters would not line up.
		if (sqlInfo.getKeyNum() != keys.size()){
			throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_KEY_COLUMN_MISMATCH + "the number of key column in repconf_db.xml is not same with the number of key column from redo file.");
		}

		if(dsType == DsType.GAUSS){
			bindParam4ColumnForGauss(conn, stmt, colPos2Id, colNum, updColumns);
		}else{
			bindParam4ColumnForOra(conn, stmt, colPos2Id, colNum, updColumns);
		}

		for (int i = 0; i < keys.size(); i++) {
			// Key positions in colPos2Id start after the colNum set columns.
			col = keys.get(colPos2Id[i + colNum].getColumnId());
			stmt.setObject(i + 1 + colNum*2, col.getValue());/*下标从1开始,so要加1*/
		}
	}

	/**
	 * Looks each set column up by id in the entry's updated columns; a column not in that map
	 * arrives as null and is bound as unchanged.
	 */
	private void bindParam4ColumnForGauss(Connection conn, PreparedStatement stmt, ColumnPos2IdInfo[] colPos2Id, int colNum, HashMap<Integer, Column> updColumns) throws SQLException {
		int colId = 0;
		Column col;
		for (int i = 0; i < colNum; i++) {
			colId = colPos2Id[i].getColumnId();
            col = updColumns.get(colId);
            bindParam4FieldValueForGauss(conn, stmt, colPos2Id, i, col);
        }
	}

	private void bindParam4ColumnForOra(Connection conn, PreparedStatement stmt, ColumnPos2IdInfo[] colPos2Id, int colNum, HashMap<Integer, Column> updColumns) throws SQLException {
		int colId = 0;
		Column col;
		for (int i = 0; i < colNum; i++) {
			colId = colPos2Id[i].getColumnId();
            col = updColumns.get(colId);
            bindParam4FieldValueForOra(conn, stmt, colPos2Id, i, col);
        }
	}

	/**
	 * Binds flag and value for the decode template. A present value gets flag 1 and writes
	 * nvl(value, current); a null value gets flag 0 and falls through decode to null or the
	 * default; an unchanged column gets flag 1 with a null value, so nvl keeps the current value.
	 * Date and timestamp types bind that null as TIMESTAMP.
	 */
	private void bindParam4FieldValueForOra(Connection conn, PreparedStatement stmt, ColumnPos2IdInfo[] colPos2Id, int index, Column col) throws SQLException {
		if (col != null) {
			if (col.getValue() == null) {
				if(isSetDataForTimestamp(0, colPos2Id,index,stmt)){
					return;
				}
                stmt.setObject(index * 2 + 1, 0);
                stmt.setObject(index * 2 + 2, col.getValue(), Types.NULL);
            } else {
				// 20013: clob, 20014: blob
				if(colPos2Id[index].getDataType() == DataType.GS_CLOB || colPos2Id[index].getDataType() == DataType.GS_BLOB) {
					if(colPos2Id[index].getDataType() == DataType.GS_CLOB) {
						// LOB values are wrapped in a Clob or Blob created from the connection
						// before binding.
						Clob clob = conn.createClob();
						stmt.setObject(index * 2 + 1, 1);
						clob.setString(1, col.getValue().toString());
						stmt.setClob(index * 2 + 2, clob);
					}
					else if(colPos2Id[index].getDataType() == DataType.GS_BLOB) {
						Blob blob = conn.createBlob();
						stmt.setObject(index * 2 + 1, 1);
						blob.setBytes(1, (byte[])col.getValue());
						stmt.setBlob(index * 2 + 2, blob);
					}
				}
				else {
					stmt.setObject(index * 2 + 1, 1);
					stmt.setObject(index * 2 + 2, col.getValue());
				}
            }
        } else {
			if(isSetDataForTimestamp(1, colPos2Id,index,stmt)){
				return;
			}
			setDataForNull(1, stmt, index, colPos2Id[index]);
        }
	}

	/**
	 * Binds the case template's selector: 0 for a value set to null (null or the default text), 1
	 * for a new value, 2 for an unchanged column, which falls to else and keeps the current column
	 * value.
	 */
	private void bindParam4FieldValueForGauss(Connection conn, PreparedStatement stmt, ColumnPos2IdInfo[] colPos2Id, int index, Column col) throws SQLException {
		if (col != null) {
			if (col.getValue() == null) {
				stmt.setInt(index * 2 + 1, 0);
				stmt.setNull(index * 2 + 2, Types.NULL);
			} else {
				stmt.setInt(index * 2 + 1, 1);
				if(colPos2Id[index].getDataType() == DataType.GS_CLOB) {
					stmt.setString(index * 2 + 2, col.getValue().toString());
				}
				else if(colPos2Id[index].getDataType() == DataType.GS_BLOB) {
					stmt.setBytes(index * 2 + 2, (byte[])col.getValue());
				}
				else {
					stmt.setObject(index * 2 + 2, col.getValue());
				}
            }
        } else {
			stmt.setInt(index * 2 + 1, 2);
            stmt.setNull(index * 2 + 2, Types.NULL);
        }
	}

	/**
	 * For date and timestamp types, binds the given flag and a null typed as TIMESTAMP and returns
	 * true; other types return false and the caller binds them.
	 */
	private boolean isSetDataForTimestamp(int flag, ColumnPos2IdInfo[] colPos2Id, int index,PreparedStatement stmt) throws SQLException {
		//data types bound as a null timestamp
		boolean isSetData = (colPos2Id[index].getDataType() == DataType.GS_DATE ||
				colPos2Id[index].getDataType() == DataType.GS_TIMESTAMP ||
				colPos2Id[index].getDataType() == DataType.GS_TIMESTAMP_LTZ ||
				colPos2Id[index].getDataType() == DataType.GS_TIMESTAMP_TZ ||
				colPos2Id[index].getDataType() == DataType.GS_TIMESTAMP_TZ_FAKE);

		if(isSetData){
			stmt.setObject(index * 2 + 1, flag);
			stmt.setNull(index * 2 + 2, Types.TIMESTAMP);
			return true;
		}

		return false;
	}

	/**
	 * Binds the flag with a typed null: BINARY for BLOB, plain NULL for CLOB and every other type.
	 */
	private void setDataForNull(int flag, PreparedStatement stmt, int index, ColumnPos2IdInfo columnPos2IdInfo)throws SQLException {
		if(columnPos2IdInfo.getDataType()!=DataType.GS_BLOB && columnPos2IdInfo.getDataType()!=DataType.GS_CLOB){
			stmt.setObject(index * 2 + 1, flag);
			stmt.setNull(index * 2 + 2, Types.NULL);
		}
		else if(columnPos2IdInfo.getDataType()==DataType.GS_BLOB){
			stmt.setObject(index * 2 + 1, flag);
			stmt.setNull(index * 2 + 2, Types.BINARY);
		}
		else if(columnPos2IdInfo.getDataType()==DataType.GS_CLOB){
			stmt.setObject(index * 2 + 1, flag);
			stmt.setNull(index * 2 + 2, Types.NULL);
		}
	}

	/**
	 * A GAUSS target takes CLOB text as a plain string; an ORACLE target gets a Clob created on
	 * the connection.
	 */
	private void bindClob4Insert(Connection conn, PreparedStatement stmt, Column col, int index) throws SQLException{
		if(dsType == DsType.GAUSS){
			stmt.setString(index + 1, col.getValue().toString());
		}
		else{
			Clob clob = conn.createClob();
			clob.setString(1, col.getValue().toString());
			stmt.setClob(index + 1, clob);
		}
	}

	/**
	 * A GAUSS target takes BLOB bytes directly; an ORACLE target gets a Blob created on the
	 * connection.
	 */
	private void bindBlob4Insert(Connection conn, PreparedStatement stmt, Column col, int index) throws SQLException{
		if(dsType == DsType.GAUSS){
			stmt.setBytes(index + 1, (byte[])col.getValue());
		}
		else{
			Blob blob = conn.createBlob();
			blob.setBytes(1, (byte[])col.getValue());
			stmt.setBlob(index + 1, blob);
		}
	}

	/**
	 * Appends one set expression with two parameters (flag, value) and a trailing comma. GAUSS:
	 * "c"=(case ? when 0 then null when 1 then ? else "c" end),; ORACLE:
	 * "c"=decode(?,1,nvl(?,"c"),null),. A NOT NULL column with default text uses that default in
	 * place of null.
	 */
	private void buildSetFieldSql(String colName, ColumnInfo columnInfo, StringBuilder sqlBuilder) {
		sqlBuilder.append('"').append(colName).append('"');

		if(dsType == DsType.GAUSS){
			sqlBuilder.append("=(case ? when 0 then ");
			if(columnInfo.nullable() || StringUtil.isEmpty(columnInfo.getDefaultText())){
				sqlBuilder.append("null");
			}
			else{
				sqlBuilder.append(columnInfo.getDefaultText());
			}

			sqlBuilder.append(" when 1 then ? else ");
			sqlBuilder.append('"').append(colName).append('"');
			sqlBuilder.append(" end),");
		}
		else
		{
			sqlBuilder.append("=decode(?,1,nvl(?,").append('"').append(colName).append('"').append("),");

			if(columnInfo.nullable() || StringUtil.isEmpty(columnInfo.getDefaultText())){
				sqlBuilder.append("null");
			}
			else{
				sqlBuilder.append(columnInfo.getDefaultText());
			}
			sqlBuilder.append("),");
		}
	}
}
