package com.huawei.gauss.logicrep.plugin.replayer.kafka;

import java.util.List;

/**
 * One [topic] section of topic_table.properties: its partition count and table patterns.
 */
public class TopicInfo {
    private int partitionNum;
    /**
     * Patterns as loaded: trimmed, upper-cased, with * written as .*, so SCOTT.* is held as
     * SCOTT..*.
     */
    private List<String> tables;

    public int getPartitionNum() {
        return partitionNum;
    }

    public void setPartitionNum(int partitionNum) {
        this.partitionNum = partitionNum;
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }
}
