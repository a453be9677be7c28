/*
 * Reads the table reference that logic records carry: the table id and user id as four-byte
 * unsigned values, plus an object id only when the version flag given at construction is 0x10.
 * getDataSize reports how many bytes that layout takes, so a caller can find the data that follows
 * it.
 */
package com.huawei.gauss.logicrep.redolog;

/**
 * 
 * logic data实体类。
 * 
 */
public class RedoLogLogicData extends RedoLogElement
{
    private static final int TABLE_ID_OFFSET = 0;

    private static final int TABLE_UID_OFFSET = 4;

    private static final int TABLE_OID_OFFSET = 8;

    private static final int SIZE_WITHOUT_OID = 8;

    private static final int SIZE_WITH_OID = 12;

    private static final int VERSION_FLAG_WITH_OID = 0x10;

    private long tid;

    private long uid;

    private long oid;

    private byte verFlag;

    public RedoLogLogicData(byte[] buffer, long offset, byte verFlag)
    {
        this.buffer = buffer;
        this.offset = offset;
        this.verFlag = verFlag;
    }

    public int load()
        throws Exception
    {
        this.tid = RedoLogMember.fetchUint(this.buffer, this.offset + TABLE_ID_OFFSET);
        this.uid = RedoLogMember.fetchUint(this.buffer, this.offset + TABLE_UID_OFFSET);
        // The check is exact equality, so a flag that combines 0x10 with other bits does not read
        // the oid, and oid stays 0.
        if (this.verFlag == VERSION_FLAG_WITH_OID)
        {
            this.oid = RedoLogMember.fetchUint(this.buffer, this.offset + TABLE_OID_OFFSET);
        }
        return 0;
    }

    /**
     * With verFlag 0x10 this returns 12 (tid, uid, oid); any other flag returns 8.
     */
    public int getDataSize()
    {
        if (this.verFlag == VERSION_FLAG_WITH_OID)
        {
            return SIZE_WITH_OID;
        }
        else
        {
            return SIZE_WITHOUT_OID;
        }
    }

    public long getTid()
    {
        return this.tid;
    }

    public long getUid()
    {
        return this.uid;
    }

    public long getOid()
    {
        return this.oid;
    }

}
