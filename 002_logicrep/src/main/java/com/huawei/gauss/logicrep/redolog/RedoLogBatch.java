package com.huawei.gauss.logicrep.redolog;

import java.util.ArrayList;

/**
 * class of redo log batch
 *
 */
public class RedoLogBatch extends RedoLogElement {
    private static final int MAGIC_NUM_OFFSET = 0;
    private static final int LFN_BYTE_OFFSET = 16;
    private static final int LFN_BIT_OFFSET = 18;
    private static final int SCN_OFFSET = 24;
    private static final int SIZE_OFFSET = 36;
    private static final int SPACE_SIZE_OFFSET = 40;
    private static final int PART_COUNT_OFFSET = 44;
    private static final int SESSION_COUNT_OFFSET = 46;
    private static final int ENCRYPTED_OFFSET = 58;
    private static final int BATCH_MAX_SIZE = 64 * 1024 * 1024;
    /**
     * Same length as RedoLog's head buffer, which holds exactly one batch header.
     */
    private static final int HEAD_SIZE = 64;

    private ArrayList<RedoLogPart> partList;
    private long spaceSize;
    private int partCount;
    private short sessionCount;
    private long lfn;
    private long headMagicNum;
    private boolean isEncrypted;

    /**
     * create a instance of RedoLogBatch
     * @param offset offset of the batch in the redo log buffer
     * @param buffer buffer used to contain information of the redo log
     */
    public RedoLogBatch(long offset, byte[] buffer) {
        this.offset = offset;
        this.buffer = buffer;
        this.partList = new ArrayList<RedoLogPart>();
    }

    /**
     * get the part list of the redo log batch
     * @return the part list
     */
    public ArrayList<RedoLogPart> getPartList() {
        return this.partList;
    }

    /**
     * load batch information to buffer
     */
    @Override
    public int load() throws Exception {
        loadHead();
        if (isValid()) {
            loadParts();
        }
        // Also called for an invalid batch; with no parts loaded it puts nothing.
        putEntryToBuffer();
        return 0;
    }

    /**
     * get the real size of the redo log batch
     * @return the real size of the batch
     * @throws Exception error occurred while loading real size of the redo log
     */
    public long getRealSize() throws Exception {
        // Re-reads the header on each call, so the result follows the current buffer contents.
        loadHead();
        return this.spaceSize;
    }

    public long getLfn() {
        return this.lfn;
    }

    public int getSessionCount() {
        return this.sessionCount;
    }

    public static int getHeadSize() {
        return HEAD_SIZE;
    }

    // Load head
    public void loadHead() throws Exception {
        this.scn = RedoLogMember.fetchLong(this.buffer, this.offset + SCN_OFFSET);
        this.size = RedoLogMember.fetchUint(this.buffer, this.offset + SIZE_OFFSET);
        this.spaceSize = RedoLogMember.fetchUint(this.buffer, this.offset + SPACE_SIZE_OFFSET);
        this.partCount = RedoLogMember.fetchUChar(this.buffer, this.offset + PART_COUNT_OFFSET);
        this.sessionCount = RedoLogMember.fetchShort(this.buffer, this.offset + SESSION_COUNT_OFFSET);
        // The lfn is a 46-bit field starting at bit 18 of byte 16 of the header; for a batch at
        // offset 0 it starts at bit 146.
        this.lfn = RedoLogMember.fetchBitsEx(this.buffer, (int) (this.offset + LFN_BYTE_OFFSET) * 8 + LFN_BIT_OFFSET,
            46);
        this.headMagicNum = RedoLogMember.fetchLong(this.buffer, this.offset + MAGIC_NUM_OFFSET);
        // Only the first bit of byte 58 is the encryption flag.
        this.isEncrypted = RedoLogMember.fetchBitsEx(this.buffer, (int) (this.offset + ENCRYPTED_OFFSET) * 8, 1) == 1;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public boolean isValid() {
        long batchEndOffset = this.offset + this.size;
        // The end must fit in a 64 MiB buffer and be at least 24, so the tail reads at end-24 and
        // end-8 stay inside the batch.
        if (batchEndOffset > BATCH_MAX_SIZE || batchEndOffset < 24) {
            return false;
        }
        long tailLfn = RedoLogMember.fetchBitsEx(this.buffer, (int) (batchEndOffset - 8) * 8 + LFN_BIT_OFFSET, 46);
        long tailMagicNum = RedoLogMember.fetchLong(this.buffer, batchEndOffset - 24);

        // Complete only when the tail repeats both the head's magic number and its lfn.
        return this.headMagicNum == tailMagicNum && this.lfn == tailLfn;
    }

    // load part list
    private void loadParts() throws Exception {
        int partOffset = 0;
        for (int i = 0; i < this.partCount; i++) {
            // Parts follow the 64-byte header, and each earlier part adds its size plus 4 bytes:
            // part 1 starts at offset + 64 + size0 + 4.
            RedoLogPart logPart = loadOnePart(this.offset + HEAD_SIZE + partOffset + i * 4);
            partOffset = (int) (partOffset + logPart.getSize());
            this.partList.add(logPart);
        }
    }

    // load one part
    private RedoLogPart loadOnePart(long partOffset) throws Exception {
        RedoLogPart logPart = new RedoLogPart(this.buffer, partOffset);
        logPart.setAsn(this.asn);
        logPart.setRstId(this.rstId);
        logPart.setScn(this.scn);
        logPart.setBatchOffset(this.batchOffset);
        logPart.setFileOffset(this.batchOffset + partOffset - this.offset);
        logPart.setLfn(this.lfn);
        logPart.load();
        return logPart;
    }

    /**
     * According to scn and part, put entry to the buffer one by one
     * @throws Exception error occurred while putting entry to the buffer
     */
    private void putEntryToBuffer() throws Exception {
        ArrayList<RedoLogGroup> groups;
        // Merges the parts' group lists and emits groups in ascending LSN order. On equal LSNs the
        // lower part index goes first, because the comparison is strict.
        while (hasGroup()) {
            long minLsn = Long.MAX_VALUE;
            int minPart = 0;
            RedoLogGroup nextPutGroup = null;
            for (int i = 0; i < partList.size(); i++) {
                groups = partList.get(i).getGroupList();
                if (groups.size() == 0) {
                    continue;
                }
                RedoLogGroup firstGroup = groups.get(0);
                if (firstGroup.getLsn() < minLsn) {
                    minLsn = firstGroup.getLsn();
                    nextPutGroup = firstGroup;
                    minPart = i;
                }
            }
            // Never null here: hasGroup guaranteed a part with at least one group.
            nextPutGroup.putEntryToBuffer();
            partList.get(minPart).getGroupList().remove(0);
        }
    }

    // check whether the part includes group
    private boolean hasGroup() {
        boolean hasGroup = false;
        for (RedoLogPart part : partList) {
            if (part.getGroupList().size() != 0) {
                hasGroup = true;
                break;
            }
        }
        return hasGroup;
    }
}
