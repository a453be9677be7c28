/*
 * Periodically checks the SSL key store and trust store certificates of the source and destination
 * data sources until the thread is interrupted or the main process stops. The loop sleeps in short
 * ticks and counts them. It runs the checks only once the ticks add up to the configured period.
 * The source always takes the database path, and the destination takes the Kafka path when the
 * replication options select Kafka. Each path reads store paths, types and encrypted passwords and
 * hands them to the context's checkCert.
 */
package com.huawei.gauss.logicrep.worker;

import com.huawei.gauss.logicrep.connectionpool.ConnectionConst;
import com.huawei.gauss.logicrep.context.LogicRepContextImpl;
import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.metadatacache.DataSourceInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.DatasourceInfoCache;
import com.huawei.gauss.logicrep.om.Aes256Algorithm;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.om.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertChecker implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertChecker.class);
    /**
     * Length of one sleep tick in milliseconds; the check period is counted in multiples of it.
     */
    private static final int INTERVAL = 6000;

    @Override
    public void run() {
        LOGGER.info("CertChecker started, thread id={}.", Thread.currentThread().getId());
        // check period is configured in days
        long interval = ConfigManager.getCertCheckPeriod() * 86400000L;
        long count = 0L;
        // Ticks per check: a one-day period gives 86400000 / 6000 = 14400 sleeps between checks.
        long times = interval / INTERVAL;

        while (!Thread.currentThread().isInterrupted() && !ZLogCatcherMain.isStopped()) {
            try {
                Thread.sleep(INTERVAL);
                ++count;
                if (count % times != 0) {
                    continue;
                }

                // Resetting before the checks means a failed round still waits a full period; an
                // exception also skips any check after it in that round.
                count = 0L;
                DatasourceInfoCache datasourceInfoCache = DatasourceInfoCache.getInstance();
                validateDSCertExpired(datasourceInfoCache.getSrcDatasourceInfo());
                if (!RepOptions.isKafkaType()) {
                    validateDSCertExpired(datasourceInfoCache.getDstDatasourceInfo());
                } else {
                    validateKafkaCertExpired(datasourceInfoCache.getDstDatasourceInfo());
                }
            } catch (Exception e) {
                LOGGER.warn("CertChecker has exception: {}.", e.getMessage());
            } catch (Throwable e) {
                LOGGER.error("Cert Checker thread stopped due to Throwable.", e);
            }
        }

        LOGGER.info("CertChecker thread stopped.");
    }

    private void validateKafkaCertExpired(DataSourceInfoImpl datasourceInfo) throws Exception {
        String kafkaSecProtocol = datasourceInfo.getString("security.protocol");
        LogicRepContextImpl context = LogicRepContextImpl.getInstance();
        // By operator precedence this returns when the protocol is missing or is neither SSL nor
        // SASL_SSL, so plaintext Kafka setups are not checked.
        if (kafkaSecProtocol == null || !kafkaSecProtocol.equalsIgnoreCase("SSL")
                && !kafkaSecProtocol.equalsIgnoreCase("SASL_SSL")) {
            return;
        }

        // Here both passwords are decrypted through the context and both stores are checked
        // without testing for blank paths, unlike the database path.
        String keyPwd = context.decryptPassword(datasourceInfo.getString("ssl.keystore.password"));
        String keyPath = datasourceInfo.getString("ssl.keystore.location");
        String trustPath = datasourceInfo.getString("ssl.truststore.location");
        String keyType = datasourceInfo.getString("ssl.keystore.type",
                "JKS");
        String trustType = datasourceInfo.getString("ssl.truststore.type",
                "JKS");
        String trustPwd = context.decryptPassword(datasourceInfo.getString("ssl.truststore.password"));
        // The key store is passed with true and the trust store with false.
        context.checkCert(keyPath, keyPwd, keyType, true);
        context.checkCert(trustPath, trustPwd, trustType, false);
    }

    private void validateDSCertExpired(DataSourceInfoImpl datasourceInfo) throws Exception {
        String keyType = datasourceInfo.getString(ConnectionConst.getSslKeyStoreType(), "JKS");
        String keyPath = datasourceInfo.getString(ConnectionConst.getSslKeyStore());
        String trustPath = datasourceInfo.getString(ConnectionConst.getSslTrustStore());
        String keyPwd = datasourceInfo.getString(ConnectionConst.getSslKeyStorePw());
        String trustPwd = datasourceInfo.getString(ConnectionConst.getSslTrustStorePw());
        String trustType = datasourceInfo.getString(ConnectionConst.getSslTrustStoreType(), "JKS");
        String keyPw = null;
        String trustPw = null;
        LogicRepContextImpl logicRepContext = LogicRepContextImpl.getInstance();
        Aes256Algorithm aes256Algorithm = Aes256Algorithm.getInstance();
        // A store is checked only when both its path and its encrypted password are non-blank, and
        // the password is decrypted just before use; store types default to JKS.
        if (!StringUtil.isBlank(keyPath) && !StringUtil.isBlank(keyPwd)) {
            keyPw = aes256Algorithm.decryptPassword(keyPwd);
            logicRepContext.checkCert(keyPath, keyPw, keyType, true);
        }

        if (!StringUtil.isBlank(trustPath) && !StringUtil.isBlank(trustPwd)) {
            trustPw = aes256Algorithm.decryptPassword(trustPwd);
            logicRepContext.checkCert(trustPath, trustPw, trustType, false);
        }

    }
}
