/*
 * Parses a logic-key record from a redo-log byte buffer into a list of typed columns. The record
 * starts with a column count and has two fixed 16-slot arrays of unsigned-short column ids and
 * sizes, followed by the packed column values. loadHead must run before loadColumns, because it
 * reads the count and sets the size and value cursors that loadColumns walks; load itself reads
 * nothing. Each column's type and flag come from the caller's metadata list, indexed by the column
 * id found in the record.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;

import java.util.ArrayList;

public class RedoLogLogicKey extends RedoLogElement
{
    private static final int GS_MAX_INDEX_COLUMNS = 16;
    
    private static final int COLUMN_COUNT_OFFSET = 0;

    private ArrayList<RedoLogColumn> columnList;

    /**
     * Column ids start at byte 4 of the record, although the count itself is read as a 2-byte
     * short at byte 0.
     */
    private int colIdOffset = RedoLogMemberType.UNSIGNED_INT.getSize();

    private int colSizeOffset;

    private int colValueOffset;

    private int colCount;

    public RedoLogLogicKey()
    {
        this.offset = 0;
        this.columnList = new ArrayList<RedoLogColumn>();
    }

    public RedoLogLogicKey(byte[] buffer, long offset)
    {
        
        this.buffer = buffer;
        this.offset = offset;
        this.columnList = new ArrayList<RedoLogColumn>();
    }

    @Override
    public int load() throws Exception
    {
        return 0;
    }

    public void loadHead()
    {
        // The count is read as a signed short, so a stored value of 0x8000 or above comes back
        // negative and loadColumns rejects it.
        this.colCount = RedoLogMember.fetchShort(this.buffer, this.offset + COLUMN_COUNT_OFFSET);
        // column id and column size arrays each hold GS_MAX_INDEX_COLUMNS ushort slots
        this.colSizeOffset = this.colIdOffset + GS_MAX_INDEX_COLUMNS * RedoLogMemberType.UNSIGNED_SHORT.getSize();
        // With 2-byte slots the cursors become 4 + 16*2 = 36 for sizes and 36 + 16*2 = 68 for
        // values, whatever the actual column count is.
        this.colValueOffset = this.colSizeOffset + GS_MAX_INDEX_COLUMNS * RedoLogMemberType.UNSIGNED_SHORT.getSize();
    }

    public ArrayList<RedoLogColumn> getColumns()
    {
        return this.columnList;
    }
    
    /**
     * The three cursors are fields and are moved forward in place as columns are read; nothing
     * here resets them.
     */
    public void loadColumns(ArrayList<ColumnInfoImpl> columnInfo) throws LogicrepExceptionImpl
    {
        // The fixed arrays hold only 16 slots, so any count outside 0..16 cannot describe a valid
        // record; a count of 0 produces an empty column list.
        if (colCount < 0 || colCount > GS_MAX_INDEX_COLUMNS)
        {
            throw new LogicrepExceptionImpl("Invalid logic key column count " + colCount + " in redo log.");
        }
        for (int i = 0; i < colCount; i++)
        {
            int columnId = RedoLogMember.fetchUshort(this.buffer, this.offset + this.colIdOffset);
            int columnSize = RedoLogMember.fetchUshort(this.buffer, this.offset + this.colSizeOffset);
            RedoLogColumn column = new RedoLogColumn(this.buffer, this.offset + colValueOffset, columnSize);
            
            // The metadata list is indexed directly by the column id read from the buffer, so an
            // id beyond the list's size throws IndexOutOfBoundsException from ArrayList.get.
            int sqlType = columnInfo.get(columnId).getDataType();
            column.setSqlType(sqlType);
            column.setId(columnId);
            column.setFlag(columnInfo.get(columnId).getFlag());
            column.load();
            
            this.columnList.add(column);
            
            // Id and size slots are read in parallel and advance 2 bytes per column, while values
            // advance by each column's own length.
            this.colIdOffset += RedoLogMemberType.UNSIGNED_SHORT.getSize();
            this.colSizeOffset += RedoLogMemberType.UNSIGNED_SHORT.getSize();
            // a NULL (size 0xFFFF) has no value bytes
            this.colValueOffset += columnSize == 0xFFFF ? 0 : columnSize;
        }
    }

    public int getColCount()
    {
        return this.colCount;
    }
}
