/*
 * Stand-in for the source database driver's multi-SQL statement (GaussConnectionImpl's
 * prepareStatement()): addMulti(sql) queues a new sub-statement and makes it current; the setters,
 * addBatch and the other statement calls act on the current one, with parameter indexes counted
 * within its SQL; executeBatch runs every queued sub-statement's rows in the order queued, on the
 * connection's transaction, and then empties the queue. close() drops what was never run.
 * GaussConnectionImpl's prepareStatement(sql) gives one of a single sub-statement that stays.
 */
package com.huawei.gauss.jdbc.inner;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.h2.api.ErrorCode;

public class GaussPrepareStmtImpl implements PreparedStatement {
    private final GaussConnectionImpl conn;

    private final boolean multi;

    /**
     * The queued sub-statements, each with whether its SQL was "insert ignore".
     */
    private final Map<PreparedStatement, Boolean> stmts = new LinkedHashMap<>();

    /**
     * In a multi statement this is null until the first addMulti, so a setter or execute call made
     * before then throws NullPointerException, not the SQLException a JDBC statement gives.
     */
    private PreparedStatement cur;

    GaussPrepareStmtImpl(GaussConnectionImpl conn) {
        this.conn = conn;
        this.multi = true;
    }

    GaussPrepareStmtImpl(GaussConnectionImpl conn, String sql) throws SQLException {
        this.conn = conn;
        this.multi = false;
        addMulti(sql);
    }

    public void addMulti(String sql) throws SQLException {
        cur = conn.prepareH2(sql);
        stmts.put(cur, GaussConnectionImpl.isInsertIgnore(sql));
    }

    @Override
    public void addBatch() throws SQLException {
        cur.addBatch();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        int[] counts = new int[0];
        try {
            for (Map.Entry<PreparedStatement, Boolean> stmt : stmts.entrySet()) {
                counts = IntStream.concat(IntStream.of(counts), IntStream.of(executeBatch(stmt))).toArray();
            }
        } finally {
            // In multi mode, executeBatch closes every queued H2 statement and empties the queue
            // whether or not it fails, which a JDBC PreparedStatement's executeBatch does not do.
            // The object still accepts a new addMulti afterwards.
            if (multi) {
                close();
            }
        }
        return counts;
    }

    @Override
    public boolean execute() throws SQLException {
        try {
            return cur.execute();
        } catch (SQLException e) {
            checkDuplicate(e, stmts.get(cur));
            return false;
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        try {
            return cur.executeUpdate();
        } catch (SQLException e) {
            checkDuplicate(e, stmts.get(cur));
            return 0;
        }
    }

    /**
     * Closes only the queued H2 statements and empties the queue. Unlike a closed JDBC statement,
     * this object still accepts addMulti afterwards, and calls passed to the current sub-statement
     * reach H2's closed statement.
     */
    @Override
    public void close() throws SQLException {
        for (PreparedStatement stmt : stmts.keySet()) {
            stmt.close();
        }
        stmts.clear();
    }

    private static int[] executeBatch(Map.Entry<PreparedStatement, Boolean> stmt) throws SQLException {
        try {
            return stmt.getKey().executeBatch();
        } catch (BatchUpdateException e) {
            checkDuplicate(e, stmt.getValue());
            return e.getUpdateCounts();
        }
    }

    /**
     * Returns when every error in the chain is a duplicate key and the SQL was "insert ignore";
     * throws otherwise, a duplicate key error with "ORA-00001" in its message.
     */
    private static void checkDuplicate(SQLException e, boolean insertIgnore) throws SQLException {
        boolean duplicate = true;
        for (SQLException next = e; next != null; next = next.getNextException()) {
            duplicate &= next.getErrorCode() == ErrorCode.DUPLICATE_KEY_1;
        }
        if (!duplicate) {
            throw e;
        }
        if (!insertIgnore) {
            throw new SQLException("ORA-00001: unique constraint violated: " + e.getMessage(), e.getSQLState(),
                    e.getErrorCode(), e);
        }
    }

    // The rest acts on the current sub-statement.
    @Override public <T> T unwrap(Class<T> x) throws SQLException { return cur.unwrap(x); }
    @Override public Connection getConnection() throws SQLException { return cur.getConnection(); }
    @Override public ParameterMetaData getParameterMetaData() throws SQLException { return cur.getParameterMetaData(); }
    @Override public ResultSet executeQuery() throws SQLException { return cur.executeQuery(); }
    @Override public ResultSet executeQuery(String x) throws SQLException { return cur.executeQuery(x); }
    @Override public ResultSet getGeneratedKeys() throws SQLException { return cur.getGeneratedKeys(); }
    @Override public ResultSet getResultSet() throws SQLException { return cur.getResultSet(); }
    @Override public ResultSetMetaData getMetaData() throws SQLException { return cur.getMetaData(); }
    @Override public SQLWarning getWarnings() throws SQLException { return cur.getWarnings(); }
    @Override public boolean execute(String x) throws SQLException { return cur.execute(x); }
    @Override public boolean execute(String x, String[] y) throws SQLException { return cur.execute(x, y); }
    @Override public boolean execute(String x, int y) throws SQLException { return cur.execute(x, y); }
    @Override public boolean execute(String x, int[] y) throws SQLException { return cur.execute(x, y); }
    @Override public boolean getMoreResults() throws SQLException { return cur.getMoreResults(); }
    @Override public boolean getMoreResults(int x) throws SQLException { return cur.getMoreResults(x); }
    @Override public boolean isCloseOnCompletion() throws SQLException { return cur.isCloseOnCompletion(); }
    @Override public boolean isClosed() throws SQLException { return cur.isClosed(); }
    @Override public boolean isPoolable() throws SQLException { return cur.isPoolable(); }
    @Override public boolean isWrapperFor(Class<?> x) throws SQLException { return cur.isWrapperFor(x); }
    @Override public int executeUpdate(String x) throws SQLException { return cur.executeUpdate(x); }
    @Override public int executeUpdate(String x, String[] y) throws SQLException { return cur.executeUpdate(x, y); }
    @Override public int executeUpdate(String x, int y) throws SQLException { return cur.executeUpdate(x, y); }
    @Override public int executeUpdate(String x, int[] y) throws SQLException { return cur.executeUpdate(x, y); }
    @Override public int getFetchDirection() throws SQLException { return cur.getFetchDirection(); }
    @Override public int getFetchSize() throws SQLException { return cur.getFetchSize(); }
    @Override public int getMaxFieldSize() throws SQLException { return cur.getMaxFieldSize(); }
    @Override public int getMaxRows() throws SQLException { return cur.getMaxRows(); }
    @Override public int getQueryTimeout() throws SQLException { return cur.getQueryTimeout(); }
    @Override public int getResultSetConcurrency() throws SQLException { return cur.getResultSetConcurrency(); }
    @Override public int getResultSetHoldability() throws SQLException { return cur.getResultSetHoldability(); }
    @Override public int getResultSetType() throws SQLException { return cur.getResultSetType(); }
    @Override public int getUpdateCount() throws SQLException { return cur.getUpdateCount(); }
    @Override public void addBatch(String x) throws SQLException { cur.addBatch(x); }
    @Override public void cancel() throws SQLException { cur.cancel(); }
    @Override public void clearBatch() throws SQLException { cur.clearBatch(); }
    @Override public void clearParameters() throws SQLException { cur.clearParameters(); }
    @Override public void clearWarnings() throws SQLException { cur.clearWarnings(); }
    @Override public void closeOnCompletion() throws SQLException { cur.closeOnCompletion(); }
    @Override public void setArray(int i, Array x) throws SQLException { cur.setArray(i, x); }
    @Override public void setAsciiStream(int i, InputStream x) throws SQLException { cur.setAsciiStream(i, x); }
    @Override public void setAsciiStream(int i, InputStream x, int y) throws SQLException {
        cur.setAsciiStream(i, x, y);
    }
    @Override public void setAsciiStream(int i, InputStream x, long y) throws SQLException {
        cur.setAsciiStream(i, x, y);
    }
    @Override public void setBigDecimal(int i, BigDecimal x) throws SQLException { cur.setBigDecimal(i, x); }
    @Override public void setBinaryStream(int i, InputStream x) throws SQLException { cur.setBinaryStream(i, x); }
    @Override public void setBinaryStream(int i, InputStream x, int y) throws SQLException {
        cur.setBinaryStream(i, x, y);
    }
    @Override public void setBinaryStream(int i, InputStream x, long y) throws SQLException {
        cur.setBinaryStream(i, x, y);
    }
    @Override public void setBlob(int i, Blob x) throws SQLException { cur.setBlob(i, x); }
    @Override public void setBlob(int i, InputStream x) throws SQLException { cur.setBlob(i, x); }
    @Override public void setBlob(int i, InputStream x, long y) throws SQLException { cur.setBlob(i, x, y); }
    @Override public void setBoolean(int i, boolean x) throws SQLException { cur.setBoolean(i, x); }
    @Override public void setByte(int i, byte x) throws SQLException { cur.setByte(i, x); }
    @Override public void setBytes(int i, byte[] x) throws SQLException { cur.setBytes(i, x); }
    @Override public void setCharacterStream(int i, Reader x) throws SQLException { cur.setCharacterStream(i, x); }
    @Override public void setCharacterStream(int i, Reader x, int y) throws SQLException {
        cur.setCharacterStream(i, x, y);
    }
    @Override public void setCharacterStream(int i, Reader x, long y) throws SQLException {
        cur.setCharacterStream(i, x, y);
    }
    @Override public void setClob(int i, Clob x) throws SQLException { cur.setClob(i, x); }
    @Override public void setClob(int i, Reader x) throws SQLException { cur.setClob(i, x); }
    @Override public void setClob(int i, Reader x, long y) throws SQLException { cur.setClob(i, x, y); }
    @Override public void setCursorName(String x) throws SQLException { cur.setCursorName(x); }
    @Override public void setDate(int i, Date x) throws SQLException { cur.setDate(i, x); }
    @Override public void setDate(int i, Date x, Calendar y) throws SQLException { cur.setDate(i, x, y); }
    @Override public void setDouble(int i, double x) throws SQLException { cur.setDouble(i, x); }
    @Override public void setEscapeProcessing(boolean x) throws SQLException { cur.setEscapeProcessing(x); }
    @Override public void setFetchDirection(int x) throws SQLException { cur.setFetchDirection(x); }
    @Override public void setFetchSize(int x) throws SQLException { cur.setFetchSize(x); }
    @Override public void setFloat(int i, float x) throws SQLException { cur.setFloat(i, x); }
    @Override public void setInt(int i, int x) throws SQLException { cur.setInt(i, x); }
    @Override public void setLong(int i, long x) throws SQLException { cur.setLong(i, x); }
    @Override public void setMaxFieldSize(int x) throws SQLException { cur.setMaxFieldSize(x); }
    @Override public void setMaxRows(int x) throws SQLException { cur.setMaxRows(x); }
    @Override public void setNCharacterStream(int i, Reader x) throws SQLException { cur.setNCharacterStream(i, x); }
    @Override public void setNCharacterStream(int i, Reader x, long y) throws SQLException {
        cur.setNCharacterStream(i, x, y);
    }
    @Override public void setNClob(int i, NClob x) throws SQLException { cur.setNClob(i, x); }
    @Override public void setNClob(int i, Reader x) throws SQLException { cur.setNClob(i, x); }
    @Override public void setNClob(int i, Reader x, long y) throws SQLException { cur.setNClob(i, x, y); }
    @Override public void setNString(int i, String x) throws SQLException { cur.setNString(i, x); }
    @Override public void setNull(int i, int x) throws SQLException { cur.setNull(i, x); }
    @Override public void setNull(int i, int x, String y) throws SQLException { cur.setNull(i, x, y); }
    @Override public void setObject(int i, Object x) throws SQLException { cur.setObject(i, x); }
    @Override public void setObject(int i, Object x, int y) throws SQLException { cur.setObject(i, x, y); }
    @Override public void setObject(int i, Object x, int y, int z) throws SQLException { cur.setObject(i, x, y, z); }
    @Override public void setPoolable(boolean x) throws SQLException { cur.setPoolable(x); }
    @Override public void setQueryTimeout(int x) throws SQLException { cur.setQueryTimeout(x); }
    @Override public void setRef(int i, Ref x) throws SQLException { cur.setRef(i, x); }
    @Override public void setRowId(int i, RowId x) throws SQLException { cur.setRowId(i, x); }
    @Override public void setSQLXML(int i, SQLXML x) throws SQLException { cur.setSQLXML(i, x); }
    @Override public void setShort(int i, short x) throws SQLException { cur.setShort(i, x); }
    @Override public void setString(int i, String x) throws SQLException { cur.setString(i, x); }
    @Override public void setTime(int i, Time x) throws SQLException { cur.setTime(i, x); }
    @Override public void setTime(int i, Time x, Calendar y) throws SQLException { cur.setTime(i, x, y); }
    @Override public void setTimestamp(int i, Timestamp x) throws SQLException { cur.setTimestamp(i, x); }
    @Override public void setTimestamp(int i, Timestamp x, Calendar y) throws SQLException {
        cur.setTimestamp(i, x, y);
    }
    @Override public void setURL(int i, URL x) throws SQLException { cur.setURL(i, x); }
    @Override public void setUnicodeStream(int i, InputStream x, int y) throws SQLException {
        cur.setUnicodeStream(i, x, y);
    }
}
