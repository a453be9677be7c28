/*
 * Parses one redo-log part. The part starts with a 4-byte unsigned size that covers the whole
 * part, including the size field, and is followed by groups placed back to back. load reads the
 * size and then walks the groups, building each RedoLogGroup at the running offset. Before loading
 * each group it hands down the asn, rstId, scn, batch offset, lfn and a file offset, so those
 * inherited fields must be set before load is called.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;

import java.util.ArrayList;

/**
 * @section PartSection
 *          log group size length of body(include size)
 */
public class RedoLogPart extends RedoLogElement
{

    private static final int SIZE_OFFSET = 0;

    // 大小PART(4) = sizeof(uint32)(sizeof(log_group))
    private static final int ENTRY_HEAD_SIZE_PART = RedoLogMemberType.UNSIGNED_INT.getSize();

    private ArrayList<RedoLogGroup> groupList;

    /**
     * 构造函数Initial new RedoLogPart.
     * 
     * @param buffer 数据起始地址
     * @param offset 偏移
     */
    public RedoLogPart(byte[] buffer, long offset)
    {
        
        this.buffer = buffer;
        this.offset = offset;
        this.groupList = new ArrayList<RedoLogGroup>();
    }

    /**
     * 解析方法load
     * 
     * @throws Exception 异常
     * @return int
     * 
     */
    @Override
    public int load() throws Exception
    {
        this.loadHead();
        this.loadGroups();
        return 0;
    }

    /**
     * 返回redoLogGroups
     * 
     * @return ArrayList<RedoLogGroup>
     * 
     */
    public ArrayList<RedoLogGroup> getGroupList()
    {
        return this.groupList;
    }

    private void loadHead()
    {
        this.size = RedoLogMember.fetchUint(this.buffer, this.offset + SIZE_OFFSET);
    }

    private void loadGroups() throws Exception
    {
        long groupOffset = 0;
        // The data size excludes the 4-byte size field. Example: size 100 gives 96; groups of 40
        // and 56 bytes are read at offsets 0 and 40, and the walk stops at 96.
        long dataSize = this.size - ENTRY_HEAD_SIZE_PART;

        // The do-while parses at least one group even when the size leaves no room for data.
        do
        {
            RedoLogGroup logGroup = loadOneGroup(this.offset + ENTRY_HEAD_SIZE_PART + groupOffset);
            this.groupList.add(logGroup);
            long groupSize = logGroup.getSize();
            // A size of zero or less would leave the offset unchanged and loop forever, so it
            // stops parsing; the group has already been added to the list by then.
            if (groupSize <= 0)
            {
                throw new LogicrepExceptionImpl("Invalid redo log group size " + groupSize + ".");
            }
            groupOffset += groupSize;
        }
        while (groupOffset < dataSize);
    }

    private RedoLogGroup loadOneGroup(long groupOffset) throws Exception
    {
        RedoLogGroup logGroup = new RedoLogGroup(this.buffer, groupOffset);
        logGroup.setAsn(asn);
        logGroup.setRstId(rstId);
        logGroup.setScn(this.scn);
        logGroup.setBatchOffset(this.batchOffset);
        // The group's distance from the part start is added to the part's file offset. Example:
        // part at buffer offset 1000 with file offset 5000, and group at 1044, gives 5044.
        logGroup.setFileOffset(this.fileOffset + groupOffset - this.offset);
        logGroup.setLfn(this.lfn);
        logGroup.load();
        return logGroup;
    }
}
