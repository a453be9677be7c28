/*
 * Parses one redo log group, made of a 16-byte header followed by consecutive entries, and
 * collects the changes those entries complete. load reads the header and skips every entry when
 * the operating user id matches a user in the metadata cache's filtered list. Otherwise it loads
 * each entry in order through RedoLogEntry, which keeps per-session state keyed by the group's
 * sid. The caller sets the context fields before load, and putEntryToBuffer afterwards hands each
 * collected entry on.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.metadatacache.MetadataCache;
import com.huawei.gauss.logicrep.metadatacache.UserInfo;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * redolog group实体
 * 
 */
public class RedoLogGroup extends RedoLogElement
{
    /**
     * Header layout: an 8-byte lsn at 0, a two-byte sid at 8, the two-byte unsigned group size at
     * 10 and the two-byte operating user id at 12; entries begin at 16.
     */
    private static final int LSN_OFFSET = 0;

    private static final int SID_OFFSET = 8;

    private static final int SIZE_OFFSET = 10;

    private static final int OPR_UID_OFFSET = 12;

    private static final int ENTRY_HEAD_SIZE_GROUP = 16;

    /**
     * Holds only entries that finished with a non-null complete entry, in log order.
     */
    private ArrayList<RedoEntry> entryList;

    private long lsn;

    public RedoLogGroup(byte[] buffer, long groupOffset)
    {
        this.buffer = buffer;
        this.offset = groupOffset;
        this.entryList = new ArrayList<RedoEntry>();
    }

    public int load()
        throws Exception
    {
        loadHead();
        if (needLoad())
        {
            loadEntries();
        }
        return 0;
    }

    public void putEntryToBuffer()
        throws Exception
    {
        for (RedoEntry entry : this.entryList)
        {
            if (entry != null)
            {
                entry.putToBuffer();
            }
        }
    }
    
    public long getLsn()
    {
        return this.lsn;
    }

    private void loadHead()
    {
        this.lsn = RedoLogMember.fetchLong(this.buffer, this.offset + LSN_OFFSET);
        this.size = RedoLogMember.fetchUshort(this.buffer, this.offset + SIZE_OFFSET);
        this.sid = RedoLogMember.fetchShort(this.buffer, this.offset + SID_OFFSET);
        this.oprUid = RedoLogMember.fetchUshort(this.buffer, this.offset + OPR_UID_OFFSET);
    }

    /**
     * Returns false for a group written by a filtered user, so load leaves entryList empty and the
     * group yields nothing.
     */
    private boolean needLoad()
    {
        MetadataCache cache = LogCatcher.getMetadataCache();
        List<UserInfo> userInfoList = cache.getFilteredUserInfo();
        for (UserInfo userInfo : userInfoList)
        {
            if (userInfo.getUserId() == oprUid)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the entries by their own size fields until the running offset reaches the group size
     * minus the header. For a group of size 100, dataSize is 84; entries of 40 and 44 bytes are
     * read at offsets 0 and 40, and the loop stops at 84. Because it is a do-while, at least one
     * entry is always read.
     */
    private void loadEntries()
        throws Exception
    {
        int groupSize = (int)this.size;
        long dataOffset = this.offset + ENTRY_HEAD_SIZE_GROUP;
        int dataSize = groupSize - ENTRY_HEAD_SIZE_GROUP;
        RedoLogEntry logEntry = null;
        int entryOffset = 0;
        int entrySize;
        do
        {
            logEntry = loadOneEntry(this.buffer, dataOffset + entryOffset);
            entrySize = (int)logEntry.getSize();
            entryOffset += entrySize;
            if (logEntry.isFinish() && logEntry.getCompleteEntry() != null)
            {
                this.entryList.add(logEntry.getCompleteEntry());
            }
        } while (entryOffset < dataSize);
    }

    private RedoLogEntry loadOneEntry(byte[] dataBuffer, long entryOffset)
        throws Exception
    {

        RedoLogEntry logEntry = new RedoLogEntry(dataBuffer, entryOffset);
        logEntry.setSid(this.sid);
        logEntry.setAsn(this.asn);
        logEntry.setOprUid(this.oprUid);
        logEntry.setRstId(this.rstId);
        logEntry.setScn(this.scn);
        logEntry.setBatchOffset(this.batchOffset);
        // The file offset is this group's file offset plus the entry's position inside the group.
        logEntry.setFileOffset(this.fileOffset + entryOffset - this.offset);
        logEntry.setLfn(this.lfn);
        logEntry.load();
        return logEntry;
    }
}
