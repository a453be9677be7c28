/*
 * Static helpers that close JDBC results, statements and connections, close streams, and roll back
 * connections. Each one ignores a null argument and logs a failure at debug level instead of
 * throwing, so they can be called in a finally block without hiding the first exception.
 */
package com.huawei.gauss.logicrep.om;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * close jdbc resource util class, include resultset、preparestmt . connection.
 *
 */

public class CloseResourceUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloseResourceUtil.class);

    private CloseResourceUtil() {
    }


    /**
     * A failure to close is logged and swallowed, so the caller carries on.
     */
    public static void closeResultset(ResultSet res) {
        if (res != null) {
            try {
                res.close();
            } catch (SQLException e) {
                LOGGER.debug("Close resultset failed!");
            }
            res = null;
        }
    }

    public static void closePrepareStmt(PreparedStatement pstmt) {
        if (pstmt != null) {
            try {
                pstmt.close();
            } catch (SQLException e) {
                LOGGER.debug("Close preparestmt failed!");
            }
            pstmt = null;
        }
    }

    public static void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                LOGGER.debug("Close connection failed!");
            }
            conn = null;
        }
    }

    /**
     *close resource through resultset、preparestmt、connection.
     *
     * @param conn jdbc connection
     * @param pstmt jdbc preparestmt
     * @param res jdbc resultset
     */
    public static void closeConnectionResource(Connection conn, PreparedStatement pstmt, ResultSet res) {
        closeResultset(res);
        closePrepareStmt(pstmt);
        closeConnection(conn);
    }

    /**
     * close a stream.
     *
     * @param stream stream to close
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                LOGGER.debug("Close inputArg failed!");
            }
            stream = null;
        }
    }

    /**
     * Unlike the other helpers, this one also passes the exception to the debug log.
     */
    public static void closeStmt(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                LOGGER.debug("Close preparestmt failed!", e);
            }
        }
    }

    /**
     * Undoes the connection's current transaction. A null connection is ignored, and a failed
     * rollback is only logged.
     */
    public static void rollbackStmt(Connection conn) {
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                LOGGER.debug("Rollback stmt failed!");
            }
        }
    }
}
