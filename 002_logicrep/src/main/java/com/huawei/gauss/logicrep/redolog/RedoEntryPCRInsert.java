/*
 * Decodes a PCR insert redo entry, a 12-byte head followed by a row, and hands the row's columns
 * to whichever pending entry the session has registered in LogCatcher. A pending update gets only
 * the columns matching its remaining column ids; otherwise a pending insert gets all of them.
 * Table metadata comes from MetadataManager using the logic data supplied at construction. The
 * entry produces no logic entry of its own.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.TableMeta;
import com.huawei.gauss.logicrep.om.TraceInfoUtil;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.ArrayList;

public class RedoEntryPCRInsert extends RedoEntry {
    /**
     * Size of the fixed head before the row record.
     */
    private static final int ENTRY_HEAD_SIZE_PCR_INSERT = 12;

    private RedoLogRow row;
    private int rowColStart;

    public RedoEntryPCRInsert(byte[] buffer, long offset, RedoLogLogicData logicData) {
        this(buffer, offset);
        this.logicData = logicData;
    }

    public RedoEntryPCRInsert(byte[] buffer, long offset) {
        this.offset = offset;
        this.buffer = buffer;
        rowColStart = 0;
    }

    @Override
    public int load() throws Exception {
        loadRowHead();
        // A ushort stored right after the row head gives the column index at which the row's data
        // starts; it is passed to loadData.
        rowColStart = RedoLogMember.fetchUshort(buffer, offset + ENTRY_HEAD_SIZE_PCR_INSERT + row.getSize());
        int res = loadRowData();
        if (res != 0) {
            return res;
        }
        // A pending update takes precedence over a pending insert for the same session.
        if (LogCatcher.getPcrUpdate(sid) != null) {
            LogCatcher.getPcrUpdate(sid).appendColumn(getUsefulColumns());
        } else if (LogCatcher.getPcrInsert(sid) != null) {
            LogCatcher.getPcrInsert(sid).appendColumn(getColumns());
        }
        return 0;
    }

    @Override
    public LogEntryImpl getLogicEntry() {
        return null;
    }

    /**
     * Matches row columns from last to first against the update's ids, walking down from its
     * cursor. Example: ids [1,3,5], cursor 2, row ids [2,3,4,5] yields 5 then 3. The result is in
     * reverse order.
     */
    private ArrayList<RedoLogColumn> getUsefulColumns() {
        ArrayList<RedoLogColumn> useColumns = new ArrayList<>();
        int endColIndex = LogCatcher.getPcrUpdate(sid).getCurrent();
        int i = 0;
        ArrayList<Integer> fullColumns = LogCatcher.getPcrUpdate(sid).getColIdList();
        ArrayList<RedoLogColumn> redoLogColumns = this.getColumns();
        for (int j = redoLogColumns.size() - 1; j >= 0; j--) {
            RedoLogColumn redoLogColumn = redoLogColumns.get(j);
            // Stops once every id from the cursor down to index 0 has been matched.
            if (endColIndex - i < 0) {
                break;
            }
            if (redoLogColumn.getId() == fullColumns.get(endColIndex - i)) {
                useColumns.add(redoLogColumn);
                i++;
            }
        }
        return useColumns;
    }

    private void loadRowHead() {
        long rowStart = offset + ENTRY_HEAD_SIZE_PCR_INSERT;
        row = new RedoLogRow(buffer, rowStart, false);
        row.loadHead();
        row.setSid(sid);
    }

    private int loadRowData() throws Exception {
        // loadRowData reads logicData, which the three-argument constructor sets.
        TableMeta tableMeta = new TableMeta(logicData.getUid(), logicData.getTid(),
                    logicData.getOid());
        ArrayList<ColumnInfoImpl> colList = MetadataManager.getInstance().
                getColumnInfoList(tableMeta, row.getColumnCount());
        // No column metadata for the table means the entry is skipped and nothing is appended.
        if (colList == null) {
            return ErrorCode.SKIP_TABLE;
        }
        tableMeta.setColumnInfo(colList);
        row.loadData(tableMeta, null, rowColStart);
        TraceInfoUtil.printTraceInfo("trace tableInfo after loading insert entry data",
                logicData.getOid(), row.getColumns());
        return 0;
    }

    @Override
    public ArrayList<RedoLogColumn> getColumns() {
        return row.getColumns();
    }
}
