/*
 * Parses one row image from a redo-log buffer into RedoLogColumn objects. loadHead reads the row
 * size and a bit-field head holding a 10-bit column count and the link, migrate and csf flags.
 * loadData must run after loadHead and picks one of two body layouts by the csf flag. Both layouts
 * copy the row body into a private array, drop 8 bytes for migrated rows, and place each column
 * right after the previous one by that column's size. parseColumn maps each position to a column
 * id and refreshes the table metadata through MetadataManager when the id lies beyond the cached
 * column list.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.TableMeta;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.util.ArrayList;
import java.util.Arrays;

public class RedoLogRow extends RedoLogElement
{

    private static final int SIZE_OFFSET = 0;
    
    private static final int COLUMN_STEP = RedoLogMemberType.UNSIGNED_SHORT.getSize();
    
    /**
     * When the bit-field count is zero, the separately stored column count is read at byte 4 of
     * the row.
     */
    private static final int SPRS_COLUMN_COUNT_OFFSET = RedoLogMemberType.UNSIGNED_INT.getSize();
    
    private static final int COLUMN_COUNT_OFFSET = 0;
    
    private static final int COLUMN_COUNT_BIT_LEN = 10;

    private int headSize;

    private short columnCount;
    
    private ArrayList<RedoLogColumn> columnList;

    private boolean isMigr;

    private boolean isLink;

    private boolean isCsf;
    
    /**
     * The default 3-byte bitmap gives 12 two-bit slots; loadHead drops it to 1 byte (4 slots) for
     * the 7-byte head.
     */
    private int bitmapOrgSize = 3;

    public RedoLogRow(byte[] buffer, long offset, boolean isMigr)
    {
        
        this.buffer = buffer;
        this.headSize = 5;
        this.offset = offset;
        this.columnList = new ArrayList<RedoLogColumn>();
        // The value passed in is replaced by the migrate bit as soon as loadHead runs.
        this.isMigr = isMigr;
    }

    @Override
    public int load() throws Exception
    {
        return 0;
    }
    
    public ArrayList<RedoLogColumn> getColumns()
    {
        return this.columnList;
    }
    
    public void loadHead()
    {
        // The size is read as a signed short and used as the body length in the loadData methods.
        this.size = RedoLogMember.fetchShort(this.buffer, this.offset + SIZE_OFFSET);
        int bitStart = (int)(this.offset + RedoLogMemberType.UNSIGNED_SHORT.getSize());
        // The head bits start at byte 2 of the row: bits 0..9 hold the count (0..1023), bit 11 the
        // link flag, bit 12 the migrate flag and bit 15 the csf flag.
        this.columnCount = (short)RedoLogMember.fetchBitsEx(this.buffer, bitStart * 8 + COLUMN_COUNT_OFFSET, 
                                                                COLUMN_COUNT_BIT_LEN);
        this.isLink = (int)RedoLogMember.fetchBitsEx(this.buffer, bitStart * 8 + 11, 1) == 1;
        this.isMigr = (int)RedoLogMember.fetchBitsEx(this.buffer, bitStart * 8 + 12, 1) == 1;
        this.isCsf = (int)RedoLogMember.fetchBitsEx(this.buffer, bitStart * 8 + 15, 1) == 1;
        
        // a zero column count in the bit field means the count is stored separately after the head
        if (this.columnCount == 0)
        {
            // The longer head has 2 more bytes, so the body starts 7 bytes into the row.
            this.headSize = 7;
            this.bitmapOrgSize = 1;
            this.columnCount = RedoLogMember.fetchShort(this.buffer, this.offset + SPRS_COLUMN_COUNT_OFFSET);
        }
    }
    
    public void loadData(TableMeta tableMeta, ArrayList<Integer> column_id_list , int coloffset) throws Exception
    {
        if (isCsf)
        {
            loadDataForCsf(tableMeta, column_id_list, coloffset);
        }
        else
        {
            loadDataForAsf(tableMeta, column_id_list, coloffset);
        }
    }
    
    private void loadDataForAsf(TableMeta tableMeta, ArrayList<Integer> column_id_list , int coloffset) throws Exception
    {
        // The body starts right after the head, so loadHead must have set headSize and size first.
        int dataStart = (int)this.offset + this.headSize;
        byte[] dataBuffer = null;
        int dataOffset = 0;
        RedoLogColumn column;
        RedoLogColumn lastColumn;
        int bitmapSize =  getBitmapSize(this.columnCount);
        if (!this.isMigr)
        {
            // Arrays.copyOfRange pads with zeros if the range runs past the end of the buffer.
            dataBuffer = Arrays.copyOfRange(this.buffer, dataStart, dataStart + (int)this.size);
        }
        else 
        {
            // migrated rows carry 8 extra bytes after the bitmap, skip them
            byte[] fullBuffer = new byte[(int)this.size - 8];
            // The bitmap is kept in place and the rest follows it. Example: size 40 with a 3-byte
            // bitmap copies 3 bytes, then 29 bytes from dataStart + 11, filling a 32-byte array.
            int countLength = 0;
            System.arraycopy(this.buffer, dataStart, fullBuffer, countLength, bitmapSize);
            countLength += bitmapSize;
            System.arraycopy(this.buffer, dataStart + bitmapSize + 8, fullBuffer, countLength, 
                                (int)this.size - bitmapSize - 8);
            dataBuffer = fullBuffer;
        }
        
        
        for (int i = 0; i < this.columnCount; i++)
        {
            // The first column starts right after the bitmap; each later column starts where the
            // previous column ended, using the size that column reported after load.
            if (this.columnList.isEmpty())
            {
                dataOffset = 0;
            }
            else
            {
                lastColumn = this.columnList.get(this.columnList.size() - 1);
                dataOffset +=lastColumn.getColSize();
            }
            
            // The bitmap entry position (i * 2) is passed separately from the value position,
            // which is the bitmap size plus the running data offset.
            column = new RedoLogColumn(dataBuffer, this.offset, i * COLUMN_STEP, bitmapSize + dataOffset);
            parseColumn(tableMeta, column_id_list, coloffset, i, column);
        }
        dataBuffer = null;
    }
    
    private void loadDataForCsf(TableMeta tableMeta, ArrayList<Integer> column_id_list , int coloffset) throws Exception
    {
        int dataStart = (int)this.offset + this.headSize;
        byte[] dataBuffer = null;
        int dataOffset = 0;
        RedoLogColumn column;
        RedoLogColumn lastColumn;

        if (!this.isMigr)
        {
            dataBuffer = Arrays.copyOfRange(this.buffer, dataStart, dataStart + (int)this.size);
        }
        else 
        {
            // The csf layout has no bitmap, so a migrated row simply drops its first 8 body bytes.
            byte[] fullBuffer = new byte[(int)this.size - 8];
            dataOffset = 0;
            System.arraycopy(this.buffer, dataStart + 8, fullBuffer, dataOffset, (int)this.size - 8);
            dataBuffer = fullBuffer;
        }
        
        
        for (int i = 0; i < this.columnCount; i++)
        {
            if (this.columnList.isEmpty())
            {
                dataOffset = 0;
            }
            else
            {
                lastColumn = this.columnList.get(this.columnList.size() - 1);
                // The csf layout measures columns with getColSizeForCsf, so column positions chain
                // by that size instead.
                dataOffset += lastColumn.getColSizeForCsf();
            }
            
            column = new RedoLogColumn(dataBuffer, this.offset, true, dataOffset);
            parseColumn(tableMeta, column_id_list, coloffset, i, column);
        }
        dataBuffer = null;
    }

    private void parseColumn(TableMeta tableMeta, ArrayList<Integer> column_id_list, int coloffset, int i,
            RedoLogColumn column) throws Exception
    {
        ArrayList<ColumnInfoImpl> columnInfo = tableMeta.getColumnInfo();
        int columnId = 0;
        // With no id list, column i takes the id of the i-th metadata entry; otherwise it takes
        // the id at position i in the list. coloffset is added in both cases.
        if (null == column_id_list)
        {
            columnId = columnInfo.get(i).getId() + coloffset;
            column.setId(columnId);
            // The list returned here may be a refreshed one, and it replaces the local list so the
            // type and flag lookups below read the current metadata.
            columnInfo = flushColumnMeta(columnId, columnInfo, tableMeta);
            column.setSqlType(columnInfo.get(columnId).getDataType());
        }
        else 
        {
            columnId = column_id_list.get(i) + coloffset;
            column.setId(columnId);
            columnInfo = flushColumnMeta(columnId, columnInfo, tableMeta);
            column.setSqlType(columnInfo.get(columnId).getDataType());
        }
        column.setSid(this.sid);
        column.setFlag(columnInfo.get(columnId).getFlag());
        column.load();
        columnList.add(column);
    }

    private ArrayList<ColumnInfoImpl> flushColumnMeta(int columnId, ArrayList<ColumnInfoImpl> columnInfo, 
                                                         TableMeta tableMeta) throws Exception
    {
        ArrayList<ColumnInfoImpl> res = columnInfo;
        // The cache is refreshed only when the id lies beyond the cached columns, and only once
        // per lookup. The refreshed list is stored back on tableMeta, so later columns of the same
        // row also see it. If the id is still out of range, an exception carrying
        // ERR_TABLE_STRUCTURE_CHANGED is thrown.
        if (columnId >= columnInfo.size())
        {
            res = MetadataManager.getInstance().refreshCache(tableMeta);
            tableMeta.setColumnInfo(res);
            if (columnId >= res.size())
            {
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_TABLE_STRUCTURE_CHANGED 
                                                    + "The table structure may have been changed many times, " 
                                                    + "the redo or archive log information is inconsistent with the table structure, the oid="
                                                    + tableMeta.getOid() + ".");
            }
        }
        return res;
    }
    
    public short getColumnCount() 
    {
        return columnCount;
    }

    public void setColumnCount(short columnCount) 
    {
        this.columnCount = columnCount;
    }

    public boolean getIsLink()
    {
        return isLink;
    }
    
    // two bits per column; columns beyond the original bitmap take 4 more bytes per 16 columns
    private int getBitmapSize(int cols)
    {
        // Example with a 3-byte bitmap (12 slots): 12 columns give 3 bytes, 13 columns give 3 + 4
        // = 7, and 30 columns give 3 + 8 = 11. With a 1-byte bitmap, 20 columns give 1 + 4 = 5.
        int bitmap_org_slot = bitmapOrgSize * 8 / 2;
        int bitmap_extend_size;
        if (cols < bitmap_org_slot)
        {
            bitmap_extend_size = 0;
        }
        else
        {
            int extra_cols = cols - bitmap_org_slot;
            int ext = extra_cols % 16 == 0 ? 0 : 1;
            bitmap_extend_size = (extra_cols / 16 + ext) * 4;
        }
        
        return bitmapOrgSize + bitmap_extend_size;
    }

}
