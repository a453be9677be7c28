/*
 * Reads one LOB chunk entry: a 48-byte head followed by the chunk bytes. The head holds insXmap
 * segment and slot, insXnum, orgScn, the chunk size and the next file and page. load copies the
 * chunk and adds this entry to the session's LOB list in LogCatcher. No logical entry is emitted
 * for it. The setters and appendLobSize let the buffer, next pointer and size be changed after
 * load.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.sdk.DataType;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.sql.SQLException;

public class RedoEntryLob extends RedoEntry {
    /**
     * The chunk begins 48 bytes past the entry offset, and every head field below lies inside that
     * span.
     */
    private static final int HEAD_SIZE = 48;
    /**
     * isInvalidNext is true only when nextFile is 0x3FF and nextPage is 0 together.
     */
    private static final int INVALID_NEXT_FILE = 0x3FF;
    private static final int INVALID_NEXT_PAGE = 0;
    private static final int SIZE_OFFSET = 24;
    private static final int INS_XMAP_SEG_ID_OFFSET = 0;
    private static final int INS_XNUM_OFFSET = 4;
    private static final int NEXT_FILE_OFFSET = 32;
    private static final int INS_XMAP_SLOT_OFFSET = 2;
    private static final int NEXT_PAGE_OFFSET = 28;
    private static final int ORG_SCN_OFFSET = 16;
    private int insXmapSegId;
    private int insXmapSlot;
    private int nextFile;
    private int nextPage;
    private long orgScn;
    private byte[] lobBuffer;
    private long insXnum;
    private long size;
    /**
     * Starts true, and only setUseful changes it.
     */
    private boolean isUseful;

    public RedoEntryLob(byte[] buffer, long offset) {
        this.buffer = buffer;
        this.offset = offset;
        isUseful = true;
    }

    public long getInsXnum() {
        return insXnum;
    }

    public int getInsXmapSegId() {
        return insXmapSegId;
    }

    public int getInsXmapSlot() {
        return insXmapSlot;
    }

    public long getOrgScn() {
        return orgScn;
    }

    public boolean isUseful() {
        return isUseful;
    }

    public void setUseful(boolean isUseful) {
        this.isUseful = isUseful;
    }

    @Override
    public LogEntryImpl getLogicEntry() {
        // Returns null, so putToBuffer emits nothing for this entry.
        return null;
    }

    @Override
    public int load() throws Exception {
        loadHead();
        loadLobData();
        return ErrorCode.SUCCESS;
    }

    private void loadHead() {
        insXmapSegId = RedoLogMember.fetchUshort(buffer, offset + INS_XMAP_SEG_ID_OFFSET);
        insXmapSlot = RedoLogMember.fetchUshort(buffer, offset + INS_XMAP_SLOT_OFFSET);
        insXnum = RedoLogMember.fetchUint(buffer, offset + INS_XNUM_OFFSET);
        orgScn = RedoLogMember.fetchLong(buffer, offset + ORG_SCN_OFFSET);
        size = RedoLogMember.fetchInt(buffer, offset + SIZE_OFFSET);
        nextPage = RedoLogMember.fetchInt(buffer, offset + NEXT_PAGE_OFFSET);
        nextFile = RedoLogMember.fetchUshort(buffer, offset + NEXT_FILE_OFFSET);
    }

    private void loadLobData() {
        // Copies size bytes starting just past the head into a new array, then registers this
        // entry with the session.
        int dataStart = (int) offset + HEAD_SIZE;
        lobBuffer = new byte[(int) size];
        System.arraycopy(buffer, dataStart, lobBuffer, 0, (int) size);
        LogCatcher.getLobs(sid).add(this);
    }

    public boolean isInvalidNext() {
        return (nextFile == INVALID_NEXT_FILE) && (nextPage == INVALID_NEXT_PAGE);
    }

    public byte[] getLobBuffer() {
        return lobBuffer;
    }

    public void setLobBuffer(byte[] lobBuffer) {
        this.lobBuffer = lobBuffer;
    }

    /**
     * Returns the chunk decoded as a string for CLOB, the raw bytes for BLOB and IMAGE, and null
     * for any other type.
     */
    public Object getLobValue(int lobType) throws SQLException {
        // 20013 为字符串类型，20014/20024 为二进制类型
        if (lobType == DataType.GS_CLOB) {
            return BytesUtil.toString(getLobBuffer());
        } else if (lobType == DataType.GS_BLOB || lobType == DataType.GS_IMAGE) {
            return getLobBuffer();
        }
        return null;
    }

    public int getNextFile() {
        return nextFile;
    }

    public void setNextFile(int nextFile) {
        this.nextFile = nextFile;
    }

    public int getNextPage() {
        return nextPage;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    /**
     * Reports the current buffer length. After setLobBuffer or appendLobSize, this can differ from
     * size.
     */
    public int getLobSize() {
        return lobBuffer.length;
    }

    public void appendLobSize(long size) {
        this.size += size;
    }
}
