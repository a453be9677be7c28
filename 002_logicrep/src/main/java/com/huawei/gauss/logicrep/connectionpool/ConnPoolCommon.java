/*
 * Builds the SSL settings for a HikariCP pool from one data source's configuration and attaches
 * them to that pool, and both pool classes call it at the end of their pool configuration. The
 * same ConnectionConst key names are used to read each value from the configuration and to store
 * it in the pool's properties.
 */
package com.huawei.gauss.logicrep.connectionpool;

import com.huawei.gauss.logicrep.context.LogicRepContextImpl;
import com.huawei.gauss.logicrep.metadatacache.DataSourceInfoImpl;
import com.huawei.gauss.logicrep.om.Aes256Algorithm;
import com.huawei.gauss.logicrep.om.StringUtil;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

public class ConnPoolCommon {
    /**
     * The key store and the trust store are each added only when both their path and their stored
     * password are non-blank, so a path without a password is dropped silently. A missing type
     * falls back to "JKS". If decryption or checkCert throws, the exception propagates and no
     * properties reach the pool.
     */
    protected void setSslProp(DataSourceInfoImpl datasourceInfo, HikariDataSource basicDataSource) throws Exception {
        Properties sslProp = new Properties();
        String keyPath = datasourceInfo.getString(ConnectionConst.getSslKeyStore());
        String keyType = datasourceInfo.getString(ConnectionConst.getSslKeyStoreType(), "JKS");
        String keyPwd = datasourceInfo.getString(ConnectionConst.getSslKeyStorePw());
        String trustPath = datasourceInfo.getString(ConnectionConst.getSslTrustStore());
        String trustType = datasourceInfo.getString(ConnectionConst.getSslTrustStoreType(), "JKS");
        String trustPwd = datasourceInfo.getString(ConnectionConst.getSslTrustStorePw());
        String keyPw = null;
        String trustPw = null;
        try {
            LogicRepContextImpl logicRepContext = LogicRepContextImpl.getInstance();
            Aes256Algorithm aes256Algorithm = Aes256Algorithm.getInstance();
            if (!StringUtil.isBlank(keyPath) && !StringUtil.isBlank(keyPwd)) {
                keyPw = aes256Algorithm.decryptPassword(keyPwd);
                // checkCert gets the decrypted password, with the flag true here and false for the
                // trust store.
                logicRepContext.checkCert(keyPath, keyPw, keyType, true);
                sslProp.setProperty(ConnectionConst.getSslKeyStore(), keyPath);
                sslProp.setProperty(ConnectionConst.getSslKeyStorePw(), keyPw);
                sslProp.setProperty(ConnectionConst.getSslKeyStoreType(), keyType);
            }
            if (!StringUtil.isBlank(trustPath) && !StringUtil.isBlank(trustPwd)) {
                trustPw = aes256Algorithm.decryptPassword(trustPwd);
                logicRepContext.checkCert(trustPath, trustPw, trustType, false);
                sslProp.setProperty(ConnectionConst.getSslTrustStore(), trustPath);
                sslProp.setProperty(ConnectionConst.getSslTrustStorePw(), trustPw);
                sslProp.setProperty(ConnectionConst.getSslTrustStoreType(), trustType);
            }
            String crlUrl = datasourceInfo.getString(ConnectionConst.getSslCrlPath());
            if (!StringUtil.isBlank(crlUrl)) {
                sslProp.setProperty(ConnectionConst.getSslCrlPath(), crlUrl);
            }
        } finally {
            keyPw = "";
            trustPw = "";
        }
        // The properties are handed over even when empty, for example when no SSL item is
        // configured at all.
        basicDataSource.setDataSourceProperties(sslProp);
    }
}
