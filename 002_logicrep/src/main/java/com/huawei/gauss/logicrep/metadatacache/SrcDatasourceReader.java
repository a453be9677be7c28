/*
 * Reads replication metadata from the source database's system views: the start log point, current
 * and archived redo log files, table, column and user definitions, and database init time, time
 * zone and character set. Every member is static and the class keeps no state of its own beyond
 * constant SQL text and column positions. Most public methods borrow a pooled connection for the
 * data source named by RepOptions.getSrcDSName() and release it in a finally block. The column and
 * unique-index helpers instead run on a connection that the caller supplies and still owns. Log
 * lookups chain together: getNearestLogInfo uses the max-sequence queries to bound a scan of
 * per-sequence probes, and those probes also require the file to exist on the local disk.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.connectionpool.GSConnectionPools;
import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.logiclog.LogPointImpl;
import com.huawei.gauss.logicrep.om.AlarmSender;
import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.om.CloseResourceUtil;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each method below runs one lookup on its own. Callers pick the lookup they need, and the only
 * coupling between methods is the explicit calls among them.
 */
public class SrcDatasourceReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(SrcDatasourceReader.class);
    /**
     * LREP_MODE must read ON for getStartLogPoint to accept the LREP_POINT text in the first
     * column.
     */
    private static final String GET_START_LOGPOINT_SQL = "SELECT LREP_POINT, LREP_MODE FROM SYS.DV_DATABASE";
    private static final String GET_LOGFILE_SQL =
            "SELECT FILE_NAME,ASN, WRITE_POS FROM SYS.DV_LOG_FILES WHERE STATUS='CURRENT'";
    private static final String GET_LOGFILE_BY_ASN_SQL =
            "SELECT FILE_NAME,ASN,RESET_ID,STATUS FROM SYS.DV_LOG_FILES WHERE ASN=?";
    private static final String GET_ARCHIVED_LOG_SQL =
            "SELECT NAME, SEQUENCE#, RESETLOGS_ID FROM SYS.DV_ARCHIVED_LOGS WHERE SEQUENCE#=?";
    private static final String GET_USER_ID_BY_NAME_SQL = "SELECT ID FROM SYS.SYS_USERS WHERE NAME=?";
    private static final String GET_COLUMN_BY_UID_TID_SQL = "SELECT ID,NAME,DATATYPE,"
            + "BYTES,PRECISION,SCALE,FLAGS,NULLABLE,DEFAULT_TEXT FROM SYS.SYS_COLUMNS WHERE USER#=? and TABLE#=? ORDER BY ID";
    /**
     * Joins the table's indexes with SYS_LOGIC_REPL so that only the index registered for logical
     * replication is returned. Its COL_LIST is a comma-separated list of column ids.
     */
    private static final String GET_UNIQUE_INDEX_BY_UID_TID_SQL =
            "SELECT I.COL_LIST FROM SYS.SYS_INDEXES I, SYS.SYS_LOGIC_REPL P "
                    + "WHERE I.USER#=? AND I.TABLE#=? AND I.ID=P.INDEX# AND I.USER# =P.USER# "
                    + "AND I.TABLE#=P.TABLE#";
    /**
     * TYPE=0 and RECYCLED=0 keep out other table types and tables in the recycle bin. Because of
     * the join with SYS_USERS, the owner's name comes back in the same row.
     */
    private static final String GET_TABLEINFO_BY_OID_SQL = "SELECT T.NAME,T.OBJ#,T.ORG_SCN,"
            + "T.CHG_SCN,U.NAME,T.USER#,T.ID FROM SYS.SYS_TABLES T, SYS.SYS_USERS U WHERE T.USER#=U.ID AND T.OBJ#=? "
            + "AND T.TYPE=0 AND T.RECYCLED=0";
    /**
     * Lists only tables with replication status 1, together with the object id that
     * getTableInfoByOid expects.
     */
    private static final String GET_LOGIC_REP_SQL = "SELECT T.USER#, T.TABLE#, U.OBJ# FROM "
            + "SYS.SYS_LOGIC_REPL T,SYS.SYS_TABLES U WHERE T.STATUS=1 AND T.USER#=U.USER# AND T.TABLE#=U.ID";

    private static final String GET_DB_INIT_TIME_SQL_STRING = "SELECT INIT_TIME FROM SYS.DV_DATABASE";
    private static final String QUERY_DB_TIME_ZONE_SQL = "SELECT DBTIMEZONE";
    /**
     * On an empty view MAX returns SQL NULL, which ResultSet.getInt reads back as 0.
     */
    private static final String GET_MAX_SEQUENCE_ARCHIVED_LOG_SQL = "SELECT MAX(SEQUENCE#) FROM SYS.DV_ARCHIVED_LOGS";
    private static final String GET_MAX_SEQUENCE_RESET_LOG_SQL = "SELECT MAX(ASN) FROM SYS.DV_LOG_FILES";
    private static final String GET_LOGFILE_RESET_ID_SQL =
            "SELECT RESET_ID FROM SYS.DV_LOG_FILES WHERE STATUS='CURRENT'";
    private static final String GET_NEWEST_RESET_ID_AND_ASN_SQL =
            "SELECT RESET_ID, ASN FROM SYS.DV_LOG_FILES WHERE STATUS='CURRENT'";
    /**
     * Ascending order with limit 1 returns the archived log with the smallest sequence for the
     * given reset id.
     */
    private static final String GET_MIN_SEQUENCE_BY_RESETID_SQL =
            "select NAME, SEQUENCE#, RESETLOGS_ID from SYS.DV_ARCHIVED_LOGS where RESETLOGS_ID=? order by SEQUENCE# limit 1";
    /**
     * The count is the whole row count of DV_LOG_FILES when any row has the given ASN, and 0
     * otherwise. Callers only test it against zero.
     */
    private static final String GET_ASN_IN_LOG_FILE =
            "SELECT COUNT(1) FROM SYS.DV_LOG_FILES WHERE EXISTS (SELECT ASN FROM SYS.DV_LOG_FILES WHERE ASN=?)";

    private static final String GET_CHARSET_SQL = "select CHARACTER_SET from SYS.DV_DATABASE";

    private static final String GET_USER_NAME_BY_ID_SQL = "SELECT NAME FROM SYS.SYS_USERS WHERE ID=?";

    /**
     * JDBC column and parameter positions, which start at 1.
     */
    private static final int INDEX_ONE = 1;
    private static final int INDEX_TWO = 2;
    private static final int INDEX_THREE = 3;
    private static final int INDEX_FOUR = 4;
    private static final int INDEX_FIVE = 5;
    private static final int INDEX_SIX = 6;
    private static final int INDEX_SEVEN = 7;
    private static final int INDEX_EIGHT = 8;
    private static final int INDEX_NINE = 9;
    /**
     * Datatype codes compared with SYS_COLUMNS.DATATYPE to mark LOB columns in TableInfoImpl.
     */
    private static final int CLOB_TYPE = 20013;

    private static final int BLOB_TYPE = 20014;
    private static final int INDEX_FILE_SEQUENCE = 2;
    private static final int INDEX_FILE_RST_ID = 3;
    private static final int INDEX_FILE_STATUS = 4;

    /**
     * Bit mask tested against SYS_COLUMNS.FLAGS. A column with either bit set (66 = 64 + 2) is
     * left out of the name-keyed map but still indexed by id.
     */
    private static final int COLUMN_FLAG_DELETED_OR_VIRTUAL = 66;

    /**
     * Returns null in four cases: replication mode is not ON, the view has no row, the parsed
     * point is empty, or any exception is raised. A non-null result is therefore always a usable
     * start point.
     */
    public static LogPointImpl getStartLogPoint() {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Connection conn = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_START_LOGPOINT_SQL);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // The mode check comes before parsing, so a point stored while replication is off
                // is never used.
                if (!(resultSet.getString(INDEX_TWO).equalsIgnoreCase("ON"))) {
                    LOGGER.error("{} logic replication is off in source DB, DB name ={}."
                            , LogicRepErrorCode.ERR_GET_START_LOGPOINT_FAILED, RepOptions.getSrcDSName());
                    return null;
                }
                LogPointImpl logPoint = RepOptions.parseLogPoint(resultSet.getString(INDEX_ONE));
                if (logPoint.isEmpty()) {
                    return null;
                } else {
                    return logPoint;
                }
            } else {
                LOGGER.error("{} failed to read start logpoint from source DB's dv_database, DB name ={}."
                        , LogicRepErrorCode.ERR_GET_START_LOGPOINT_FAILED, RepOptions.getSrcDSName());
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("{} failed to read start logpoint from source DB's DV_DATABASE, DB name ={}."
                    , LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, RepOptions.getSrcDSName(), e);
            return null;
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
    }

    /**
     * If no CURRENT row exists, the returned object is still non-null but keeps whatever defaults
     * LogfileInfo gives it. SQL and pool failures are rethrown wrapped.
     */
    public static LogfileInfo getCurrentFileName() throws LogicrepExceptionImpl {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Connection conn = null;
        LogfileInfo logfile = new LogfileInfo();
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_LOGFILE_SQL);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                logfile.setFileName(resultSet.getString(INDEX_ONE));
                logfile.setAsn(resultSet.getInt(INDEX_TWO));
                logfile.setWritePos(resultSet.getLong(INDEX_THREE));
            }
        } catch (Exception e) {
            LOGGER.error("{} failed to get current log file name", LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, e);
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to get current redo info from dv_log_files view.",
                    e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
        return logfile;
    }

    /**
     * Returns null when the sequence has no archived-log row, or when its file path does not exist
     * on the machine running this code. SQL errors propagate so that getNearestLogInfo can wrap
     * them.
     */
    private static ArchivedLogInfo doGetArchivedLogInfo(int sequence) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Connection conn = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_ARCHIVED_LOG_SQL);
            pstmt.setInt(1, sequence);
            resultSet = pstmt.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            ArchivedLogInfo archivedLog = new ArchivedLogInfo();
            archivedLog.setName(resultSet.getString(INDEX_ONE));
            archivedLog.setSequence(resultSet.getInt(INDEX_TWO));
            archivedLog.setRstId(resultSet.getInt(INDEX_THREE));

            // The path from the view is checked with java.io.File, so this only succeeds when the
            // archive directory can be read locally.
            File testFile = new File(archivedLog.getName());
            if (!testFile.exists()) {
                return null;
            }
            return archivedLog;
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }

    }

    /**
     * Results fall into three cases. A found, present file is returned. An ordinary failure, such
     * as an SQL error or a missing row with no later archives, returns null. A log judged cleaned
     * raises an alarm and an IllegalArgumentException.
     */
    public static ArchivedLogInfo getArchivedLogViewInfo(int sequence) {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        ArchivedLogInfo archivedLog = null;
        Connection conn = null;
        // Set to false just before the intentional throws, so that the shared catch block can tell
        // a cleaned log from other errors.
        boolean isOrdinaryFailure = true;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_ARCHIVED_LOG_SQL);
            pstmt.setInt(1, sequence);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                archivedLog = new ArchivedLogInfo();
                archivedLog.setName(resultSet.getString(INDEX_ONE));
                archivedLog.setSequence(resultSet.getInt(INDEX_TWO));
                archivedLog.setRstId(resultSet.getInt(INDEX_THREE));
                File testFile = new File(archivedLog.getName());
                if (!testFile.exists()) {
                    isOrdinaryFailure = false;
                    LOGGER.info("Archive log may be cleaned, asn={}.", sequence);
                    // This exception is caught by the method's own catch block, which turns it
                    // into the alarm and the unchecked exception.
                    throw new LogicrepExceptionImpl(
                            LogicRepErrorCode.ERR_GET_ARCHIVEDLOG_FAILED + "Archivedlog may be cleaned, asn="
                                    + sequence);
                }
                return archivedLog;
            } else {
                // When no row exists but a larger sequence has been archived, the requested one
                // must have existed and been removed. For example, asking for 5 while the max is 9
                // is treated as cleaned. Asking for 10 with max 9 is not, and that case returns
                // null.
                int maxSequence = getMaxSeqFromArchivedLog();
                if (maxSequence > sequence) {
                    isOrdinaryFailure = false;
                    LOGGER.info("The archived log may be cleaned, maxSequnce={}, sequence={}.",
                            maxSequence, sequence);
                    throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_GET_ARCHIVEDLOG_FAILED
                            + "The archived log may be cleaned, maxSequnce="
                            + maxSequence + ", sequence=" + sequence);
                }
            }
        } catch (Exception e) {
            if (isOrdinaryFailure) {
                LOGGER.error("{} failed to get archivedlog view info, SEQUENCE#={}."
                        , LogicRepErrorCode.ERR_GET_ARCHIVEDLOG_FAILED, sequence, e);
            } else {
                AlarmSender.sendAlarm(AlarmSender.ARCHIVE_LOG_NOT_FOUND_EVENT_ID,
                        AlarmSender.ARCHIVE_LOG_NOT_FOUND_EVENT_DES);
                // The alarm goes out before the unchecked exception, so it is sent even if callers
                // do not handle the exception.
                throw new IllegalArgumentException(LogicRepErrorCode.ERR_GET_ARCHIVEDLOG_FAILED
                        + "Archivedlog may be cleaned.", e);
            }
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
        return archivedLog;
    }

    /**
     * Same contract as doGetArchivedLogInfo, but it searches the online log files by ASN. It
     * returns null when there is no row or the file is absent from local disk.
     */
    public static ArchivedLogInfo doGetResetLogInfo(int asn) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Connection conn = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_LOGFILE_BY_ASN_SQL);
            pstmt.setInt(1, asn);
            resultSet = pstmt.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            ArchivedLogInfo archivedLog = new ArchivedLogInfo();
            String archivedLogName = resultSet.getString(INDEX_ONE);
            archivedLog.setName(archivedLogName);
            archivedLog.setSequence(resultSet.getInt(INDEX_TWO));
            archivedLog.setRstId(resultSet.getInt(INDEX_THREE));
            archivedLog.setStatus(resultSet.getString(INDEX_FOUR));
            archivedLog.setSequence(resultSet.getInt(INDEX_TWO));
            archivedLog.setRstId(resultSet.getInt(INDEX_THREE));
            File testFile = new File(archivedLogName);
            if (!testFile.exists()) {
                return null;
            }
            return archivedLog;
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
    }

    /**
     * Fills the caller's object in place and returns true when an archived-log row exists. Unlike
     * the other probes it does not check the file on disk. SQL errors are logged and reported as
     * false.
     */
    public static boolean checkArchivedLogExist(int sequence, ArchivedLogInfo logfile) {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Connection conn = null;
        boolean isRes = false;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_ARCHIVED_LOG_SQL);
            pstmt.setInt(1, sequence);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                logfile.setName(resultSet.getString(INDEX_ONE));
                logfile.setSequence(resultSet.getInt(INDEX_TWO));
                logfile.setRstId(resultSet.getInt(INDEX_THREE));
                isRes = true;
            }
        } catch (Exception e) {
            LOGGER.error("{} failed to get archivedlog view info, SEQUENCE#={}."
                    , LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, sequence, e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
        return isRes;
    }

    /**
     * Returns -1 when there is no CURRENT log file row, and wraps SQL errors in
     * LogicrepExceptionImpl.
     */
    public static int getResetIdFromLogfiles() throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int resetId = -1;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_LOGFILE_RESET_ID_SQL);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                resetId = resultSet.getInt(INDEX_ONE);
            }
        } catch (SQLException e) {
            LOGGER.error("{} failed to get max sequence from archivedlog view info",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, e);
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to get max sequence from archivedlog view info",
                    e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
        return resetId;
    }

    /**
     * Returns null when no CURRENT row exists. Otherwise only the reset id and ASN are filled in.
     */
    public static LogfileInfo getCurrentRstIdAndAsn() throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        LogfileInfo logfile = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_NEWEST_RESET_ID_AND_ASN_SQL);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                logfile = new LogfileInfo();
                logfile.setRstId(resultSet.getInt(INDEX_ONE));
                logfile.setAsn(resultSet.getInt(INDEX_TWO));
            }
        } catch (SQLException e) {
            LOGGER.error("{}failed to get current rstid and asn from dv_log_file view.",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, e);
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to get current rstid and asn from "
                            + "dv_log_file view.", e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
        return logfile;
    }

    /**
     * Returns false only when the count row is present and equal to zero. Any other successful
     * outcome, including an empty result set, counts as present.
     */
    public static boolean checkAsnInLogFiles(int sequence) throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_ASN_IN_LOG_FILE);
            pstmt.setInt(1, sequence);
            resultSet = pstmt.executeQuery();
            if (resultSet.next() && (resultSet.getInt(1) == 0)) {
                return false;
            }
            return true;
        } catch (SQLException e) {
            LOGGER.error("{} failed to check asn in dv_log_file view.",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, e);
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to check asn in dv_log_file view.", e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
    }

    /**
     * Uses the caller's connection and closes only its own statement and result set. The
     * connection must stay open until this returns, and closing it remains the caller's job.
     */
    public static void getColumnInfoForTable(Connection conn, long userID, long tableID, TableInfoImpl tableInfo)
            throws LogicrepExceptionImpl {
        PreparedStatement stmt = null;
        ResultSet res = null;
        // The unique-index columns are fetched before the column scan so that each column can be
        // matched against them as it is read. A null result means the table has no replication
        // index, and then no primary-key columns are recorded.
        int[] pkIds = getUniqueIndexKey(conn, userID, tableID);
        try {
            stmt = conn.prepareStatement(GET_COLUMN_BY_UID_TID_SQL);
            stmt.setLong(INDEX_ONE, userID);
            stmt.setLong(INDEX_TWO, tableID);
            res = stmt.executeQuery();

            // Rows arrive ordered by column id, so both column maps are filled in table column
            // order.
            while (res.next()) {
                ColumnInfoImpl columnInfo = new ColumnInfoImpl();

                columnInfo.setUserId(tableInfo.getUserId());
                columnInfo.setTableId(tableInfo.getTableId());
                columnInfo.setColumnId(res.getInt(INDEX_ONE));
                columnInfo.setColumnName(res.getString(INDEX_TWO));
                columnInfo.setColumnDataType(res.getInt(INDEX_THREE));
                columnInfo.setSize(res.getInt(INDEX_FOUR));
                columnInfo.setPricision(res.getInt(INDEX_FIVE));
                columnInfo.setScale(res.getInt(INDEX_SIX));
                columnInfo.setFlag(res.getInt(INDEX_SEVEN));
                columnInfo.setNullable(res.getByte(INDEX_EIGHT));
                columnInfo.setDefaultText(res.getString(INDEX_NINE));
                // For example, pkIds [0, 2] adds the columns with ids 0 and 2 to the key list, in
                // column-id order.
                if (null != pkIds) {
                    for (int pkId : pkIds) {
                        if (columnInfo.getId() == pkId) {
                            tableInfo.addPKColumnInfo(columnInfo);
                        }
                    }
                }
                if (columnInfo.getDataType() == BLOB_TYPE || columnInfo.getDataType() == CLOB_TYPE) {
                    tableInfo.putLobColumnId(columnInfo.getId(), columnInfo.getDataType());
                }
                // A FLAGS value of 64 ANDed with 66 gives 64, so that column is skipped here. A
                // value of 0 gives 0, so that column is kept.
                if ((columnInfo.getFlag() & COLUMN_FLAG_DELETED_OR_VIRTUAL) == 0) {
                    tableInfo.addColumnInfo(columnInfo.getName(), columnInfo);
                }
                // Every column, hidden or not, is indexed by id. Lookups by column id therefore
                // still resolve flagged columns.
                tableInfo.addColumnInfoForId(columnInfo);
            }
        } catch (SQLException e) {
            LOGGER.info("{} failed to get column metadata for table, tableid ={}.",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, tableID, e);
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to get column metadata for table, tableid = "
                            + tableID, e);
        } finally {
            CloseResourceUtil.closeResultset(res);
            CloseResourceUtil.closePrepareStmt(stmt);
        }
    }

    /**
     * Parses COL_LIST such as "1,3" into [1, 3]. It returns null when no replication index row
     * exists or the list is SQL NULL. A non-numeric entry raises NumberFormatException, which is
     * wrapped like an SQL error.
     */
    private static int[] getUniqueIndexKey(Connection conn, long userID, long tableID) throws LogicrepExceptionImpl {
        PreparedStatement stmt = null;
        ResultSet res = null;

        try {
            stmt = conn.prepareStatement(GET_UNIQUE_INDEX_BY_UID_TID_SQL);
            stmt.setLong(INDEX_ONE, userID);
            stmt.setLong(INDEX_TWO, tableID);
            res = stmt.executeQuery();
            if (res.next()) {
                String pkStr = res.getString(INDEX_ONE);
                if (null == pkStr) {
                    return null;
                }

                String[] idStrs = pkStr.split(",");
                int[] pkIDs = new int[idStrs.length];
                for (int i = 0; i < idStrs.length; i++) {
                    pkIDs[i] = Integer.parseInt(idStrs[i]);
                }
                return pkIDs;
            } else {
                return null;
            }
        } catch (Exception e) {
            LOGGER.info("{} failed to get primary key information for table, tableid ={}.",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, tableID, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION
                    + "failed to get primary key information for table, tableid = " + tableID, e);
        } finally {
            CloseResourceUtil.closeResultset(res);
            CloseResourceUtil.closePrepareStmt(stmt);
        }
    }

    /**
     * Returns null both when the user does not exist and when the query fails. Errors are logged,
     * not rethrown, and either way a warning says the user will be ignored.
     */
    public static UserInfo getUserinfo(String userName) throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet res = null;
        UserInfo userInfo = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_USER_ID_BY_NAME_SQL);
            pstmt.setString(1, userName);
            res = pstmt.executeQuery();
            if (res.next()) {
                userInfo = new UserInfo();
                userInfo.setUserId(res.getInt(INDEX_ONE));
                userInfo.setUserName(userName);
            }
        } catch (Exception e) {
            LOGGER.info(
                    "{} Exception occurred when getting filtered user information from source DB, filtered user name ={}. ",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, userName, e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, res);
        }
        if (null == userInfo) {
            LOGGER.warn("filtered user information not found from source DB, "
                    + "and will be ignored, filtered user name ={}.", userName);
        }
        return userInfo;
    }

    /**
     * Returns null with a warning when no ordinary, non-recycled table has this object id.
     * Otherwise the table header and all its columns are loaded on one connection.
     */
    public static TableInfoImpl getTableInfoByOid(long oid) throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet res = null;
        TableInfoImpl tableInfo = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_TABLEINFO_BY_OID_SQL);
            pstmt.setLong(INDEX_ONE, oid);
            res = pstmt.executeQuery();
            if (res.next()) {
                tableInfo = new TableInfoImpl();
                tableInfo.setTableName(res.getString(INDEX_ONE));
                tableInfo.setOId(res.getLong(INDEX_TWO));

                tableInfo.setOrgScn(res.getLong(INDEX_THREE));
                tableInfo.setChgScn(res.getLong(INDEX_FOUR));

                tableInfo.setUserName(res.getString(INDEX_FIVE));
                tableInfo.setUserId(res.getLong(INDEX_SIX));
                tableInfo.setTableId(res.getLong(INDEX_SEVEN));

                // This must run inside the try, before the finally closes the shared connection.
                // Its exceptions are caught below and wrapped a second time with the oid.
                getColumnInfoForTable(conn, tableInfo.getUserId(), tableInfo.getTableId(), tableInfo);
            } else {
                LOGGER.warn("not found this table infomation, oid={}.", oid);
            }
        } catch (Exception e) {
            LOGGER.error("{} Exception occurred when getting table metadata from source DB, oid={}.",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, oid, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION
                    + "Exception occurred when getting table metadata from source DB, oid=" + oid + ".", e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, res);
        }
        return tableInfo;
    }

    /**
     * Returns an empty list, not null, when no table is enabled, and logs a warning in that case.
     */
    public static List<LogicrepInfo> getLogicrepInfo() throws Exception {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet res = null;
        LogicrepInfo logicrepInfo = null;
        List<LogicrepInfo> logicrepInfoList = new ArrayList<>();
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_LOGIC_REP_SQL);
            res = pstmt.executeQuery();
            while (res.next()) {
                logicrepInfo = new LogicrepInfo();
                logicrepInfo.setUserId(res.getInt(INDEX_ONE));
                logicrepInfo.setTableId(res.getInt(INDEX_TWO));
                logicrepInfo.setObjectId(res.getInt(INDEX_THREE));
                logicrepInfoList.add(logicrepInfo);
            }
            // The variable stays null only when the loop never ran, which makes it a cheap test
            // for zero rows.
            if (null == logicrepInfo) {
                LOGGER.warn("there are no tables in SYS_LOGIC_REPL where status=1");
            }
        } catch (SQLException e) {
            LOGGER.warn("{} Exception occurred when getting SYS_LOGIC_REPL information from source DB",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION
                    + "Exception occurred when getting logic_SYS_LOGIC_REPL information from source DB", e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, res);
        }
        return logicrepInfoList;
    }

    /**
     * Parses INIT_TIME with the JVM default time zone and returns microseconds since the epoch.
     * For example, a value that parses to 1000 ms gives 1,000,000. With no row it returns 0.
     */
    public static long getDBInitTime() throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet res = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_DB_INIT_TIME_SQL_STRING);
            res = pstmt.executeQuery();
            if (res.next()) {
                String initTime = res.getString(1);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Date.getTime() is in milliseconds, so multiplying by 1000 converts to
                // microseconds.
                return dateFormat.parse(initTime).getTime() * 1000;
            } else {
                return 0L;
            }
        } catch (SQLException e) {
            LOGGER.warn("{} Exception occurred when getting DB init time from source DB",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION
                    + "Exception occurred when getting DB init time from source DB", e);
        } catch (ParseException e) {
            LOGGER.warn("{} parse init db time failed", LogicRepErrorCode.ERR_GET_DB_INITTIME_FAILED, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_GET_DB_INITTIME_FAILED
                    + "parse init db time failed", e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, res);
        }

    }

    /**
     * Returns "+00:00" when the query gives no row, and otherwise returns the database's own zone
     * text unchanged.
     */
    public static String getDbTimeZone() throws LogicrepExceptionImpl {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Connection conn = null;
        String dbTimeZone = "+00:00"; // default time zone
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(QUERY_DB_TIME_ZONE_SQL);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                dbTimeZone = resultSet.getString(INDEX_ONE);
            }
        } catch (SQLException e) {
            LOGGER.warn("{} failed to get dbTimeZone from source DB, DB name ={}.",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, RepOptions.getSrcDSName(), e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION
                    + "failed to get dbTimeZone from source DB, DB name = " + RepOptions.getSrcDSName(), e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
        return dbTimeZone;
    }

    /**
     * Walks reset ids from rstId up to curRstId and returns the earliest archived log of the first
     * reset id that has any. The sequence argument is not used in the search. When rstId is
     * greater than curRstId, or no reset id in range has archives, the result is null.
     */
    public static ArchivedLogInfo getMinSeqRstIdPair(int sequence, int rstId, int curRstId) throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        ArchivedLogInfo archivedLogInfo = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            // For example, with rstId 1 and curRstId 3, if reset id 1 has no archives and reset id
            // 2 holds sequences 7 to 9, the result is sequence 7 with reset id 2.
            for (int i = rstId ; i <= curRstId; i++) {
                pstmt = conn.prepareStatement(GET_MIN_SEQUENCE_BY_RESETID_SQL);
                pstmt.setInt(INDEX_ONE, i);
                resultSet = pstmt.executeQuery();
                if (resultSet.next()) {
                    archivedLogInfo = new ArchivedLogInfo();
                    archivedLogInfo.setName(resultSet.getString(INDEX_ONE));
                    archivedLogInfo.setSequence(resultSet.getInt(INDEX_TWO));
                    archivedLogInfo.setRstId(resultSet.getInt(INDEX_THREE));
                    return archivedLogInfo;
                }
                // Each iteration's statement is closed before the next one is prepared. The
                // finally block then closes only the last one, or the one whose row was returned.
                CloseResourceUtil.closeResultset(resultSet);
                CloseResourceUtil.closePrepareStmt(pstmt);
            }
        } catch (SQLException e) {
            LOGGER.error("{} failed to get min sequence from archivedlog view info",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, e);
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to get min sequence from archivedlog view info",
                    e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
        return archivedLogInfo;
    }

    /**
     * Finds the first log at or after a starting sequence whose file exists locally. It tries
     * archived logs first, up to the archived maximum, then online log files, up to the largest
     * ASN. If neither holds one it throws.
     */
    public static ArchivedLogInfo getNearestLogInfo(int sequence, int rstId) throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            // A failed max query yields -1, which makes the archived scan below run zero times and
            // leaves the search to the online files.
            int maxSequence = getMaxSeqFromArchivedLog();
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            int startSequence = sequence;
            // When a later reset id has archived logs, scanning starts no earlier than its first
            // sequence. For example, with sequence 10 and rstId 2, if the smallest sequence for
            // reset id 3 is 15, the scan starts at 15.
            if (rstId > 0) {
                pstmt = conn.prepareStatement(GET_MIN_SEQUENCE_BY_RESETID_SQL);
                pstmt.setInt(INDEX_ONE, rstId + 1);
                resultSet = pstmt.executeQuery();
                if (resultSet.next()) {
                    startSequence = Math.max(startSequence, resultSet.getInt(INDEX_TWO));
                }
            }
            // Each probe borrows its own pooled connection while this method still holds one, so
            // one call uses two connections at a time.
            for (int i = startSequence; i <= maxSequence; i++) {
                ArchivedLogInfo archivedLogInfo = doGetArchivedLogInfo(i);
                if (archivedLogInfo != null) {
                    return archivedLogInfo;
                }
            }
            maxSequence = getMaxSeqFromResetLog();
            for (int i = startSequence; i <= maxSequence; i++) {
                ArchivedLogInfo archivedLogInfo = doGetResetLogInfo(i);
                if (archivedLogInfo != null) {
                    return archivedLogInfo;
                }
            }
            // This exception is not an SQLException, so it passes the catch below unchanged and
            // reaches the caller without the extra log line.
            throw new LogicrepExceptionImpl("failed to get any log info");
        } catch (SQLException e) {
            LOGGER.error("{} failed to get Nearest LogInfo",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, e);
            throw new LogicrepExceptionImpl(
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION + "failed to get Nearest LogInfo", e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
    }

    /**
     * Returns -1 when the query fails, since errors are only logged. It returns 0 when the view is
     * empty, because MAX yields NULL.
     */
    public static int getMaxSeqFromArchivedLog() throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int maxSequence = -1;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_MAX_SEQUENCE_ARCHIVED_LOG_SQL);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                maxSequence = resultSet.getInt(INDEX_ONE);
            }
        } catch (SQLException e) {
            LOGGER.error("{} failed to get max sequence from archivedlog view info",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
        return maxSequence;
    }

    /**
     * Same behaviour as getMaxSeqFromArchivedLog but over DV_LOG_FILES ASNs: -1 on error, 0 on an
     * empty view.
     */
    public static int getMaxSeqFromResetLog() throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int maxSequence = -1;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_MAX_SEQUENCE_RESET_LOG_SQL);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                maxSequence = resultSet.getInt(INDEX_ONE);
            }
        } catch (SQLException e) {
            LOGGER.error("{} failed to get max sequence from reset view info",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
        return maxSequence;
    }

    /**
     * Reverse of getUserinfo: it resolves a name from an id. It returns null when the user is
     * absent or the query fails, and both cases log a warning.
     */
    public static UserInfo getUserinfoById(int uid) throws LogicrepExceptionImpl {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet res = null;
        UserInfo userInfo = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_USER_NAME_BY_ID_SQL);
            pstmt.setInt(1, uid);
            res = pstmt.executeQuery();
            if (res.next()) {
                userInfo = new UserInfo();
                userInfo.setUserName(res.getString(INDEX_ONE));
                userInfo.setUserId(uid);
            }
        } catch (Exception e) {
            LOGGER.error(
                    "{} Exception occurred when getting user information from source DB, user id ={}. ",
                    LogicRepErrorCode.ERR_SQL_EXECUTION_EXCEPTION, uid, e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, res);
        }
        if (null == userInfo) {
            LOGGER.warn("user information not found from source DB, "
                    + "and will be ignored, user name ={}.", uid);
        }
        return userInfo;
    }

    /**
     * Besides returning the charset, this sets the shared source charset in BytesUtil. Later reads
     * of BytesUtil.getSrcdbCharset see the new value.
     */
    public static Charset getSrcDBCharset() throws LogicrepExceptionImpl {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Connection conn = null;
        try {
            conn = GSConnectionPools.getInstance().getConnection(RepOptions.getSrcDSName());
            pstmt = conn.prepareStatement(GET_CHARSET_SQL);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                String charsetStr = resultSet.getString(1);
                // Only UTF8 and GBK are accepted, in any letter case. Any other name raises an
                // exception and leaves BytesUtil unchanged.
                if ("UTF8".equalsIgnoreCase(charsetStr)) {
                    BytesUtil.setSrcdbCharset(BytesUtil.UTF8_CHARSET);
                } else if ("GBK".equalsIgnoreCase(charsetStr)) {
                    BytesUtil.setSrcdbCharset(BytesUtil.GBK_CHARSET);
                } else {
                    // Thrown inside the try but not an SQLException, so it skips the catch and
                    // reaches the caller without the wrapping message.
                    throw new LogicrepExceptionImpl("srcDB charset is not utf8 or gbk");
                }
            } else {
                throw new LogicrepExceptionImpl("failed to get CHARACTER_SET from source DB's DV_DATABASE");
            }
        } catch (SQLException e) {
            LOGGER.warn("failed to get CHARACTER_SET from source DB's DV_DATABASE, DB name ={}.",
                    RepOptions.getSrcDSName(), e);
            throw new LogicrepExceptionImpl("failed to get CHARACTER_SET from source DB's DV_DATABASE", e);
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, pstmt, resultSet);
        }
        // Returns the value just stored in BytesUtil. Reaching this line means one of the two
        // accepted charsets was set.
        return BytesUtil.getSrcdbCharset();
    }

}
