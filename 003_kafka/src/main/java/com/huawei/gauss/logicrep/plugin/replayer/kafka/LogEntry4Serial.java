/*
 * Holds one outgoing message. scn, dn and seq are numeric fields; transaction time, message time,
 * operation type and table name are strings; a map from names to values holds the message body. It
 * is a plain holder with getters and setters and no checks.
 */
package com.huawei.gauss.logicrep.plugin.replayer.kafka;

import java.util.HashMap;

/**
 * kafka producer message body
 */
public class LogEntry4Serial {
    // mandatory
    private long scn;
    private short dn;
    private int seq;

    private String txTime;
    private String msgTime;
    private String opType;
    private String table;
    // message body
    private HashMap<String, Object> data;

    public long getScn() {
        return scn;
    }

    public void setScn(long scn) {
        this.scn = scn;
    }

    public short getDn() {
        return dn;
    }

    public void setDn(short dn) {
        this.dn = dn;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getTxTime() {
        return txTime;
    }

    public void setTxTime(String txTime) {
        this.txTime = txTime;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /**
     * Returns the stored map itself, so changes a caller makes show up in this entry.
     */
    public HashMap<String, Object> getData() {
        return data;
    }

    /**
     * Keeps the given map by reference with no copy; null is accepted.
     */
    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }
}
