/*
 * Reads, writes and resets one progress row in the LOGICREP_PROGRESS table, keyed by the
 * replication name, in either the source or the destination database. init must run first: it
 * stores the name, then picks the pool, data source and table owner from configuration, and then
 * picks the table layout, adding the counter columns to an older table for version 3. These
 * settings live in static fields, so every instance shares them and the last init call wins. put,
 * get, clear and initRecord each take a fresh pooled connection and close it before returning, and
 * put also copies the checkpoint to a local control file.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.buffer.LogEntryBuffer;
import com.huawei.gauss.logicrep.connectionpool.DSTConnectionPools;
import com.huawei.gauss.logicrep.connectionpool.GSConnectionPools;
import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.LogPointImpl;
import com.huawei.gauss.logicrep.metadatacache.DataSourceInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * checkpoint get and save, can be stored in destination datasource or source datasource.
 *
 */
public class CkptAccessor4DB extends CkptAccessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CkptAccessor4DB.class);

    /**
     * The version 1 layout stores the SCN in COMMITTED_SCN and has no commit time column; versions
     * 2 and 3 use COMMITTED_TX_SCN plus COMMITTED_TX_TIME.
     */
    private static final String INIT_SQL_STRING_V1 = "insert into LOGICREP_PROGRESS(ID,COMMITTED_SCN,LOGPOINT,UPDATE_TIME)"
            + " values (?,?,?,sysdate)";

    private static final String INIT_SQL_STRING_V2 = "insert into LOGICREP_PROGRESS"
            + "(ID,COMMITTED_TX_SCN,COMMITTED_TX_TIME,LOGPOINT,UPDATE_TIME) values (?,?,?,?,sysdate)";

    private static final String GET_SQL_STRING_V1 = "select COMMITTED_SCN,LOGPOINT from LOGICREP_PROGRESS where ID=?";

    private static final String GET_SQL_STRING_V2 = "select COMMITTED_TX_SCN,LOGPOINT from LOGICREP_PROGRESS where ID=?";

    private static final String PUT_SQL_STRING_V1 = "update LOGICREP_PROGRESS set COMMITTED_SCN=?,LOGPOINT=?,"
            + "UPDATE_TIME=sysdate where ID=?";

    private static final String PUT_SQL_STRING_V2 = "update LOGICREP_PROGRESS set COMMITTED_TX_SCN=?,"
            + "COMMITTED_TX_TIME=?,LOGPOINT=?,UPDATE_TIME=sysdate where ID=?";

    /**
     * Counts the catalog columns of one table, given the owner's user number and the table number
     * found by GET_UID_TID.
     */
    private static final String GET_COLUMN_COUNT = "SELECT COUNT(*) FROM SYS.SYS_COLUMNS WHERE USER#=? AND TABLE#=?";

    private static final String ADD_COLUMN_SQL = "ALTER TABLE LOGICREP_PROGRESS ADD (INSERT_NUM BIGINT DEFAULT 0, "
            + "UPDATE_NUM BIGINT DEFAULT 0,DELETE_NUM BIGINT DEFAULT 0)";

    private static final String PUT_SQL_STRING_V3 = "update LOGICREP_PROGRESS set COMMITTED_TX_SCN=?,"
        + "COMMITTED_TX_TIME=?,LOGPOINT=?,UPDATE_TIME=sysdate,INSERT_NUM=?,UPDATE_NUM=?,DELETE_NUM=? where ID=?";

    private static final String GET_SQL_STRING_V3 = "select COMMITTED_TX_SCN,LOGPOINT,INSERT_NUM,UPDATE_NUM,DELETE_NUM"
        + " from LOGICREP_PROGRESS where ID=?";

    private static final String GET_UID_TID = "SELECT T.USER#,T.ID FROM SYS.SYS_TABLES T,SYS.SYS_USERS U "
        + "WHERE T.USER#=U.ID AND T.NAME='LOGICREP_PROGRESS' AND U.NAME=?";

    /**
     * The static settings below stay at these defaults until init runs, and each init overwrites
     * them for all instances.
     */
    private static CheckpointLocation ckptLocation = CheckpointLocation.SRC_DB;

    private static CheckpointVersion ckptVersion = CheckpointVersion.VERSION_3;

    private static String dsName = null;

    private static String processId = null;

    private static String usrNameOfProgress = null;


    /**
     * Chooses which SQL column set put, get, clear and initRecord use.
     */
    private enum CheckpointVersion {
        VERSION_1,
        VERSION_2,
        VERSION_3
    }

    private enum CheckpointLocation {
        SRC_DB,
        DST_DB
    }

    /**
     * Returns an accessor that is ready to use, since init has already read the configuration and,
     * for version 3, may have altered the progress table.
     */
    public static CkptAccessor4DB getAccessor() throws Exception {
        CkptAccessor4DB accessor = new CkptAccessor4DB();
        accessor.init();
        return accessor;
    }

    @Override
    public void put(CheckPoint ckpt) throws Exception {
        Connection conn = getConnection();

        PreparedStatement putStmt = null;

        try {

            // The same SCN feeds the SCN column, the derived commit time and the local file copy.
            long scn = ckpt.getLatestCommittedTrxScn();

            switch (ckptVersion) {
                case VERSION_1:
                    putStmt = conn.prepareStatement(PUT_SQL_STRING_V1);
                    putStmt.setLong(1, scn);
                    putStmt.setString(2, RepOptions.makeLogPointStr(ckpt.getOldestLogPoint()));
                    putStmt.setString(3, processId);
                    putStmt.execute();
                    break;
                case VERSION_2:
                    putStmt = conn.prepareStatement(PUT_SQL_STRING_V2);
                    putStmt.setLong(1, scn);
                    putStmt.setTimestamp(2, TimeUtil.scn2Timestamp(scn));
                    putStmt.setString(3, RepOptions.makeLogPointStr(ckpt.getOldestLogPoint()));
                    putStmt.setString(4, processId);
                    putStmt.execute();
                    break;
                case VERSION_3:
                    putStmt = conn.prepareStatement(PUT_SQL_STRING_V3);
                    putStmt.setLong(1, scn);
                    putStmt.setTimestamp(2, TimeUtil.scn2Timestamp(scn));
                    putStmt.setString(3, RepOptions.makeLogPointStr(ckpt.getOldestLogPoint()));
                    LogEntryBuffer logEntryBuffer = LogEntryBuffer.getInstance();
                    // The stored counters are the checkpoint's own counts plus the buffer's
                    // counts. For example, insertNum 100 with 20 buffered inserts writes 120, and
                    // get then returns 120 - 20 = 100 while the buffer still holds 20.
                    putStmt.setLong(4, ckpt.getInsertNum() + logEntryBuffer.getInsertCount());
                    putStmt.setLong(5, ckpt.getUpdateNum() + logEntryBuffer.getUpdateCount());
                    putStmt.setLong(6, ckpt.getDeleteNum() + logEntryBuffer.getDeleteCount());
                    putStmt.setString(7, processId);
                    putStmt.execute();
                    break;
                default:
                    break;
            }
            // Runs after the database update, and only if that update did not throw. A failure
            // writing the file is logged inside doubleWrite2File and does not fail put.
            doubleWrite2File(scn, ckpt, processId);
        } finally {
            CloseResourceUtil.closePrepareStmt(putStmt);
            CloseResourceUtil.closeConnection(conn);
        }
    }

    @Override
    public CheckPoint get() throws Exception {
        Connection conn = getConnection();

        PreparedStatement getStmt = null;
        ResultSet rs = null;

        try {
            switch (ckptVersion) {
                case VERSION_1:
                    getStmt = conn.prepareStatement(GET_SQL_STRING_V1);
                    break;
                case VERSION_2:
                    getStmt = conn.prepareStatement(GET_SQL_STRING_V2);
                    break;
                default:
                    getStmt = conn.prepareStatement(GET_SQL_STRING_V3);
                    break;
            }
            // The replication name set by init is the row key for every statement in this class.
            getStmt.setString(1, processId);
            rs = getStmt.executeQuery();

            // With no row for this ID, neither branch matches and control falls through to create
            // the row.
            if ((ckptVersion == CheckpointVersion.VERSION_1 || ckptVersion == CheckpointVersion.VERSION_2)
                && rs.next()) {
                LogPointImpl logPoint = RepOptions.parseLogPoint(rs.getString(2));
                CheckPoint ckpt = new CheckPoint();
                ckpt.setLatestCommittedTrxScn(rs.getLong(1));
                ckpt.setOldestLogPoint(logPoint);
                return ckpt;
            } else if (ckptVersion == CheckpointVersion.VERSION_3 && rs.next()) {
                LogPointImpl logPoint = RepOptions.parseLogPoint(rs.getString(2));
                CheckPoint ckpt = new CheckPoint();
                ckpt.setLatestCommittedTrxScn(rs.getLong(1));
                ckpt.setOldestLogPoint(logPoint);
                // put adds the log entry buffer's counts to the stored totals, so they are taken
                // out here: read again after a reload, the totals are not counted twice
                LogEntryBuffer logEntryBuffer = LogEntryBuffer.getInstance();
                ckpt.setInsertNum(rs.getLong(3) - logEntryBuffer.getInsertCount());
                ckpt.setUpdateNum(rs.getLong(4) - logEntryBuffer.getUpdateCount());
                ckpt.setDeleteNum(rs.getLong(5) - logEntryBuffer.getDeleteCount());
                return ckpt;
            }

            // Inserts an empty row so that later put and clear updates have a row to change. get's
            // own connection is still open here, so this step holds a second pooled connection for
            // a moment. The returned CheckPoint is a new, unset object.
            initRecord();
            return new CheckPoint();
        } finally {
            CloseResourceUtil.closeConnectionResource(conn, getStmt, rs);
        }
    }

    @Override
    public void init() throws Exception {
        // processId must be set before the other steps, because every later statement binds it as
        // the row ID.
        processId = RepOptions.getRepName();
        // The location must be set before the version, because initCkptVersion may call
        // alterProgressTable, which needs dsName and usrNameOfProgress.
        initCkptLocation();
        initCkptVersion();
    }

    /**
     * Nothing is held between calls, since each method opens and closes its own connection.
     */
    @Override
    public void close() {
    }

    private void initRecord() throws Exception {
        Connection conn = getConnection();

        PreparedStatement initStmt = null;

        try {
            // Every version other than 1 inserts with the version 2 statement. Under version 3 the
            // counter columns are not named, so they take their column defaults.
            if (ckptVersion == CheckpointVersion.VERSION_1) {
                initStmt = conn.prepareStatement(INIT_SQL_STRING_V1);
                initStmt.setString(1, processId);
                // SCN -1 with an empty log point is the same empty value that clear writes.
                initStmt.setLong(2, -1);
                initStmt.setString(3, "");
            } else {
                initStmt = conn.prepareStatement(INIT_SQL_STRING_V2);
                initStmt.setString(1, processId);
                initStmt.setLong(2, -1);
                initStmt.setTimestamp(3, null);
                initStmt.setString(4, "");
            }
            initStmt.execute();
        } finally {
            CloseResourceUtil.closePrepareStmt(initStmt);
            CloseResourceUtil.closeConnection(conn);
        }
    }

    @Override
    public void clear() throws Exception {
        Connection conn = getConnection();

        PreparedStatement putStmt = null;

        try {
            // Resets the row in place to SCN -1, an empty log point and a null time, with zeroed
            // counters under version 3. The local control file is left as it is.
            if (ckptVersion == CheckpointVersion.VERSION_1) {
                putStmt = conn.prepareStatement(PUT_SQL_STRING_V1);
                putStmt.setLong(1, -1);
                putStmt.setString(2, "");
                putStmt.setString(3, processId);
            } else if (ckptVersion == CheckpointVersion.VERSION_2) {
                putStmt = conn.prepareStatement(PUT_SQL_STRING_V2);
                putStmt.setLong(1, -1);
                putStmt.setTimestamp(2, null);
                putStmt.setString(3, "");
                putStmt.setString(4, processId);
            } else {
                putStmt = conn.prepareStatement(PUT_SQL_STRING_V3);
                putStmt.setLong(1, -1);
                putStmt.setTimestamp(2, null);
                putStmt.setString(3, "");
                putStmt.setLong(4, 0);
                putStmt.setLong(5, 0);
                putStmt.setLong(6, 0);
                putStmt.setString(7, processId);
            }
            putStmt.execute();
        } finally {
            CloseResourceUtil.closePrepareStmt(putStmt);
            CloseResourceUtil.closeConnection(conn);
        }
    }

    private Connection getConnection() throws Exception {

        Connection conn = null;
        // The pool is chosen by the location that init stored and is keyed by dsName. Before init
        // runs, dsName is still null.
        if (ckptLocation == CheckpointLocation.SRC_DB) {
            conn = GSConnectionPools.getInstance().getConnection(dsName);
        } else if (ckptLocation == CheckpointLocation.DST_DB) {
            conn = DSTConnectionPools.getInstance().getConnection(dsName);
        }
        // A null connection, whether from a pool or from an unset location, becomes a
        // LogicrepExceptionImpl, so callers never get a null connection.
        if (conn == null) {
            LOGGER.error("{} failed to get connection to {} when clearing checkpoint.",
                    LogicRepErrorCode.ERR_DB_CONNECT_FAILED, RepOptions.getSrcDSName());

            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DB_CONNECT_FAILED
                    + "failed to get connection to " + RepOptions.getSrcDSName()
                    + " when clearing checkpoint");
        }
        return conn;
    }

    private void alterProgressTable() throws Exception {
        Connection conn = getConnection();
        PreparedStatement countStmt = null;
        PreparedStatement alterPstmt = null;
        PreparedStatement pstmt = null;
        ResultSet res = null;
        int columnCount = 0;

        try {
            // Looks up the owner's user number and the table number of LOGICREP_PROGRESS under the
            // configured data source user. If no row matches, both stay 0.
            pstmt = conn.prepareStatement(GET_UID_TID);
            pstmt.setString(1, usrNameOfProgress);
            res = pstmt.executeQuery();
            int uid = 0;
            int tid = 0;
            if (res.next()) {
                uid = res.getInt(1);
                tid = res.getInt(2);
            }
            countStmt = conn.prepareStatement(GET_COLUMN_COUNT);
            countStmt.setInt(1, uid);
            countStmt.setInt(2, tid);
            res = countStmt.executeQuery();
            if (res.next()) {
                columnCount = res.getInt(1);
            }
            // a progress table with only 5 columns still lacks the counter columns
            if (columnCount == 5) {
                alterPstmt = conn.prepareStatement(ADD_COLUMN_SQL);
                alterPstmt.execute();
            }
        } finally {
            CloseResourceUtil.closePrepareStmt(pstmt);
            CloseResourceUtil.closePrepareStmt(alterPstmt);
            CloseResourceUtil.closePrepareStmt(countStmt);
            CloseResourceUtil.closeConnection(conn);
            CloseResourceUtil.closeResultset(res);
        }
    }

    private void initCkptLocation() {
        DatasourceInfoCache datasourceInfoCache = DatasourceInfoCache.getInstance();
        // Only the value "destinationdb", in any case, selects the destination database. Any other
        // value, or no value at all, selects the source.
        if ("destinationdb".equalsIgnoreCase(ConfigManager.getString("checkpoint.location"))) {
            ckptLocation = CheckpointLocation.DST_DB;
            dsName = RepOptions.getDstDSName();
            DataSourceInfoImpl dsInfo = datasourceInfoCache.getDstDatasourceInfo();
            // The user name is upper-cased before it is bound to U.NAME in GET_UID_TID.
            usrNameOfProgress = dsInfo.getString("ds.username").toUpperCase();
        } else {
            ckptLocation = CheckpointLocation.SRC_DB;
            dsName = RepOptions.getSrcDSName();
            DataSourceInfoImpl dsInfo = datasourceInfoCache.getSrcDatasourceInfo();
            usrNameOfProgress = dsInfo.getString("ds.username").toUpperCase();
        }
    }

    /**
     * Selects the checkpoint table version; for version 3 the progress table gets the counter columns if missing.
     *
     */
    private void initCkptVersion() throws Exception {
        String tableVersion = ConfigManager.getString("checkpoint.table.version");
        // "v1" and "v2" are matched ignoring case. Any other value, or no value at all, means
        // version 3.
        if ("v1".equalsIgnoreCase(tableVersion)) {
            ckptVersion = CheckpointVersion.VERSION_1;
        } else if ("v2".equalsIgnoreCase(tableVersion)) {
            ckptVersion = CheckpointVersion.VERSION_2;
        } else {
            ckptVersion = CheckpointVersion.VERSION_3;
            alterProgressTable();
        }
    }


    /**
     * Overwrites <jar path>/ctrl/ckpt.<replication name> with four lines: the ID, the SCN, the
     * timestamp derived from that SCN, and the log point string. Every exception is caught and
     * logged as a warning.
     */
    private void doubleWrite2File(long scn, CheckPoint ckpt, String id) {
        createCtrlDir();

        File file = new File(RepOptions.getJarPath() + File.separator + "ctrl"
            + File.separator + "ckpt." + RepOptions.getRepName());

        BufferedWriter out = null;

        try {
            file.createNewFile();
            out = new BufferedWriter(new FileWriter(file));
            String lineSep = System.lineSeparator();
            StringBuilder stringBuilder = new StringBuilder(256);
            stringBuilder.append(id).append(lineSep)
                .append(scn).append(lineSep)
                .append(TimeUtil.scn2Timestamp(scn)).append(lineSep)
                .append(RepOptions.makeLogPointStr(ckpt.getOldestLogPoint()));
            out.write(stringBuilder.toString());
            out.flush();
        } catch (Exception e) {
            LOGGER.warn("failed to write checkpoint to local file: ", e);
        } finally {
            CloseResourceUtil.closeStream(out);
        }
    }

    /**
     * Creates the ctrl directory, including missing parents, only when it does not exist yet. If
     * mkdirs fails, opening the writer in doubleWrite2File fails, and that failure is logged
     * there.
     */
    private void createCtrlDir() {
        File dir = new File(RepOptions.getJarPath() + File.separator + "ctrl" + File.separator);
        if (dir.exists()) {
            return;
        } else {
            dir.mkdirs();
        }
    }
}
