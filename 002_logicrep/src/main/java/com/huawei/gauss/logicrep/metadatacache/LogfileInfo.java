package com.huawei.gauss.logicrep.metadatacache;

/**
 * An online redo log file of DV_LOG_FILES, such as the CURRENT one, and how far it is written.
 */
public class LogfileInfo {
    /**
     * A plain holder with no checks. Each field keeps its Java default, null or 0, until its
     * setter is called.
     */
    private String fileName;
    private int asn;
    /**
     * A long, while asn and rstId are ints.
     */
    private long writePos;
    private int rstId;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getAsn() {
        return asn;
    }

    public void setAsn(int asn) {
        this.asn = asn;
    }

    public long getWritePos() {
        return writePos;
    }

    public void setWritePos(long writePos) {
        this.writePos = writePos;
    }

    public int getRstId() {
        return rstId;
    }

    public void setRstId(int rstId) {
        this.rstId = rstId;
    }
}
