/*
 * Pairs a key string with a StringBuilder. The builder is held by reference, so appends through
 * getPartitionBuilder change the caller's builder too.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

public class PartitionBuffer {
    private String key;
    private StringBuilder partitionBuilder;

    public PartitionBuffer(String keys, StringBuilder paBuilder) {
        key = keys;
        partitionBuilder = paBuilder;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public StringBuilder getPartitionBuilder() {
        return partitionBuilder;
    }

    public void setPartitionBuilder(StringBuilder partitionBuilder) {
        this.partitionBuilder = partitionBuilder;
    }
}
