/*
 * Holds up to three per-table models, indexed by a log entry type byte from 0 to 2, plus the list
 * of topics.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

import java.util.List;

/**
 * include all kafka configure info
 */
public class KafkaRepModel4Table {
    private static final int MODEL_SIZE = 3;
    private KafkaRepModel[] kafkaRepModels = new KafkaRepModel[MODEL_SIZE];
    private List<String> topics;

    /**
     * Has no range check: a type outside 0–2 throws ArrayIndexOutOfBoundsException, and a slot
     * never set returns null.
     */
    public KafkaRepModel getKafkaRepModel(byte logEntryType) {
        return kafkaRepModels[logEntryType];

    }

    /**
     * Only 0, 1 and 2 are accepted; any other value raises LogicrepKafkaException and leaves the
     * array unchanged.
     */
    public void setKafkaRepModels(byte logEntryType, KafkaRepModel kafkaRepModel) throws Exception {
        if ((logEntryType <= 2) && (logEntryType >= 0)) {
            kafkaRepModels[logEntryType] = kafkaRepModel;
        } else {
            throw new LogicrepKafkaException("logEntryType is invalid, logEntryType=" + logEntryType);
        }
    }

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }

    /**
     * Replaces the array with three empty slots; the topic list is kept.
     */
    public void clearKafkaRepModel() {
        kafkaRepModels = new KafkaRepModel[MODEL_SIZE];

    }

}
