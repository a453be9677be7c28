/*
 * Opens a logical insert whose column values arrive in later row entries. load reads the expected
 * column count and table identity. Unless the table is filtered, it then clears any pending update
 * for the session and registers itself in LogCatcher as the pending insert. RedoEntryInsert
 * appends decoded columns through appendColumn and advances the position through setCurrent.
 * isFinished is true once the appended count equals the expected count, and getLogicEntry builds
 * the insert from everything appended.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.logiclog.ColumnImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryInsertImpl;
import com.huawei.gauss.logicrep.redolog.ddl.SkipRedoEntry;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedoEntryLogicRInsert extends RedoEntry {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedoEntryLogicRInsert.class);
    /**
     * The count is read at offset 0, and the identity block starts 4 bytes in.
     */
    private static final int ENTRY_HEAD_SIZE_LOGIC_INSERT = 4;
    private static final int COUNT_OFFSET = 0;
    private ArrayList<RedoLogColumn> allColumns;
    private int count;
    private int finishedColumnsCount;
    /**
     * Running total of columns already decoded. RedoEntryInsert uses it as the start column for
     * the next row piece. Example: pieces of 3 and then 2 columns move it 0, 3, 5.
     */
    private int currentLogicDataPosition;
    private byte verFlag;

    public RedoEntryLogicRInsert(byte[] buffer, long offset, byte verFlag) {
        this.buffer = buffer;
        this.offset = offset;
        finishedColumnsCount = 0;
        currentLogicDataPosition = 0;
        count = 0;
        allColumns = new ArrayList<>();
        this.verFlag = verFlag;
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
                LOGGER.debug("Column id={}, column value is[{}].", logicColumn.getColumnID(), logicColumn.getValue());
            }
            entryInsert.addColumn(logicColumn, redoLogColumn.getColSize());
        }

        return entryInsert;
    }

    @Override
    public int load() throws Exception {
        count = RedoLogMember.fetchUshort(buffer, offset + COUNT_OFFSET);
        loadLogicData();
        if (SkipRedoEntry.isSkipDmlEntry(logicData.getUid(), logicData.getTid(), logicData.getOid())) {
            return ErrorCode.SKIP_TABLE;
        }

        // Clearing the pending update makes RedoEntryInsert route the following rows to this
        // insert.
        LogCatcher.setPcrUpdate(sid, null);
        LogCatcher.setPcrInsert(sid, this);
        return ErrorCode.SUCCESS;
    }

    private void loadLogicData() throws Exception {
        long logicDataStart = offset + ENTRY_HEAD_SIZE_LOGIC_INSERT;
        logicData = new RedoLogLogicData(buffer, logicDataStart, verFlag);
        logicData.load();
    }

    public void appendColumn(ArrayList<RedoLogColumn> columns) throws Exception {
        for (RedoLogColumn redoLogColumn : columns) {
            allColumns.add(redoLogColumn);
        }
        // The count grows by the whole list size and is not checked for duplicates.
        finishedColumnsCount += columns.size();
    }

    public boolean isFinished() {
        return finishedColumnsCount == count;
    }

    @Override
    public RedoLogLogicData getLogicData() {
        return logicData;
    }

    public void setCurrent(int newCurrent) {
        currentLogicDataPosition += newCurrent;
    }

    public int getCurrent() {
        return currentLogicDataPosition;
    }
}
