package com.huawei.gauss.logicrep.redolog;

/**
 * redo log
 *
 */
public abstract class RedoLogElement {
    /**
     * Base of all parsed redo elements: buffer and offset locate the element. scn, asn, rstId,
     * lfn, batchOffset and sid are copied down from the parent before load.
     */
    protected byte[] buffer;
    protected long offset;
    protected long batchOffset;
    protected long fileOffset;
    protected long size;
    protected long scn;
    protected long asn;
    protected long rstId;
    protected long lfn;
    /**
     * Session id, which LOB and array columns need to fetch their data.
     */
    protected short sid;
    protected int oprUid;

    /**
     * analyze the buffer storing the construction of redolog
     * @return state of redo log
     * @throws Exception error occurred while loading the log group
     */
    public abstract int load() throws Exception;

    /**
     * get the buffer size of the log group
     * @return buffer size
     */
    public long getSize() {
        // Meaning depends on the subclass; RedoLogColumn reports -1 until its data is loaded.
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * set the session Id
     * @param sid session Id of the session
     */
    public void setSid(short sid) {
        this.sid = sid;
    }

    /**
     * set the scn of the log
     * @param scn scn of the log
     */
    public void setScn(long scn) {
        this.scn = scn;
    }

    /**
     * set the log serial number of the log
     * @param asn log serial number of the log
     */
    public void setAsn(long asn) {
        this.asn = asn;
    }

    /**
     * set the rst Id of the log
     * @param rstId rst Id of the log
     */
    public void setRstId(long rstId) {
        this.rstId = rstId;
    }

    /**
     * set the offset of the batch to write this log
     * @param batchOffset offset of the batch to write this log
     */
    public void setBatchOffset(long batchOffset) {
        this.batchOffset = batchOffset;
    }

    /**
     * set the offset to write to the file
     * @param fileOffset offset to write to the file
     */
    public void setFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
    }

    /**
     * set the LFN of the log
     * @param lfn LFN of the log
     */
    public void setLfn(long lfn) {
        this.lfn = lfn;
    }

    /**
     * set the Uid of the user who operated the database of the log
     * @param operUid Uid of the user who operated the database of the log
     */
    public void setOprUid(int operUid) {
        this.oprUid = operUid;
    }

}
