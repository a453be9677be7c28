/*
 * Decodes an alter-table redo entry and delegates the detail to a handler for each alteration
 * type. The head instance reads the alteration type from the first four bytes and creates the
 * matching handler. For modify, rename and drop, it loads that handler from the bytes after the
 * type; add column loads nothing and collects inserted rows instead. getLogicEntry takes the
 * handler's entry and adds the user id, table id, alteration type and alter-table action. The
 * non-head instance reads the ids and type but creates no handler.
 */
package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryAlterTableImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;

public class RedoEntryAlterTable extends RedoEntryLogic {

    /**
     * Size of the type field that precedes the handler's data in the head layout.
     */
    private static final int HEAD_SIZE = 4;

    private static final int UID_OFFSET = 0;
    private static final int TID_OFFSET = 4;
    private static final int ALTER_TABLE_OFFSET = 8;
    private static final int ACTION_TYPE_OFFSET = 0;

    private boolean isHead;
    /**
     * Set only in the head branch of load, and only for the four matched types. getLogicEntry,
     * addInsertData and addUpdateData all call through it, so load must first have run on a head
     * instance with one of those types.
     */
    private RedoEntryLogic rdAltLogic;
    private int alTableType;

    public RedoEntryAlterTable(byte[] body, long off, boolean isHead) {
        this.offset = off;
        this.buffer = body;
        this.isHead = isHead;
    }

    @Override
    public LogEntryDDLImpl getLogicEntry() {
        // The cast relies on the handler producing a LogEntryAlterTableImpl. For example, for type
        // 3 the drop-column entry carrying the name gets uid, tid and type 3 added here.
        LogEntryAlterTableImpl temp = (LogEntryAlterTableImpl) rdAltLogic.getLogicEntry();
        temp.setUserID(uid);
        temp.setTableID(tid);
        temp.setAlTableType(alTableType);
        temp.setAction(RedoDDLEntryType.RD_ALTER_TABLE.getIntValue());
        return temp;
    }

    @Override
    public int load() throws Exception {
        if (isHead) {
            // For example, a value of 2 selects RedoRenameColumn, which reads from offset + 4.
            alTableType = RedoLogMember.fetchInt(buffer, offset + ACTION_TYPE_OFFSET);
            if (alTableType == RedoAlterTableType.ALTABLE_ADD_COLUMN.getIntValue()) {
                rdAltLogic = new RedoAddColumn();
            } else if (alTableType == RedoAlterTableType.ALTABLE_MODIFY_COLUMN.getIntValue()) {
                rdAltLogic = new RedoModifyColumn(buffer, offset + HEAD_SIZE);
                rdAltLogic.load();
            } else if (alTableType == RedoAlterTableType.ALTABLE_RENAME_COLUMN.getIntValue()) {
                rdAltLogic = new RedoRenameColumn(buffer, offset + HEAD_SIZE);
                rdAltLogic.load();
            } else if (alTableType == RedoAlterTableType.ALTABLE_DROP_COLUMN.getIntValue()) {
                rdAltLogic = new RedoDropColumn(buffer, offset + HEAD_SIZE);
                rdAltLogic.load();
            }
        } else {
            uid = RedoLogMember.fetchUint(buffer, offset + UID_OFFSET);
            tid = RedoLogMember.fetchUint(buffer, offset + TID_OFFSET);
            // Non-head layout: uid at byte 0, tid at byte 4, and the alteration type at byte 8.
            alTableType = RedoLogMember.fetchInt(buffer, offset + ALTER_TABLE_OFFSET);
        }
        return 0;
    }

    @Override
    public void addInsertData(int sysTableId, LogEntryImpl insertImp) {
        rdAltLogic.addInsertData(sysTableId, insertImp);
    }

    @Override
    public void addUpdateData(int sysTableId, LogEntryImpl updateImp) {
        rdAltLogic.addUpdateData(sysTableId, updateImp);
    }
}
