/*
 * Holds a serializable position in the log as six long counters, each readable and settable on its
 * own. A position can be duplicated through the copy constructor or overwritten in place with
 * copy, which lets a caller keep one instance and advance it. isEmpty decides that a point is
 * unset from only three of the six fields.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.LogPoint;

import java.io.Serializable;

/**
 * Log point implementation
 */
public class LogPointImpl implements LogPoint, Serializable {
    /**
     * Keeping this value fixed lets points serialized earlier still be read back after compatible
     * changes to the fields.
     */
    private static final long serialVersionUID = 3326298960460810427L;

    private long rstID;
    private long asn;
    private long blockID;
    private long lfn;
    private long entryOffset;
    private long batchOffset;

    public LogPointImpl() {
        super();
    }

    public LogPointImpl(LogPointImpl logPoint) {
        this.rstID = logPoint.rstID;
        this.asn = logPoint.asn;
        this.blockID = logPoint.blockID;
        this.lfn = logPoint.lfn;
        this.entryOffset = logPoint.entryOffset;
        this.batchOffset = logPoint.batchOffset;
    }

    /**
     * Overwrites this point's fields in place, so every holder of this reference sees the new
     * position; a null argument throws NullPointerException.
     */
    public void copy(LogPointImpl logPoint) {
        this.rstID = logPoint.rstID;
        this.asn = logPoint.asn;
        this.blockID = logPoint.blockID;
        this.lfn = logPoint.lfn;
        this.entryOffset = logPoint.entryOffset;
        this.batchOffset = logPoint.batchOffset;
    }

    @Override
    public long getLfn() {
        return lfn;
    }

    public void setLfn(long lfn) {
        this.lfn = lfn;
    }

    @Override
    public long getRstID() {
        return rstID;
    }

    public void setRstID(long rstID) {
        this.rstID = rstID;
    }

    @Override
    public long getASN() {
        return asn;
    }

    public void setASN(long asn) {
        this.asn = asn;
    }

    @Override
    public long getEntryOffset() {
        return entryOffset;
    }

    public void setEntryOffset(long entryOffset) {
        this.entryOffset = entryOffset;
    }

    @Override
    public long getBatchOffset() {
        return batchOffset;
    }

    public void setBatchOffset(long batchOffset) {
        this.batchOffset = batchOffset;
    }

    /**
     * @return the blockID
     */
    public long getBlockID() {
        return blockID;
    }

    /**
     * @param blockID the blockID to set
     */
    public void setBlockID(long blockID) {
        this.blockID = blockID;
    }

    /**
     * blockID, entryOffset and batchOffset are not checked, so a point whose only non-zero field
     * is entryOffset = 5 still reports empty.
     */
    public boolean isEmpty() {
        return rstID == 0 && asn == 0 && lfn == 0;
    }
}
