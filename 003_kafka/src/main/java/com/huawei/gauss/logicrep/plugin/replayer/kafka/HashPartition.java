package com.huawei.gauss.logicrep.plugin.replayer.kafka;

/**
 * pluged-in class for distributing messages
 */
public class HashPartition {
    /**
     * No instances; getPartition is static. In Java -7 % 3 is -1, so a hash of -7 with 3
     * partitions gives partition 1.
     */
    private HashPartition() {
    }

    /**
     * distribute the partition by the hash code of the key
     *
     * @param key           key for distribution
     * @param numPartitions partitions number
     * @return patition result
     */
    public static int getPartition(Object key, int numPartitions) {
        // The remainder is taken before abs, so it always lies in 0..numPartitions-1. A null key
        // or a zero numPartitions throws.
        return Math.abs(key.hashCode() % numPartitions);
    }

}
