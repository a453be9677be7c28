/*
 * Builds the Kafka producer for the replayer from the destination data source settings held in the
 * context. createProducerForKafka copies fixed and configured client settings into a property map.
 * Depending on the security protocol value, it then adds SSL settings, SASL settings or both
 * before it constructs the producer. The SSL path checks the keystore and truststore, then probes
 * the JVM TLS provider, which can set the shared static isSupportHighTls flag. It then picks
 * protocol and cipher defaults from that flag. User-supplied protocol and cipher lists are
 * filtered against fixed allow-lists and rejected when nothing matches.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

import com.huawei.gauss.logicrep.sdk.DataSourceInfo;
import com.huawei.gauss.logicrep.sdk.LogicRepContext;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateProducer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateProducer.class);

    /**
     * Full allow-list of two TLS 1.3 suites plus four TLS 1.2 ECDHE GCM suites. User-configured
     * ciphers are matched only against this array, and it is the default list when the probe found
     * TLS 1.3.
     */
    private static final String[] CIPHER_SUITS = {"TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384"};

    /**
     * Default cipher list when the probe did not find TLS 1.3: the four TLS 1.2 entries of
     * CIPHER_SUITS without the two TLS 1.3 ones.
     */
    private static final String[] COMPATIBLE_CIPHER_SUITS = {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384"};

    /**
     * Default protocols as one comma-separated string, used only when no protocols are configured
     * and TLS 1.3 was found.
     */
    private static final String SSL_ENABLE_PROTOCOLS = "TLSv1.3, TLSv1.2";

    private static final String SSL_COMPATIBLE_PROTOCOLS = "TLSv1.2";

    /**
     * Static and shared by every call. checkTls only ever sets it to true, so once a probe finds
     * TLS 1.3 it stays true for the life of the class.
     */
    private static boolean isSupportHighTls = false;

    private CreateProducer() {
    }

    /**
     * Delegates directly; each call builds a new producer and nothing is cached.
     */
    public static Producer<String, Object> getInstance(LogicRepContext context) throws Exception {

        return createProducerForKafka(context);
    }

    /**
     * with Producer set, message is needed to be sent
     *
     * @return Producer object
     * @throws Exception exception
     */
    public static Producer<String, Object> createProducerForKafka(LogicRepContext context) throws Exception {

        // Every setting below is read from the destination data source in the context's config.
        DataSourceInfo dstDatasourceInfo = context.getConfigInfo().getDstDatasourceInfo();

        String kafkaUrl = dstDatasourceInfo.getString("ds.url");
        Map<String, Object> propties = new HashMap<String, Object>();

        propties.put("bootstrap.servers", kafkaUrl);
        // Fixed rather than configurable: with acks=all the leader waits for the full set of
        // in-sync replicas before acknowledging.
        propties.put("acks", "all");
        // These numeric settings are read with getInt, while compression.type and max.block.ms are
        // read as strings.
        propties.put("retries", dstDatasourceInfo.getInt("retries"));
        propties.put("batch.size", dstDatasourceInfo.getInt("batch.size"));
        propties.put("linger.ms", dstDatasourceInfo.getInt("linger.ms"));
        propties.put("buffer.memory", dstDatasourceInfo.getInt("buffer.memory"));
        propties.put("max.request.size", dstDatasourceInfo.getInt("max.request.size"));
        propties.put("request.timeout.ms", dstDatasourceInfo.getInt("request.timeout.ms"));
        propties.put("key.serializer", dstDatasourceInfo.getString("key.serializer"));
        propties.put("value.serializer", dstDatasourceInfo.getString("value.serializer"));
        // The partitioner class name comes from the topic/table mapping, not from the data source
        // settings.
        propties.put("partitioner.class", TopicAndTableMapping.getInstance(context).getPartClassName());

        propties.put("compression.type", dstDatasourceInfo.getString("compression.type"));
        // Passed as a string; Kafka's config parsing converts a numeric string for this setting.
        propties.put("max.block.ms", dstDatasourceInfo.getString("max.block.ms"));

        String kafkaSecProtocol = dstDatasourceInfo.getString("security.protocol");
        // A blank value skips all security settings, so the producer keeps Kafka's default
        // plaintext connection.
        if (!isBlank(kafkaSecProtocol)) {
            if (kafkaSecProtocol.equalsIgnoreCase("SSL")) {
                setKafkaSslProperties(propties, dstDatasourceInfo, context);
            } else if (kafkaSecProtocol.equalsIgnoreCase("SASL_PLAINTEXT")) {
                setKafkaSASLProperties(propties, dstDatasourceInfo, context);
            } else if (kafkaSecProtocol.equalsIgnoreCase("SASL_SSL")) {
                // SASL_SSL needs both the store settings and the login settings; the two setters
                // write different keys, so their order does not matter.
                setKafkaSslProperties(propties, dstDatasourceInfo, context);
                setKafkaSASLProperties(propties, dstDatasourceInfo, context);
            } else {
                // Any other non-blank value, PLAINTEXT included, is rejected here.
                throw new LogicrepKafkaException(LogicRepErrorCode.ERR_KAFKA_SECURITY_PROTOCOL_INVALID + "kakfa "
                        + "security protocol configuration is invalid, current support SSL or SASL_PLAINTEXT or SASL_SSL protocol.");
            }
            // Written exactly as configured, although the checks above compare it ignoring case.
            propties.put("security.protocol", kafkaSecProtocol);
        }
        return new KafkaProducer<String, Object>(propties);
    }

    /**
     * Copies sasl.mechanism as configured, but the JAAS line always uses PlainLoginModule. With
     * username u and decrypted password p the value is:
     * org.apache.kafka.common.security.plain.PlainLoginModule required username="u" password="p";
     */
    private static void setKafkaSASLProperties(Map<String, Object> propties, DataSourceInfo dstDatasourceInfo,
                                               LogicRepContext context) throws Exception {
        propties.put("sasl.mechanism", dstDatasourceInfo.getString("sasl.mechanism"));
        StringBuilder tempBuilder = new StringBuilder();
        tempBuilder.append("org.apache.kafka.common.security.plain.PlainLoginModule required username=\"");
        tempBuilder.append(dstDatasourceInfo.getString("sasl.jaas.config.username"));
        tempBuilder.append("\" password=\"");
        tempBuilder.append(context.decryptPassword(dstDatasourceInfo.getString("sasl.jaas.config.password")));
        tempBuilder.append("\";");
        propties.put("sasl.jaas.config", tempBuilder.toString());
    }

    /**
     * Both stores are checked before any SSL key goes into the map, so if checkCert throws, the
     * map holds no SSL settings. Store types default to JKS, and the store passwords are decrypted
     * before the check.
     */
    private static void setKafkaSslProperties(Map<String, Object> propties, DataSourceInfo dstDatasourceInfo, LogicRepContext context) throws Exception {
        String keyPath = dstDatasourceInfo.getString("ssl.keystore.location");
        String keyPwd = context.decryptPassword(dstDatasourceInfo.getString("ssl.keystore.password"));
        String keyType = dstDatasourceInfo.getString("ssl.keystore.type", "JKS");

        String trustPath = dstDatasourceInfo.getString("ssl.truststore.location");
        String trustPwd = context.decryptPassword(dstDatasourceInfo.getString("ssl.truststore.password"));
        String trustType = dstDatasourceInfo.getString("ssl.truststore.type", "JKS");

        try {
            // The keystore is checked with flag true and the truststore with false; either check
            // may throw and end the method.
            context.checkCert(keyPath, keyPwd, keyType, true);
            context.checkCert(trustPath, trustPwd, trustType, false);

            propties.put("ssl.truststore.location", trustPath);
            propties.put("ssl.keystore.location", keyPath);
            propties.put("ssl.truststore.password", trustPwd);
            propties.put("ssl.keystore.password", keyPwd);

            // The private key password is a separate setting from the keystore password and is
            // decrypted on its own.
            propties.put("ssl.key.password", context.decryptPassword(dstDatasourceInfo.getString("ssl.key.password")));
            propties.put("ssl.keystore.type", keyType);
            propties.put("ssl.truststore.type", trustType);
            // Defaults when absent: ssl.protocol is TLS and client.id is an empty string.
            propties.put("ssl.protocol", dstDatasourceInfo.getString("ssl.protocol", "TLS"));
            propties.put("client.id", dstDatasourceInfo.getString("client.id", ""));

            // Must run before the two setters below, because their defaults depend on
            // isSupportHighTls.
            checkSupportHighTls();

            setEnableProtocol(propties, dstDatasourceInfo);
            setSSLCipherSuites(propties, dstDatasourceInfo);
        } finally {
            keyPwd = "";
            trustPwd = "";
        }
    }

    /**
     * Splits on commas, trims each entry and keeps only TLSv1.3 and TLSv1.2, matched ignoring case
     * and stored in canonical spelling. Other entries are dropped silently. For example, "tlsv1.2,
     * SSLv3" becomes [TLSv1.2], and a repeated entry is kept twice. A configured value is stored
     * as a List, while the default below is a single String.
     */
    private static void setEnableProtocol(Map<String, Object> propties, DataSourceInfo dstDatasourceInfo) throws LogicrepKafkaException {
        String protocols = dstDatasourceInfo.getString("ssl.enabled.protocols");
        if (!isBlank(protocols)) {
            String[] temp = protocols.split(",");
            List<String> validProtocols = new ArrayList<>();
            for (int i = 0; i < temp.length; i++) {
                String protocol = temp[i].trim();
                if (protocol.equalsIgnoreCase("TLSv1.3")) {
                    validProtocols.add("TLSv1.3");
                } else if (protocol.equalsIgnoreCase("TLSv1.2")) {
                    validProtocols.add("TLSv1.2");
                }
            }

            // Throws when nothing valid remains, e.g. "SSLv3" alone or ", ,".
            if (validProtocols.isEmpty()) {
                throw new LogicrepKafkaException(LogicRepErrorCode.ERR_SSL_PROTOCOL_INVALID + "ssl.enabled.protocols "
                        + "must be one or more of these: TLSv1.3, TLSv1.2.");
            }
            propties.put("ssl.enabled.protocols", validProtocols);
        } else {
            // Depends on the probe that setKafkaSslProperties ran just before: "TLSv1.3, TLSv1.2"
            // if TLS 1.3 was found, else "TLSv1.2" only.
            if (isSupportHighTls) {
                propties.put("ssl.enabled.protocols", SSL_ENABLE_PROTOCOLS);
            } else {
                propties.put("ssl.enabled.protocols", SSL_COMPATIBLE_PROTOCOLS);
            }
        }
    }

    private static void setSSLCipherSuites(Map<String, Object> propties, DataSourceInfo dstDatasourceInfo) throws LogicrepKafkaException {
        String cipherSuites = dstDatasourceInfo.getString("ssl.cipher.suites");
        // A configured list replaces the defaults entirely; the probe result is not consulted on
        // this path.
        if (!isBlank(cipherSuites)) {
            putValidCiphers(propties, cipherSuites);
        } else {
            List<String> ciphers = null;
            if (isSupportHighTls) {
                ciphers = Arrays.asList(CIPHER_SUITS);
            } else {
                ciphers = Arrays.asList(COMPATIBLE_CIPHER_SUITS);
            }
            propties.put("ssl.cipher.suites", ciphers);
        }
    }

    /**
     * Each trimmed entry is compared ignoring case with CIPHER_SUITS and replaced by the canonical
     * name; unmatched entries are dropped. For example, "tls_aes_128_gcm_sha256, FOO" becomes
     * [TLS_AES_128_GCM_SHA256]. TLS 1.3 suites are accepted here even when the probe found no TLS
     * 1.3.
     */
    private static void putValidCiphers(Map<String, Object> propties, String cipherSuites) throws LogicrepKafkaException {
        String[] temp = cipherSuites.split(",");
        List<String> ciphers = new ArrayList<>();
        for (int i = 0; i < temp.length; i++) {
            String cipher = temp[i].trim();
            for (int j = 0; j < CIPHER_SUITS.length; j++) {
                if (cipher.equalsIgnoreCase(CIPHER_SUITS[j])) {
                    ciphers.add(CIPHER_SUITS[j]);
                    break;
                }
            }
        }
        if (!ciphers.isEmpty()) {
            propties.put("ssl.cipher.suites", ciphers);
        } else {
            throw new LogicrepKafkaException(LogicRepErrorCode.ERR_SSL_CIPHER_SUITS_INVALID + "ssl.cipher.suites "
                    + "values must be one or more of these: TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"
                    + "TLS_AES_128_GCM_SHA256,TLS_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384.");
        }
    }

    /**
     * Probes the default TLS provider on an unconnected socket. Any failure is only logged and
     * leaves isSupportHighTls unchanged, so the 1.2-only defaults are used.
     */
    private static void checkSupportHighTls() {
        Socket socket = null;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // provider's defaults, which is enough to read the supported protocols.
            context.init(null, null, null);
            SSLSocketFactory factory = context.getSocketFactory();
            // An unconnected socket is enough to query the protocols; the finally block closes it
            // whatever happens.
            socket = factory.createSocket();
            if (socket instanceof SSLSocket) {
                checkTls((SSLSocket) socket);
            }
        } catch (NoSuchAlgorithmException e) {
            LOGGER.info("no tls algorithm.", e);
        } catch (KeyManagementException e) {
            LOGGER.info("init context failed.", e);
        } catch (IOException e) {
            LOGGER.info("create ssl socket failed.");
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                LOGGER.info("close sslsocket failed.");
            }
        }
    }

    /**
     * Scans for TLSv1.3 ignoring case. A miss leaves the flag as it was and never resets it to
     * false.
     */
    private static void checkTls(SSLSocket sslSocket) {
        String[] protocols = sslSocket.getSupportedProtocols();
        for (int i = 0; i < protocols.length; i++) {
            if (protocols[i].equalsIgnoreCase("TLSv1.3")) {
                isSupportHighTls = true;
                break;
            }
        }
    }

    /**
     * Returns true for null, empty or whitespace-only input; trim strips any leading or trailing
     * character at or below a space.
     */
    private static boolean isBlank(String strParam) {
        if (strParam == null || strParam.length() == 0) {
            return true;
        }
        String str = strParam.trim();

        if (str.length() == 0) {
            return true;
        }
        return false;
    }
}
