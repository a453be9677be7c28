/*
 * Decodes a logical update redo entry: a 4-byte head, an array of ushort column ids, logic data
 * naming the table, and optionally a logical key. load registers the entry with LogCatcher under
 * the session id. Later row entries for that session (RedoEntryUpdate, RedoEntryPCRUpdate,
 * RedoEntryPCRInsert) call appendColumn to feed it their columns. They read getCurrent and
 * getColIdList to locate their own columns within the id array. isFinished reports when every
 * listed column has arrived, and getLogicEntry turns the key and the collected columns into a
 * LogEntryUpdateImpl.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryUpdateImpl;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.om.TraceInfoUtil;
import com.huawei.gauss.logicrep.redolog.ddl.SkipRedoEntry;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedoEntryLogicRUpdate extends RedoEntry {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedoEntryLogicRUpdate.class);
    /**
     * The head holds the column count as a ushort at byte 0 and the PCR flag at byte 2; column ids
     * start at byte 4.
     */
    private static final int ENTRY_HEAD_SIZE_LOGIC_UPDATE = 4;
    private static final int COUNT_OFFSET = 0;
    private static final int ISPCR_OFFSET = 2;

    private RedoLogLogicKey logicKey;
    private int count;
    private boolean isPcr;
    /**
     * Number of columns supplied so far through appendColumn; compared with count in isFinished.
     */
    private int finishedColumnsCount;
    /**
     * Index into columnIdList of the next column expected from a following row entry; it moves
     * backward for PCR entries and forward otherwise.
     */
    private int currentLogicDataPosition;
    private ArrayList<Integer> columnIdList;
    private ArrayList<RedoLogColumn> allColumns;
    private int columnsSize;
    private byte verFlag;

    public RedoEntryLogicRUpdate(byte[] buffer, long offset, byte verFlag) {
        this.buffer = buffer;
        this.offset = offset;
        this.finishedColumnsCount = 0;
        this.columnIdList = new ArrayList<>();
        this.allColumns = new ArrayList<>();
        this.currentLogicDataPosition = 0;
        this.verFlag = verFlag;
    }

    @Override
    public LogEntryImpl getLogicEntry() {
        // logicKey is only built when the table's uid is non-zero and column metadata exists, so
        // without it no update entry is produced.
        if (logicKey == null) {
            return null;
        }
        LogEntryUpdateImpl entryUpdate = new LogEntryUpdateImpl();
        LOGGER.debug("Parse update entry, key values:");
        if (logicKey != null) {
            for (RedoLogColumn redoLogColumn : logicKey.getColumns()) {
                ColumnImpl logicKeyColumn = new ColumnImpl();
                logicKeyColumn.setColumnID(redoLogColumn.getId());
                logicKeyColumn.setValue(redoLogColumn.getValue());
                logicKeyColumn.setSqlType(redoLogColumn.getSqlType());
                LOGGER.debug("Column id={}, column value is[{}].", redoLogColumn.getId(),
                         redoLogColumn.getValue());
                entryUpdate.addKeyColumn(logicKeyColumn, redoLogColumn.getColSize());
            }
        }
        LOGGER.debug("update values:");
        // Columns appear in the order the row entries appended them, which for PCR entries runs
        // from the last listed column toward the first.
        for (RedoLogColumn redoLogColumn : allColumns) {
            ColumnImpl logicColumn = new ColumnImpl();
            logicColumn.setColumnID(redoLogColumn.getId());
            logicColumn.setValue(redoLogColumn.getValue());
            logicColumn.setSqlType(redoLogColumn.getSqlType());
            if (logicColumn.getValue() != null) {
                LOGGER.debug("Column id={}, column value is[{}].", logicColumn.getColumnID(),
                    logicColumn.getValue());
            }
            entryUpdate.addUpdateColumn(logicColumn, redoLogColumn.getColSize());
        }
        return entryUpdate;
    }

    @Override
    public int load() throws Exception {
        count = RedoLogMember.fetchUshort(buffer, offset + COUNT_OFFSET);
        isPcr = RedoLogMember.fetchChar(buffer, offset + ISPCR_OFFSET) != 0;
        // PCR row entries deliver columns from the end of the id list, so the cursor starts at the
        // last index, e.g. count 5 gives 4.
        if (isPcr) {
            currentLogicDataPosition = count - 1;
        }
        loadColumnId();
        loadLogicData();
        // Skipped tables return before the key is read or the entry is registered, so no row entry
        // will find it through LogCatcher.
        if (SkipRedoEntry.isSkipDmlEntry(logicData.getUid(), logicData.getTid(),
                logicData.getOid())) {
            return ErrorCode.SKIP_TABLE;
        }
        // A zero uid leaves logicKey null, so getLogicEntry later returns null for this entry.
        if (logicData.getUid() != 0) {
            loadLogicKey();
        }

        // Must come last: following row entries of the same session look this object up to append
        // their columns.
        LogCatcher.setPcrUpdate(sid, this);
        return 0;
    }

    private void loadColumnId() {
        int i;
        for (i = 0; i < count; i++) {
            long columnIdStart = offset + ENTRY_HEAD_SIZE_LOGIC_UPDATE + (2L)*i;
            int columnId = RedoLogMember.fetchUshort(buffer, columnIdStart);
            columnIdList.add(columnId);
        }
        // Each id takes 2 bytes, so with count 3 the 6 bytes of ids are passed through align4 to
        // give the padded size of the id array.
        columnsSize = RedoLogMember.align4(2*i);
    }

    private void loadLogicData() throws Exception {
        // Logic data sits directly after the padded column-id array, so loadColumnId must run
        // first to set columnsSize.
        long logicDataStart = offset + ENTRY_HEAD_SIZE_LOGIC_UPDATE + columnsSize;
        logicData = new RedoLogLogicData(buffer, logicDataStart, verFlag);
        logicData.load();
    }

    private int loadLogicKey() throws LogicrepExceptionImpl {
        // Without column metadata the method stops early and logicKey stays null.
        ArrayList<ColumnInfoImpl> columnInfo =
                MetadataManager.getInstance().getColumnInfo(logicData.getUid(),
                        logicData.getTid(), logicData.getOid());
        if (columnInfo == null) {
            return ErrorCode.SKIP_TABLE;
        }
        // The key follows the logic data, so its start depends on the data size read in
        // loadLogicData.
        long logicKeyStart = offset + ENTRY_HEAD_SIZE_LOGIC_UPDATE + columnsSize
                                + logicData.getDataSize();
        logicKey = new RedoLogLogicKey(buffer, logicKeyStart);
        logicKey.loadHead();
        logicKey.loadColumns(columnInfo);
        TraceInfoUtil.printTraceInfo("trace tableInfo after loading update entry data",
                                        logicData.getOid(), logicKey.getColumns());
        return 0;
    }

    public void appendColumn(ArrayList<RedoLogColumn> addColumns) throws Exception {
        for (RedoLogColumn redoLogColumn : addColumns) {
            allColumns.add(redoLogColumn);
        }
        appendColumnsSize(addColumns.size());
    }

    private void appendColumnsSize(int size) {
        finishedColumnsCount += size;
        // With isPcr, count 5 and the cursor at 4, appending 2 columns moves it to 2 and sets
        // finishedColumnsCount to 2; without PCR the cursor would move from 0 to 2.
        int changeSize = (isPcr ? -1 : 1) * size;
        currentLogicDataPosition += changeSize;
    }

    public boolean isFinished() {
        // True only when the appended columns total exactly count; overshooting never reads as
        // finished.
        return finishedColumnsCount == count;
    }

    @Override
    public RedoLogLogicData getLogicData() {
        return logicData;
    }

    public int getCurrent() {
        return currentLogicDataPosition;
    }

    public ArrayList<Integer> getColIdList() {
        return columnIdList;
    }
}
