/*
 * Reads the fixed 36-byte header at the start of a redo log file into the first and last scn, the
 * write position, asn, block size and reset id. Nothing is read until load is called, and a failed
 * load leaves the fields as they were.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.om.CloseResourceUtil;

import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * redolog文件头,包括redolog文件第一条scn，最后一条scn，ASN，逻辑流ID和写进程位置等信息。
 * 
 */
public class RedoLogHead extends RedoLogElement
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RedoLogHead.class);

    /**
     * Header layout: first scn at 0, last scn at 8 and write position at 16, eight bytes each,
     * then a four-byte asn at 24, block size at 28 and reset id at 32.
     */
    private static final int FIRST_OFFSET = 0;

    private static final int LAST_OFFSET = 8;

    private static final int WRITE_POS_OFFSET = 16;

    private static final int ASN_OFFSET = 24;

    private static final int BLOCK_SIZE_OFFSET = 28;

    private static final int RST_ID_OFFSET = 32;

    private static final int HEAD_SIZE = 36;

    /**
     * Static, so every instance reads into the same array and each load overwrites it.
     */
    private static byte[] buffer = new byte[HEAD_SIZE];

    private String logPath;

    private long firstModifyScn;

    private long lastModifyScn;

    private long writePos;

    private int blockSize;

    public RedoLogHead(String redoLogPath)
    {
        this.logPath = redoLogPath;
    }

    /**
     * A single read fills the buffer. Any other count, such as a file shorter than 36 bytes or -1
     * for an empty file, is logged and returns ErrorCode.FAILED without touching the fields. The
     * stream is closed in finally on every path, and an IOException from opening or reading
     * propagates.
     */
    public int load()
        throws IOException
    {
        FileInputStream redoFileIn = null;
        try
        {
            redoFileIn = new FileInputStream(this.logPath);
            int len = redoFileIn.read(buffer);
            if (len != HEAD_SIZE)
            {
                LOGGER.info("The Head length of file is not equal {}.", HEAD_SIZE);
                return ErrorCode.FAILED;
            }
            setFirstModifyScn(RedoLogMember.fetchLong(buffer, FIRST_OFFSET));
            setLastModifyScn(RedoLogMember.fetchLong(buffer, LAST_OFFSET));
            this.writePos = RedoLogMember.fetchLong(buffer, WRITE_POS_OFFSET);
            this.asn = RedoLogMember.fetchUint(buffer, ASN_OFFSET);
            this.blockSize = RedoLogMember.fetchInt(buffer, BLOCK_SIZE_OFFSET);
            this.rstId = RedoLogMember.fetchUint(buffer, RST_ID_OFFSET);
        }
        finally
        {
            CloseResourceUtil.closeStream(redoFileIn);
            redoFileIn = null;
        }
        return 0;
    }

    public long getWritePos()
    {
        return this.writePos;
    }

    public long getAsn()
    {
        return this.asn;
    }
    
    public int getBlockSize()
    {
        return this.blockSize;
    }

    public long getRstId()
    {
        return this.rstId;
    }

    public static int getHeadSize()
    {
        return HEAD_SIZE;
    }

    public long getFirstModifyScn()
    {
        return this.firstModifyScn;
    }

    public void setFirstModifyScn(long first)
    {
        this.firstModifyScn = first;
    }

    public long getLastModifyScn()
    {
        return this.lastModifyScn;
    }

    public void setLastModifyScn(long last)
    {
        this.lastModifyScn = last;
    }

}
