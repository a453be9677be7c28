package com.huawei.gauss.logicrep.plugin.replayer.kafka;

public class TransferConst {
    // kafka cluster address
    public static final String BOOTSTRAP_SERVERS="bootstrap.servers";
    // reply signal
    public static final String ACKS="acks";
    // The number of retries when message transfer failed.
    public static final String RETRIES="retries";
    // The maximum amount of messages processed each time.
    public static final String BATCH_SIZE="batch.size";

    // batch size
    public static final int BATCH_DEFAULT_SIZE=1048576;

    /**
     * Kafka producer key for how long to wait so a batch can fill before sending.
     */
    public static final String LINGER_MS="linger.ms";

    // The maximum time a message can stay in a batch.
    public static final int LINGER_DEFAULT_MS =1;

    // Cache size for sent messages.
    public static final String BUFFER_MEMORY="buffer.memory";

    // default buffer memory
    public static final int BUFFER_DEFAULT_MEMORY=33554432;

    public static final String MAX_REQUEST_SIZE_NAME="max.request.size";

    /**
     * 32 MiB, so one request can carry a full buffer of records.
     */
    public static final int MAX_REQUEST_SIZE=33554432;

    public static final String REQUEST_TIMEOUT_MS_NAME="request.timeout.ms";

    /**
     * Ten seconds, in milliseconds.
     */
    public static final int REQUEST_TIMEOUT_MS=10000;

    public static final String KEY_SERIALIZER="key.serializer";

    /**
     * Keys and values are sent as strings.
     */
    public static final String KEY_DEFAULT_SERIALIZER="org.apache.kafka.common.serialization.StringSerializer";

    public static final String VALUE_SERIALIZER="value.serializer";

    public static final String VALUE_DEFAULT_SERIALIZER="org.apache.kafka.common.serialization.StringSerializer";

    public static final int TOPIC_NUMBER = 1;

    public static final int RETRIES_DEFAULT_NUM=3;

    private TransferConst(){}
}
