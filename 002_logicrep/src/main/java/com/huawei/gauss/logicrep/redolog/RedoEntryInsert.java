/*
 * Parses an insert row redo entry, possibly a migrated row piece, and routes its decoded columns
 * to whichever logical operation LogCatcher holds as pending for the session. load reads the row
 * head and drops filtered tables or tables without column metadata. It then decodes columns from a
 * start position supplied by the pending update or insert, and appends them to that operation. A
 * pending update receives only the columns matching its expected column-id sequence. getLogicEntry
 * builds an insert entry from allColumns and returns null when that list is empty.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.logiclog.ColumnImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryInsertImpl;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.TableMeta;
import com.huawei.gauss.logicrep.redolog.ddl.SkipRedoEntry;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedoEntryInsert extends RedoEntry {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedoEntryInsert.class);
    private static final int ENTRY_HEAD_SIZE_INSERT = 12;
    private RedoLogRow row;
    /**
     * Passed to RedoLogRow. When an update is pending, it also means a start-column value follows
     * the row.
     */
    private boolean isMigr;
    private short columnCount;
    /**
     * Column index where a migrated piece resumes decoding. It is read only for migrated rows
     * while an update is pending, and otherwise stays 0.
     */
    private short migrColStart;
    private ArrayList<RedoLogColumn> allColumns;
    private int finishedColumnsCount;

    public RedoEntryInsert(byte[] buffer, long offset, boolean isMigr, RedoLogLogicData logicData) {
        this(buffer, offset, isMigr);
        this.logicData = logicData;
    }

    public RedoEntryInsert(byte[] buffer, long offset, boolean isMigr) {
        this.offset = offset;
        this.buffer = buffer;
        this.isMigr = isMigr;
        allColumns = new ArrayList<>();
        finishedColumnsCount = 0;
    }

    @Override
    public int load() throws Exception {
        loadRowHead();
        // The start column sits right after the row data, at offset + 12 + row size.
        if (isMigr && LogCatcher.getPcrUpdate(sid) != null) {
            migrColStart = RedoLogMember.fetchShort(buffer, offset + ENTRY_HEAD_SIZE_INSERT + row.getSize());
        }

        int res = loadRowData();
        if (res != ErrorCode.SUCCESS) {
            return res;
        }

        // A pending update takes precedence over a pending insert. Linked rows are not added to an
        // insert, and the insert's position advances by the number of columns appended.
        if (LogCatcher.getPcrUpdate(sid) != null) {
            LogCatcher.getPcrUpdate(sid).appendColumn(getUsefulColumns());
        } else {
            RedoEntryLogicRInsert pcrInsert = LogCatcher.getPcrInsert(sid);
            if (pcrInsert != null && !row.getIsLink()) {
                ArrayList<RedoLogColumn> redoLogColumns = getColumns();
                pcrInsert.appendColumn(redoLogColumns);
                pcrInsert.setCurrent(redoLogColumns.size());
            }
        }

        return ErrorCode.SUCCESS;
    }

    @Override
    public LogEntryImpl getLogicEntry() {
        if (allColumns.size() == 0) {
            return null;
        }

        LogEntryInsertImpl entryInsert = new LogEntryInsertImpl(allColumns.size());
        LOGGER.debug("Parse insert entry, Row data: ");
        for (RedoLogColumn redoLogColumn : allColumns) {
            ColumnImpl logicColumn = new ColumnImpl();
            logicColumn.setColumnID(redoLogColumn.getId());
            logicColumn.setValue(redoLogColumn.getValue());
            logicColumn.setSqlType(redoLogColumn.getSqlType());
            if (logicColumn.getValue() != null) {
                LOGGER.debug("Column id={},values is [{}].", logicColumn.getColumnID(), logicColumn.getValue());
            }
            entryInsert.addColumn(logicColumn, redoLogColumn.getColSize());
        }

        return entryInsert;
    }

    public boolean isFinished() {
        return finishedColumnsCount == columnCount;
    }

    /**
     * Keeps decoded columns whose ids match the update's id list in order, starting at its current
     * position. Example: current 1, list [1,3,5,7], decoded ids 3,4,5,8 gives [3,5]. The loop
     * stops once the list is used up.
     */
    private ArrayList<RedoLogColumn> getUsefulColumns() {
        ArrayList<RedoLogColumn> useColumns = new ArrayList<>();
        int startCol = LogCatcher.getPcrUpdate(sid).getCurrent();
        int index = 0;
        ArrayList<Integer> fullColumns = LogCatcher.getPcrUpdate(sid).getColIdList();
        for (RedoLogColumn redoLogColumn : getColumns()) {
            if (startCol + index >= fullColumns.size()) {
                break;
            }
            if (redoLogColumn.getId() == fullColumns.get(startCol + index)) {
                useColumns.add(redoLogColumn);
                index++;
            }
        }
        return useColumns;
    }

    private void loadRowHead() {
        long rowStart = offset + ENTRY_HEAD_SIZE_INSERT;
        row = new RedoLogRow(buffer, rowStart, isMigr);
        row.loadHead();
        row.setSid(sid);
        columnCount = row.getColumnCount();
    }

    private int loadRowData() throws Exception {
        // Both the filter check and missing metadata return SKIP_TABLE, so load exits before
        // anything is appended.
        if (SkipRedoEntry.isSkipDmlEntry(logicData.getUid(), logicData.getTid(), logicData.getOid())) {
            return ErrorCode.SKIP_TABLE;
        }

        TableMeta tableMeta = new TableMeta(logicData.getUid(), logicData.getTid(), logicData.getOid());
        ArrayList<ColumnInfoImpl> colList =
            MetadataManager.getInstance().getColumnInfoList(tableMeta, row.getColumnCount());
        if (colList == null) {
            return ErrorCode.SKIP_TABLE;
        }
        tableMeta.setColumnInfo(colList);

        if (LogCatcher.getPcrUpdate(sid) != null) {
            // With no pending update or insert, no row data is decoded here.
            row.loadData(tableMeta, null, migrColStart);
        } else if (LogCatcher.getPcrInsert(sid) != null) {
            if (!row.getIsLink()) {
                row.loadData(tableMeta, null, LogCatcher.getPcrInsert(sid).getCurrent());
            }
        }

        return ErrorCode.SUCCESS;
    }

    @Override
    public ArrayList<RedoLogColumn> getColumns() {
        return row.getColumns();
    }
}
