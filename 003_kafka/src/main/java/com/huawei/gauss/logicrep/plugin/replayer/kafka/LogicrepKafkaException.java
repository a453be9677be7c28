/*
 * Checked exception the Kafka replayer raises for configuration and parsing errors, with an
 * optional message and cause.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

public class LogicrepKafkaException extends Exception {

    private static final long serialVersionUID = 657365092542246985L;

    public LogicrepKafkaException() {
    }

    public LogicrepKafkaException(String msg) {
        super(msg);
    }

    public LogicrepKafkaException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
