/*
 * Holds string constants shared by the pool classes. These are the data source type names matched
 * against "ds.type", the JDBC driver class chosen for each type, and the javax.net.ssl key names.
 * Those key names are used both to look up SSL settings in a data source configuration and as the
 * property names handed to the pool.
 */
package com.huawei.gauss.logicrep.connectionpool;

public class ConnectionConst {
    /**
     * 连接池数量 目前默认为1
     */
    protected static final int DEFAULT_DATASOURCE_LIST_NUM = 1;
    /**
     * 数据库类型字符串
     */
    private static final String GAUSS_DSTYPE = "gauss";
    /**
     * Chosen by both DSTConnectionPools and GSConnectionPools when "ds.type" equals "gauss",
     * ignoring case.
     */
    private static final String GAUSS_DRIVER_NAME = "com.huawei.gauss.jdbc.ZenithDriver";
    private static final String ORA_DSTYPE = "oracle";
    /**
     * Only DSTConnectionPools selects this driver, because GSConnectionPools sets a driver class
     * only for the gauss type.
     */
    private static final String ORA_DRIVER_NAME = "oracle.jdbc.OracleDriver";

    private static final String SSL_KEY_STORE = "javax.net.ssl.keyStore";
    private static final String SSL_KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";
    private static final String SSL_KEY_STORE_PW = "javax.net.ssl.keyStorePassword";
    private static final String SSL_TRUST_STORE = "javax.net.ssl.trustStore";
    private static final String SSL_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";
    private static final String SSL_TRUST_STORE_PW = "javax.net.ssl.trustStorePassword";
    private static final String SSL_CRL_PATH = "javax.net.ssl.crl";

    /**
     * Private so the class cannot be instantiated; all access goes through the static getters.
     */
    private ConnectionConst() {
    }

    public static String getGaussDstype() {
        return GAUSS_DSTYPE;
    }

    public static String getOraDstype() {
        return ORA_DSTYPE;
    }

    public static String getGaussDriverName() {
        return GAUSS_DRIVER_NAME;
    }

    public static String getOraDriverName() {
        return ORA_DRIVER_NAME;
    }

    public static String getSslKeyStore() {
        return SSL_KEY_STORE;
    }

    public static String getSslKeyStorePw() {
        return SSL_KEY_STORE_PW;
    }

    public static String getSslTrustStore() {
        return SSL_TRUST_STORE;
    }

    public static String getSslTrustStorePw() {
        return SSL_TRUST_STORE_PW;
    }

    public static String getSslTrustStoreType() {
        return SSL_TRUST_STORE_TYPE;
    }

    public static String getSslKeyStoreType() {
        return SSL_KEY_STORE_TYPE;
    }

    public static String getSslCrlPath() {
        return SSL_CRL_PATH;
    }
}
