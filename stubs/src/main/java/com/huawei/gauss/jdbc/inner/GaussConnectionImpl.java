/*
 * Stand-in for the source database driver's connection: an H2 connection to the stand-in database
 * server (see ZenithDriver) that gives the statements H2 lacks their meaning. A session starts in
 * the schema named after the user, when there is one. "alter session set current_schema=X" becomes
 * "SET SCHEMA X"; in "insert ignore into ..." a duplicate key is skipped. A duplicate key error
 * carries "ORA-00001" in its message, as the real server's does. prepareStatement() with no
 * arguments gives the multi-SQL statement, on this same connection and transaction.
 */
package com.huawei.gauss.jdbc.inner;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;
import org.h2.jdbc.JdbcConnection;

public class GaussConnectionImpl extends JdbcConnection {
    private static final Pattern SET_SCHEMA = Pattern.compile(
            "(?is)\\s*alter\\s+session\\s+set\\s+current_schema\\s*=\\s*(.*)");
    private static final Pattern INSERT_IGNORE = Pattern.compile("(?is)(\\s*insert)\\s+ignore(\\s+into\\s.*)");

    public GaussConnectionImpl(String h2Url, Properties login) throws SQLException {
        super(h2Url, login);
        try {
            setSchema(login.getProperty("user").toUpperCase(Locale.ROOT));
        } catch (SQLException e) {
            if (e.getErrorCode() != ErrorCode.SCHEMA_NOT_FOUND_1) {
                throw e;
            }
        }
    }

    /**
     * The multi-SQL statement: see GaussPrepareStmtImpl.addMulti.
     */
    public PreparedStatement prepareStatement() {
        return new GaussPrepareStmtImpl(this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new GaussPrepareStmtImpl(this, sql);
    }

    static boolean isInsertIgnore(String sql) {
        return INSERT_IGNORE.matcher(sql).matches();
    }

    /**
     * Prepares the H2 statement for the given SQL, rewritten where H2 lacks it.
     */
    PreparedStatement prepareH2(String sql) throws SQLException {
        Matcher matcher = SET_SCHEMA.matcher(sql);
        if (matcher.matches()) {
            return super.prepareStatement("SET SCHEMA " + matcher.group(1));
        }
        matcher = INSERT_IGNORE.matcher(sql);
        return super.prepareStatement(matcher.matches() ? matcher.group(1) + matcher.group(2) : sql);
    }
}
