/*
 * Decodes a non-PCR update redo entry: a head, a list of ushort column ids, then a row. When the
 * session has a pending logical update in LogCatcher, the row is loaded at the position given by
 * that update's cursor and its columns are appended to it. The flow matches the PCR variant except
 * for head sizes and how the cursor maps to a column id.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.TableMeta;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.ArrayList;

public class RedoEntryUpdate extends RedoEntry {
    private int count;
    private ArrayList<Integer> columnIdList;
    private int columnsSize;
    private int countOffset;
    private int headSize;

    private RedoLogRow row;

    public RedoEntryUpdate(byte[] buffer, long offset, boolean isInplace, RedoLogLogicData logicData) {
        this(buffer, offset, isInplace);
        this.logicData = logicData;
    }
    public RedoEntryUpdate(byte[] buffer, long offset, boolean isInplace) {
        this.buffer = buffer;
        this.offset = offset;
        // Inplace entries have a 4-byte head with the count at byte 2; others have an 8-byte head
        // with the count at byte 6.
        if (isInplace) {
            headSize = 4;
            countOffset = 2;
        } else {
            headSize = 8;
            countOffset = 6;
        }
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
        // Appending advances the pending update's cursor forward by the number of columns in this
        // row.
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
        if (LogCatcher.getPcrUpdate(sid) != null) {
            int currentLogicDataPosition = LogCatcher.getPcrUpdate(sid).getCurrent();
            // The cursor points at this entry's first column, because non-PCR entries fill
            // forward. Example: ids [1,2,7], cursor 2 gives 7; with this entry's first id 0 the
            // offset is 7.
            int currentStart = LogCatcher.getPcrUpdate(sid).getColIdList().get(currentLogicDataPosition);
            int columnOffset = currentStart - this.columnIdList.get(0);
            row.loadData(tableMeta, this.columnIdList, columnOffset);
        }
        return 0;
    }
}
