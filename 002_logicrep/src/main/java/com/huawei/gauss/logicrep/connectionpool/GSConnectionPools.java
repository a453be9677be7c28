/*
 * Keeps HikariCP pools for the source data source in a static map keyed by data source name.
 * createConnPools reads the source configuration from DatasourceInfoCache and builds the pool
 * once. dataSourceConfig also extracts the host part of the JDBC URL and records it through
 * RepOptions.setLocalIp before it configures the pool and its SSL properties. getConnection looks
 * the pool up by name and reports every failure as SQLException. The map and counter are static
 * and shared by all users of the lazily created instance.
 */
package com.huawei.gauss.logicrep.connectionpool;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.metadatacache.DataSourceInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.om.Aes256Algorithm;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSConnectionPools extends ConnPoolCommon {
    private static final Logger LOGGER = LoggerFactory.getLogger(GSConnectionPools.class);
    /**
     * 30 × 1000 = 30,000 ms, used when "ds.validation.timeout" is absent.
     */
    private static final long VALID_QUERY_TIMEOUT = 30L * 1000L;
    private static final long MAX_LIFE_TIME = 24L * 60L * 60L * 1000L;

    private static GSConnectionPools connPoolInstance = null;
    /**
     * 缓存连接池,初始化容量为1
     */
    private static HashMap<String, HikariDataSource> basicDatasources = new HashMap<>(ConnectionConst.DEFAULT_DATASOURCE_LIST_NUM);
    /**
     * 连接分配次数
     */
    private static AtomicLong connApplyCount = new AtomicLong();

    private GSConnectionPools() {
    }

    public static GSConnectionPools getInstance() {
        if (connPoolInstance == null) {
            connPoolInstance = new GSConnectionPools();
        }
        return connPoolInstance;
    }

    /**
     * Number of connections handed out successfully; unknown names and pool failures are not
     * counted.
     */
    public static long getConnApplyCount() {
        return connApplyCount.get();
    }

    /**
     * 创建连接池
     */
    public void createConnPools() throws Exception {
        DataSourceInfoImpl srcDatasourceInfo = DatasourceInfoCache.getInstance().getSrcDatasourceInfo();
        try {
            // An existing pool for the name is reused untouched, so repeat calls do not pick up
            // changed settings.
            if (basicDatasources.get(srcDatasourceInfo.getDsName()) == null) {
                HikariDataSource dataSource = dataSourceConfig(srcDatasourceInfo);
                basicDatasources.put(srcDatasourceInfo.getDsName(), dataSource);
            }
        } catch (Exception e) {
            LOGGER.error("{} failed to create connection pool for {}, error message is:{}.",
                    LogicRepErrorCode.ERR_CREATE_DBPOOL_FAILED, srcDatasourceInfo.getDsName(), e.getMessage());
            // Wraps any failure, including an illegal URL or an unparsable number, with the error
            // code prefixed to the message.
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_CREATE_DBPOOL_FAILED
                    + "failed to create connection pool for " + srcDatasourceInfo.getDsName() + ", error message is:"
                    + e.getMessage());
        }
    }

    /**
     * 从连接池获取连接
     */
    public Connection getConnection(String srcDsName) throws SQLException {
        Connection conn = null;
        try {
            HikariDataSource source = basicDatasources.get(srcDsName);
            // An unregistered name is turned into SQLException here, so the catch below logs and
            // rethrows it like any pool failure.
            if (source == null) {
                LOGGER.error("can not find connection pool for datasource name={}.", srcDsName);
                throw new SQLException("can not find connection pool for datasource " + srcDsName);
            }
            conn = source.getConnection();
            connApplyCount.incrementAndGet();
        } catch (SQLException e) {
            LOGGER.error("{} Get connection from connection pool failed, datasource name={}.",
                    LogicRepErrorCode.ERR_DB_CONNECT_FAILED, srcDsName, e);
            // The original exception is kept as the cause; for an unknown name it is the one
            // thrown above.
            throw new SQLException(LogicRepErrorCode.ERR_DB_CONNECT_FAILED + "Get connection from connection pool failed,"
                    + " datasource name=" + srcDsName, e);
        }
        return conn;
    }

    private HikariDataSource dataSourceConfig(DataSourceInfoImpl srcDatasourceInfo) throws Exception {
        HikariDataSource basicDataSource = new HikariDataSource();
        String url = srcDatasourceInfo.getString("ds.url");
        // The host is taken from between the first '@' and the next ':' after it; for example
        // "jdbc:zenith:@db1:1888" gives "db1". A URL without '@', or without a ':' after it, is
        // rejected.
        int indexAt = url.indexOf('@');
        if (indexAt == -1) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DBURL_INVALID + "The ds.url configuration item "
                    + "of  dsdb chapter in datasource.properties is illegal.");
        }
        String temp = url.substring(indexAt + 1);
        int indexColon = temp.indexOf(':');
        if (indexColon == -1) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_DBURL_INVALID + "The ds.url configuration item "
                    + "of  dsdb chapter in datasource.properties is illegal.");
        }
        String ip = temp.substring(0, indexColon);
        // The extracted host is stored in RepOptions before the pool is built, so it stays set
        // even if later configuration fails.
        RepOptions.setLocalIp(ip);
        basicDataSource.setJdbcUrl(url);
        // Only the gauss type gets a driver class name; other types leave it unset.
        if (srcDatasourceInfo.getString("ds.type").equalsIgnoreCase(ConnectionConst.getGaussDstype())) {
            basicDataSource.setDriverClassName(ConnectionConst.getGaussDriverName());
        }
        basicDataSource.setUsername(srcDatasourceInfo.getString("ds.username"));
        Aes256Algorithm aes256Algorithm = Aes256Algorithm.getInstance();
        basicDataSource.setPassword(aes256Algorithm.decryptPassword(srcDatasourceInfo.getString("ds.passwd")));
        basicDataSource.setMinimumIdle(srcDatasourceInfo.getInt("min.idle"));
        basicDataSource.setMaximumPoolSize(srcDatasourceInfo.getInt("max.active"));
        basicDataSource.setConnectionTestQuery(srcDatasourceInfo.getString("ds.available.query.sql"));
        String timeout = srcDatasourceInfo.getString("ds.validation.timeout");
        if (timeout == null) {
            basicDataSource.setValidationTimeout(VALID_QUERY_TIMEOUT);
        } else {
            // The value is parsed as a long; a non-numeric one throws NumberFormatException, which
            // createConnPools reports.
            basicDataSource.setValidationTimeout(Long.parseLong(timeout));
        }
        String lifeTime = srcDatasourceInfo.getString("ds.max.life.time");
        if (lifeTime == null) {
            basicDataSource.setMaxLifetime(MAX_LIFE_TIME);
        } else {
            basicDataSource.setMaxLifetime(Long.parseLong(lifeTime));
        }
        // 配置SSL连接
        setSslProp(srcDatasourceInfo, basicDataSource);
        return basicDataSource;
    }
}
