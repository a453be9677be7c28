/*
 * Names the string keys under which one data source's settings are looked up, and declares the
 * lookups that take them. Callers pass one of these constants to getString or getInt, or to the
 * two-argument getString to get a fallback instead. Each field of an interface is implicitly
 * public, static and final, so the repeated modifiers change nothing.
 */
package com.huawei.gauss.logicrep.sdk;

public interface DataSourceInfo {
    /**
     * Type, URL and login keys for the data source itself.
     */
    public static final String DS_TYPE = "ds.type";
    public static final String DS_URL = "ds.url";
    public static final String DS_USERNAME = "ds.username";
    public static final String DS_PASSWD = "ds.passwd";

    /**
     * Connection pool sizing and wait keys.
     */
    public static final String INITIAL_SIZE = "initial.size";
    public static final String MAX_IDLE = "max.idle";
    public static final String MIN_IDLE = "min.idle";
    public static final String MAX_ACTIVE = "max.active";
    public static final String MAX_WAIT = "max.wait"; // ms

    /**
     * Sender tuning keys; the trailing comments give the unit of each value.
     */
    public static final String RETRIES = "retries";
    public static final String BATCH_SIZE = "batch.size"; // Byte
    public static final String LINGER_MS = "linger.ms"; // ms
    public static final String BUFFER_MEMORY = "buffer.memory"; // Bytes
    public static final String MAX_REQUEST_SIZE = "max.request.size"; // Byte

    public static final String REQUEST_TIMEOUT_MS = "request.timeout.ms"; // ms
    public static final String KEY_SERIALIZER = "key.serializer";
    public static final String VALUE_SERIALIZER = "value.serializer";

    public static final String COMPRESSION_TYPE = "compression.type";
    public static final String MAX_BLOCK_MS = "max.block.ms"; // ms

    /**
     * Security protocol and SASL keys; the username and password have keys of their own beside the
     * jaas config key.
     */
    public static final String SECURITY_PROTOCOL = "security.protocol";
    public static final String SASL_MECHANISM = "sasl.mechanism";
    public static final String SASL_JAAS_CONFIG = "sasl.jaas.config";
    public static final String SASL_JAAS_CONFIG_USERNAME = "sasl.jaas.config.username";
    public static final String SASL_JAAS_CONFIG_PASSWD = "sasl.jaas.config.password";

    public static final String OPTIMIZE_BATCH_SEND_BUFFER = "optimize.batch.send.buffer";

    /**
     * Trust store and key store location and password keys.
     */
    public static final String SSL_TRUSTSTORE_LOCATION_NAME = "ssl.truststore.location";
    public static final String SSL_TRUSTSTORE_PASSWD_NAME = "ssl.truststore.password";
    public static final String SSL_KEYSTORE_LOCATION_NAME = "ssl.keystore.location";
    public static final String SSL_KEYSTORE_PASSWD_NAME = "ssl.keystore.password";
    public static final String SSL_KEY_PASSWD_NAME = "ssl.key.password";

    /*
     * DN id
     */
    public static final String DS_DN_ID = "ds.dnid";

    /**
     * Replay behaviour keys. REPLAY_MODE_FUNCTION's key begins with replayMerge rather than
     * replay, and REPLAY_CIPHER_SUITES uses an ssl prefix, so a config file must use those
     * spellings.
     */
    public static final String REPLAY_MODE = "replay.mode";
    public static final String REPLAY_BATCH_LINGER_INTERVAL = "replay.batch.linger.ms";
    public static final String REPLAY_MODE_FUNCTION = "replayMerge.mode.function";
    public static final String REPLAYER_MULTI_SQL_MODE = "replay.multi.sql.mode";
    public static final String REPLAY_MERGE_MODE = "replay.merge.mode";
    public static final String REPLAY_CIPHER_SUITES = "ssl.cipher.suites";
    public static final String SKIP_UID_TID = "skip.uid.tid";
    public static final String TRACE_UNAME_TNAME = "trace.uname.tname";
    public static final String SKIP_TABLE_WITHOUT_METADATA = "skip.table.without.metadata";

    /**
     * Threading and buffering keys for the replayer, dispatch queue, transaction buffer, sessions
     * and log entry buffer, some with both a count and a memory size.
     */
    public static final String REPLAYER_CLASS = "replayer.class";
    public static final String REPLAYER_THREAD_NUMBER = "replayer.thread.number";
    public static final String DISPATCH_QUEUE_SIZE = "dispatch.queue.size";
    public static final String DISPATCH_QUEUE_MEMORY_SIZE = "dispatch.queue.memory.size";
    public static final String TRANSACTION_BUFFER_SIZE = "transaction.buffer.size";
    public static final String TRANSACTION_BUFFER_MEMORY_SIZE = "transaction.buffer.memory.size";
    public static final String SESSION_NUMBER = "session.number";
    public static final String LOGENTRY_BUFFER_SIZE = "logentry.buffer.size";

    /**
     * Checkpoint, log file reading and DDL replay keys.
     */
    public static final String CHECKPOINT_INTERVAL = "checkpoint.interval";
    public static final String CHECKPOINT_LOCATION = "checkpoint.location";
    public static final String CHECKPOINT_TABLE_VERSION = "checkpoint.table.version";
    public static final String LOGFILE_ENDIAN_TYPE = "logfile.endian.type";
    public static final String SKIP_MISSING_FILE = "skip.missing.file";
    public static final String SKIP_MISSING_ERROR_CODE = "skip.missing.error.code";
    public static final String IS_REPLAY_DDL = "replay.ddl";

    /**
     * Keys for the DDL types to skip and the SQL batch count.
     */
    public static final String SKIP_DDL_TYPE = "skip.ddl.type";
    public static final String SQL_BATCH_NUMBER = "sql.batch.number";

    /**
     * Keys for the TLS protocol, client ID, certificate expiry checks and the replay batch buffer;
     * SSL_PROTOCOL and SSL_ENABLED_PROTOCOLS are distinct keys.
     */
    public static final String SSL_PROTOCOL = "ssl.protocol";
    public static final String SSL_ENABLED_PROTOCOLS = "ssl.enabled.protocols";
    public static final String CLIENT_ID = "client.id";
    public static final String SSL_EXPIRE_THRESHOLD = "ssl.expire.threshold";
    public static final String CERTIFICATE_CHECK_PERIOD = "certificate.check.period";
    public static final String REPLAY_BATCH_BUFFER_SIZE = "replay.batch.buffer.size";

    public String getDsName();

    /**
     * Takes one of the keys above; only the two-argument form below accepts a default.
     */
    public String getString(String key);

    /**
     * Returns a primitive, so it cannot signal an absent key with null; each implementer decides
     * how to handle one.
     */
    public int getInt(String key);

    public String getString(String key, String defaultValue);
}
