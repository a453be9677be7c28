package com.huawei.gauss.logicrep.plugin.replayer.kafka;

/**
 * A redo column id and the column name written for it to Kafka.
 */
public class ColumnId2Name {
    private int columId;
    private String columName;

    public int getColumId() {
        return columId;
    }

    public void setColumId(int columId) {
        this.columId = columId;
    }

    public String getColumName() {
        return columName;
    }

    public void setColumName(String columName) {
        this.columName = columName;
    }

    @Override
    public String toString() {
        // Gives the id and name joined by a colon, for example 3:NAME for id 3.
        return columId + ":" + columName;
    }
}
