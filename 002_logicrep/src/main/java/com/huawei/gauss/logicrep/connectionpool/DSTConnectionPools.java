/*
 * Keeps one HikariCP pool per destination data source name in a static map and hands out
 * connections from it. createDatasource reads the destination configuration from
 * DatasourceInfoCache and builds a pool through dataSourceConfig, which ends with the inherited
 * SSL setup, then stores it. getConnection later looks the pool up by name. The map and the
 * success counter are static, so they are shared by every caller of the lazily created instance.
 */
package com.huawei.gauss.logicrep.connectionpool;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.metadatacache.DataSourceInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.om.Aes256Algorithm;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 连接池配置
 */
public class DSTConnectionPools extends ConnPoolCommon {
    private static final Logger LOGGER = LoggerFactory.getLogger(DSTConnectionPools.class);
    /**
     * Used when "ds.validation.timeout" is absent; 30000 ms is 30 seconds.
     */
    private static final Long VALID_QUERY_TIMEOUT = 30000L;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day, used when "ds.max.life.time" is
     * absent.
     */
    private static final Long MAX_LIFE_TIME = 24L * 60L * 60L * 1000L;

    private static DSTConnectionPools connPoolInstance = null;
    /**
     * 缓存连接池,初始化容量为1
     */
    private static HashMap<String, HikariDataSource> basicDatasources = new HashMap<>(ConnectionConst.DEFAULT_DATASOURCE_LIST_NUM);
    /**
     * 连接分配次数
     */
    private static AtomicLong connApplyCount = new AtomicLong();

    private DSTConnectionPools() {
    }

    public static DSTConnectionPools getInstance() {
        if (connPoolInstance == null) {
            connPoolInstance = new DSTConnectionPools();
        }
        return connPoolInstance;
    }

    public void createDatasource() throws Exception {
        DataSourceInfoImpl dstDatasourceInfo = DatasourceInfoCache.getInstance().getDstDatasourceInfo();
        try {
            // A pool already stored under this name is kept as it is, so a second call neither
            // rebuilds it nor applies changed settings.
            if (basicDatasources.get(dstDatasourceInfo.getDsName()) == null) {
                HikariDataSource dataSource = dataSourceConfig(dstDatasourceInfo);
                basicDatasources.put(dstDatasourceInfo.getDsName(), dataSource);
            }
        } catch (Exception e) {
            LOGGER.error("{} failed to create connection pool for {}, error message is:{}.",
                    LogicRepErrorCode.ERR_CREATE_DBPOOL_FAILED, dstDatasourceInfo.getDsName(), e.getMessage());
            // Any failure, such as a bad password or an unparsable timeout, is rethrown as
            // LogicrepExceptionImpl, whose message is the error code followed directly by the
            // text.
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_CREATE_DBPOOL_FAILED
                    + "failed to create connection pool for " + dstDatasourceInfo.getDsName() + ", error message is:"
                    + e.getMessage());
        }
    }

    private HikariDataSource dataSourceConfig(DataSourceInfoImpl dsInfo) throws Exception {
        HikariDataSource basicDataSource = new HikariDataSource();
        basicDataSource.setJdbcUrl(dsInfo.getString("ds.url"));
        Aes256Algorithm aes256Algorithm = Aes256Algorithm.getInstance();
        if (dsInfo.getString("ds.type").equalsIgnoreCase(ConnectionConst.getOraDstype())) {
            basicDataSource.setDriverClassName(ConnectionConst.getOraDriverName());
        } else if (dsInfo.getString("ds.type").equalsIgnoreCase(ConnectionConst.getGaussDstype())) {
            basicDataSource.setDriverClassName(ConnectionConst.getGaussDriverName());
        }
        basicDataSource.setUsername(dsInfo.getString("ds.username"));
        basicDataSource.setPassword(aes256Algorithm.decryptPassword(dsInfo.getString("ds.passwd")));
        basicDataSource.setMinimumIdle(dsInfo.getInt("min.idle"));
        basicDataSource.setMaximumPoolSize(dsInfo.getInt("max.active"));
        basicDataSource.setConnectionTestQuery(dsInfo.getString("ds.available.query.sql"));
        String timeout = dsInfo.getString("ds.validation.timeout");
        if (timeout == null) {
            basicDataSource.setValidationTimeout(VALID_QUERY_TIMEOUT);
        } else {
            // A non-numeric value throws NumberFormatException, which createDatasource turns into
            // LogicrepExceptionImpl.
            basicDataSource.setValidationTimeout(Long.parseLong(timeout));
        }
        String lifeTime = dsInfo.getString("ds.max.life.time");
        if (lifeTime == null) {
            basicDataSource.setMaxLifetime(MAX_LIFE_TIME);
        } else {
            basicDataSource.setMaxLifetime(Long.parseLong(lifeTime));
        }
        // 配置SSL连接
        setSslProp(dsInfo, basicDataSource);
        return basicDataSource;
    }

    /**
     * The name must have been registered by createDatasource first. A SQLException is logged and
     * null is returned, so callers must check the result.
     */
    public Connection getConnection(String dstName) {
        Connection conn = null;
        try {
            conn = basicDatasources.get(dstName).getConnection();
            // Counted only on success.
            connApplyCount.incrementAndGet();
        } catch (SQLException e) {
            LOGGER.error("{} get connection from connection pool failed, dstName={}.",
                    LogicRepErrorCode.ERR_DB_CONNECT_FAILED, dstName, e);
        }
        return conn;
    }

    /**
     * Counts connections handed out successfully since the class was loaded; failed requests are
     * not counted.
     */
    public static long getConnApplyCount() {
        return connApplyCount.get();
    }
}
