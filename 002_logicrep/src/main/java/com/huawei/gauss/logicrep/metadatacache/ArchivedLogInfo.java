package com.huawei.gauss.logicrep.metadatacache;

/**
 * One redo log file known to the source database: a DV_ARCHIVED_LOGS row, or an online file
 * of DV_LOG_FILES found by its ASN.
 */
public class ArchivedLogInfo {
    private String name;
    /**
     * Until set, sequence and rstId are 0 and name and status are null.
     */
    private int sequence;
    private int rstId;
    private String status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getRstId() {
        return rstId;
    }

    public void setRstId(int rstId) {
        this.rstId = rstId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
