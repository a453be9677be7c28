/*
 * A log position given as six long fields, including two offsets and a block ID.
 */
package com.huawei.gauss.logicrep.sdk;

public interface LogPoint {
    public long getLfn();

    public long getRstID();

    public long getASN();

    public long getEntryOffset();

    public long getBatchOffset();

    public long getBlockID();
}
