/*
 * Reads a LOB locator and produces the LOB's value. An inline locator carries the bytes itself. An
 * outline locator carries a transaction id and SCN, which are matched against the RedoEntryLob
 * pieces collected for the session in LogCatcher. The matching pieces are concatenated in list
 * order and removed from the list. The result is returned as a string for CLOB, raw bytes for BLOB
 * and IMAGE, or formatted as a brace-wrapped element list for array data.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.sdk.DataType;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser class for RedoLobLocator.
 */
public class RedoLobLocator extends RedoLogElement {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedoLobLocator.class);
    private static final int SIZE_OFFSET = 0;
    private static final int IS_OUTLINE_OFFSET = 64;
    private static final int XID_XMAP_SEG_ID_OFFSET = 12;
    private static final int XID_XMAP_SLOT_OFFSET = 14;
    private static final int XID_XNUM_OFFSET = 16;
    private static final int ORG_SCN_OFFSET = 20;
    private static final int HEAD_SIZE_INLINE = 12;
    private static final int LOB_ONE_PAGE_SIZE = 8096;
    private long size;
    private boolean isOutLine;
    private int xidXmapSegId;
    private int xidXmapSlot;
    private long xidXnum;
    private long orgScn;
    private byte[] lobBuffer;

    public RedoLobLocator(byte[] buffer) {
        this.buffer = buffer;
    }

    @Override
    public int load() {
        // size is the payload length for inline data and the total LOB length checked against the
        // int limit for outline data.
        size = RedoLogMember.fetchUint(buffer, SIZE_OFFSET);
        /*
         * This field is a 1-bit bit field, so it is read directly
         * with the fetchBitsEx method.
         */
        long isOut = RedoLogMember.fetchBitsEx(buffer, IS_OUTLINE_OFFSET, 1);
        isOutLine = (1 == isOut);
        // Only outline locators carry the identifiers used by isMatched; inline ones leave them at
        // zero.
        if (isOutLine) {
            xidXmapSegId = RedoLogMember.fetchUshort(buffer, XID_XMAP_SEG_ID_OFFSET);
            xidXmapSlot = RedoLogMember.fetchUshort(buffer, XID_XMAP_SLOT_OFFSET);
            xidXnum = RedoLogMember.fetchUint(buffer, XID_XNUM_OFFSET);
            orgScn = RedoLogMember.fetchLong(buffer, ORG_SCN_OFFSET);
        } else {
            // Inline bytes follow the 12-byte head and are copied out so the locator no longer
            // depends on the shared buffer.
            lobBuffer = Arrays.copyOfRange(buffer, HEAD_SIZE_INLINE, HEAD_SIZE_INLINE + (int)size);
        }
        return 0;
    }

    /**
     * A piece belongs to this LOB only if the SCN, segment id, slot and transaction number all
     * agree.
     */
    public boolean isMatched(RedoEntryLob rdEntryLob) {
        return orgScn == rdEntryLob.getOrgScn() && xidXmapSegId == rdEntryLob.getInsXmapSegId()
                && xidXmapSlot == rdEntryLob.getInsXmapSlot() && xidXnum == rdEntryLob.getInsXnum();
    }

    /**
     * Outline data must be assembled from the session's pieces first; other LOB types return null.
     */
    public Object loadLobData(int lobType, int sessId) {
        if (isOutLine) {
            getData(sessId);
        }
        if (lobType == DataType.GS_CLOB) {
            return BytesUtil.toString(lobBuffer);
        } else if (lobType == DataType.GS_BLOB
            || lobType == DataType.GS_IMAGE) {
            return lobBuffer;
        }
        return null;
    }

    /**
     * parse array type lob data
     * int eleNum | int dataType
     * int bias ...
     * int size ...
     * ele 1
     * ...
     * ele n
     */
    public String parseLobDataForArray(int sessId) {
        if (isOutLine) {
            getData(sessId);
        }
        int readOffset = 0;
        // The header has two int fields, each in an 8-byte slot, so element descriptors start at
        // byte 16.
        int elementCount = RedoLogMember.fetchInt(lobBuffer, readOffset);
        readOffset += 8;
        int dataType = RedoLogMember.fetchInt(lobBuffer, readOffset);
        readOffset += 8;
        return parseArrayElement(elementCount, readOffset, lobBuffer,dataType);
    }

    /**
     * Each descriptor is 16 bytes: the value offset is at +4 and the size at +8. With a start of
     * 16, element 0 reads at 20 and 24, and element 1 at 36 and 40.
     */
    private String parseArrayElement(int elementCount, int offset, byte[] arrayData,int dataType) {
        int readOffset = offset;
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (int index = 0; index < elementCount; index++) {
            readOffset += 4;
            int valueOffset = RedoLogMember.fetchInt(arrayData,readOffset);
            readOffset += 4;
            int valueSize = RedoLogMember.fetchInt(arrayData,readOffset);
            readOffset += 8;
            Object valueObject = null;
            // An offset of -1 marks a null element, which is left out of the output entirely.
            if (valueOffset != -1) {
                switch (dataType) {
                    case DataType.GS_INTEGER:
                    case DataType.GS_BOOLEAN: {
                        valueObject = RedoLogMember.fetchInt(arrayData,valueOffset);
                        sb.append(valueObject).append(',');
                        break;
                    }
                    // use string type
                    case DataType.GS_CHAR:
                    case DataType.GS_VARCHAR:
                    case DataType.GS_STRING:
                    {
                        valueObject = BytesUtil.toString(arrayData,valueOffset,valueSize);
                        sb.append(valueObject).append(',');
                        break;
                    }
                    default: {
                        LOGGER.warn("Currently only support integer and string data type,not supprot type={}",dataType);
                    }
                }
            }
        }
        // The trailing comma becomes '}'. With no values, "{" becomes "}", and the length check
        // returns an empty string.
        int arrayStrLength = sb.length();
        sb.setCharAt(arrayStrLength - 1,'}');
        if (arrayStrLength <= 2) {
            // means no elements
            return "";
        } else {
            return sb.toString();
        }
    }

    private void getData(int sessId) {
        // An oversized LOB returns before assembly, so lobBuffer is not filled from the pieces.
        if (size > Integer.MAX_VALUE) {
            LOGGER.info("lob size is too large, size={}", size);
            return;
        }

        /*
         * Entries cannot be deleted until the entire lob is combined.
         */
        ArrayList<RedoEntryLob> list = LogCatcher.getLobs(sessId);
        // The first pass sizes the output buffer; the second copies the data and removes the
        // matched pieces.
        int listSize = list.size();
        int totalSize = 0;
        for (int index = 0; index < listSize; index++) {
            RedoEntryLob rdEntryLob = list.get(index);
            if (isMatched(rdEntryLob)) {
                // A piece flagged invalidNext that is not a full 8096-byte page is dropped when
                // the next piece also matches. Example: pieces of 8096, 500 (flagged) and 300
                // total 8396.
                if (rdEntryLob.isInvalidNext()
                        && rdEntryLob.getLobSize() != LOB_ONE_PAGE_SIZE) {
                    /*
                     * If the number of entries is greater than 1,
                     * confirm whether it is a valid entry based on the next entry.
                     */
                    int nextIndex = index + 1;
                    if (nextIndex < listSize) {
                        RedoEntryLob nextRdEntryLob = list.get(nextIndex);
                        if (isMatched(nextRdEntryLob)) {
                            rdEntryLob.setUseful(false);
                        } else {
                            totalSize += rdEntryLob.getLobSize();
                        }
                    } else {
                        // Last entry in the list
                        totalSize += rdEntryLob.getLobSize();
                    }
                } else {
                    totalSize += rdEntryLob.getLobSize();
                }
            }
        }

        lobBuffer = new byte[totalSize];
        int start = 0;

        for (Iterator<RedoEntryLob> iterator = list.iterator(); iterator.hasNext();) {
            RedoEntryLob rdEntryLob = iterator.next();
            // Pieces are copied in list order, so the list must hold them in LOB order.
            if (isMatched(rdEntryLob)) {
                if (rdEntryLob.isUseful()) {
                    System.arraycopy(rdEntryLob.getLobBuffer(), 0, lobBuffer,
                        start, rdEntryLob.getLobSize());
                    start += rdEntryLob.getLobSize();
                }

                // Clear the lob entry that is split into a lob value
                iterator.remove();
            }
        }
    }
}
