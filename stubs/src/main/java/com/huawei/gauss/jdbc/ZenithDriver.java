/*
 * Stand-in for the source database's JDBC driver. It accepts jdbc:<scheme>:@host:port, with
 * anything after the port ignored, and connects to the stand-in database server at that host and
 * port: an H2 1.4.200 TCP server (see StandInServer) in Oracle mode. Its connections are
 * GaussConnectionImpl.
 */
package com.huawei.gauss.jdbc;

import com.huawei.gauss.jdbc.inner.GaussConnectionImpl;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZenithDriver implements Driver {
    private static final Pattern URL_PATTERN = Pattern.compile("jdbc:\\w+:@([^:/]+):(\\d+)(/.*)?");

    static {
        try {
            DriverManager.registerDriver(new ZenithDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher matcher = URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            return null;
        }
        // Only the login goes on: H2 knows none of the other properties, such as the SSL ones.
        Properties login = new Properties();
        login.setProperty("user", info.getProperty("user", ""));
        login.setProperty("password", info.getProperty("password", ""));
        return new GaussConnectionImpl("jdbc:h2:tcp://" + matcher.group(1) + ":" + matcher.group(2) + "/"
                + StandInServer.DB_NAME + ";MODE=Oracle", login);
    }

    @Override
    public boolean acceptsURL(String url) {
        return URL_PATTERN.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
