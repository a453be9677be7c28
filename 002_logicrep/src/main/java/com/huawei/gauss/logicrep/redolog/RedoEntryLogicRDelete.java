/*
 * Parses a logical delete redo entry. load first reads the table identity block and drops the
 * entry if that table is filtered. It then reads the key columns that follow the block, using the
 * table's cached column metadata. getLogicEntry turns those key columns into a delete entry's key
 * columns, or returns null when no key was loaded.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.logiclog.ColumnImpl;
import com.huawei.gauss.logicrep.logiclog.ColumnInfoImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryDeleteImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.om.TraceInfoUtil;
import com.huawei.gauss.logicrep.redolog.ddl.SkipRedoEntry;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedoEntryLogicRDelete extends RedoEntry {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedoEntryLogicRDelete.class);
    /**
     * The identity block starts at the entry offset itself, and the key follows it.
     */
    private static final int ENTRY_HEAD_SIZE_LOGIC_DELETE = 0;
    private RedoLogLogicKey logicKey;
    /**
     * Passed through to RedoLogLogicData when the identity block is read.
     */
    private byte verFlag;

    public RedoEntryLogicRDelete(byte[] buffer, long offset, byte verFlag) {
        this.buffer = buffer;
        this.offset = offset;
        this.verFlag = verFlag;
    }

    @Override
    public int load() throws Exception {
        loadLogicData();
        // The skip check needs the ids from logicData, so it must run after loadLogicData.
        if (SkipRedoEntry.isSkipDmlEntry(logicData.getUid(), logicData.getTid(), logicData.getOid())) {
            return ErrorCode.SKIP_TABLE;
        }

        loadLogicKey();
        return ErrorCode.SUCCESS;
    }

    @Override
    public LogEntryImpl getLogicEntry() {
        // logicKey stays null when the table was skipped or had no column metadata.
        if (logicKey == null) {
            return null;
        }

        LogEntryDeleteImpl entryDelete = new LogEntryDeleteImpl(logicKey.getColCount());
        LOGGER.debug("Delete entry, Key values: ");
        for (RedoLogColumn redoLogColumn : logicKey.getColumns()) {
            ColumnImpl logicColumn = new ColumnImpl();
            logicColumn.setColumnID(redoLogColumn.getId());
            logicColumn.setValue(redoLogColumn.getValue());
            logicColumn.setSqlType(redoLogColumn.getSqlType());
            LOGGER.debug("Column id={},column value is[{}].", redoLogColumn.getId(), redoLogColumn.getValue());
            entryDelete.addKeyColumn(logicColumn, redoLogColumn.getColSize());
        }

        return entryDelete;
    }

    private void loadLogicData() throws Exception {
        long logicDataStart = offset + ENTRY_HEAD_SIZE_LOGIC_DELETE;
        logicData = new RedoLogLogicData(buffer, logicDataStart, verFlag);
        logicData.load();
    }

    private int loadLogicKey() throws Exception {
        ArrayList<ColumnInfoImpl> columnInfo =
            MetadataManager.getInstance().getColumnInfo(logicData.getUid(), logicData.getTid(), logicData.getOid());
        if (columnInfo == null) {
            return ErrorCode.SKIP_TABLE;
        }

        // Example: a 20-byte identity block puts the key at offset + 20, because the head size
        // here is 0.
        long logicKeyStart = offset + ENTRY_HEAD_SIZE_LOGIC_DELETE + logicData.getDataSize();
        logicKey = new RedoLogLogicKey(buffer, logicKeyStart);
        logicKey.loadHead();
        logicKey.loadColumns(columnInfo);
        TraceInfoUtil.printTraceInfo("trace tableInfo after loading delete entry data", logicData.getOid(),
            logicKey.getColumns());

        return ErrorCode.SUCCESS;
    }
}
