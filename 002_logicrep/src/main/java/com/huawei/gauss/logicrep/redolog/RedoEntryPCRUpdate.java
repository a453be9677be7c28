/*
 * Decodes a PCR update redo entry: a head, a list of ushort column ids, then a row. It loads the
 * row's data only when the session has a pending logical update registered in LogCatcher. That
 * update supplies the column position, and this entry appends its columns back into it. load must
 * read the ids before the row data, because the row starts after the padded id array.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.TableMeta;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.ArrayList;

public class RedoEntryPCRUpdate extends RedoEntry {
    private int count;
    private ArrayList<Integer> columnIdList;
    private int columnsSize;
    private int countOffset;
    private int headSize;

    private RedoLogRow row;

    public RedoEntryPCRUpdate(byte[] buffer, long offset, boolean isInplace, RedoLogLogicData logicData) {
        this(buffer, offset, isInplace);
        this.logicData = logicData;
    }
    public RedoEntryPCRUpdate(byte[] buffer, long offset, boolean isInplace) {
        this.buffer = buffer;
        this.offset = offset;
        // Inplace entries have a 16-byte head with the count at byte 12; others have a 20-byte
        // head with the count at byte 16.
        if (isInplace) {
            headSize = 16;
            countOffset = 12;
        } else {
            headSize = 20;
            countOffset = 16;
        }
        this.count = 0;
        this.columnIdList = new ArrayList<>();
    }

    @Override
    public int load() throws Exception {
        count = RedoLogMember.fetchUshort(buffer, offset + countOffset);
        loadColumnId();
        int res = loadRowData();
        if (res != 0) {
            return res;
        }
        if (LogCatcher.getPcrUpdate(sid) != null) {
            LogCatcher.getPcrUpdate(sid).appendColumn(getColumns());
        }
        return 0;
    }

    @Override
    public LogEntryImpl getLogicEntry() {
        return null;
    }

    @Override
    public ArrayList<RedoLogColumn> getColumns() {
        return row.getColumns();
    }

    private void loadColumnId() {
        int i;
        for (i = 0; i < count; i++) {
            long columnIdStart = offset + headSize + (2L)*i;
            int columnId = RedoLogMember.fetchUshort(buffer, columnIdStart);
            columnIdList.add(columnId);
        }
        columnsSize = RedoLogMember.align4(2*i);
        // The row begins after the head and the 4-byte-padded id array.
        long rowStart = offset + headSize + columnsSize;
        row = new RedoLogRow(buffer, rowStart, false);
        row.loadHead();
        row.setSid(sid);
    }

    private int loadRowData() throws Exception {
        TableMeta tableMeta = new TableMeta(logicData.getUid(), logicData.getTid(),
                    logicData.getOid());
        ArrayList<ColumnInfoImpl> colList = MetadataManager.getInstance().
                getColumnInfoList(tableMeta, row.getColumnCount());
        if (colList == null) {
            return ErrorCode.SKIP_TABLE;
        }
        tableMeta.setColumnInfo(colList);
        // Without a pending update the row head is read but its data is never loaded.
        if (LogCatcher.getPcrUpdate(sid) != null) {
            int currentLogicDataPosition = LogCatcher.getPcrUpdate(sid).getCurrent();
            // The pending update's cursor walks backward, so this entry's columns end at the
            // cursor. Example: ids [2,4,6,8], cursor 3, count 2 reads index 2, id 6; if this
            // entry's first id is 0 the offset is 6.
            int currentStart = LogCatcher.getPcrUpdate(sid).getColIdList().get(currentLogicDataPosition - count + 1);
            int columnOffset = currentStart - this.columnIdList.get(0);
            row.loadData(tableMeta, this.columnIdList, columnOffset);
        }
        return 0;
    }
}
