/*
 * Builds a LogEntryCreateTableImpl for table creation. A head instance reads no bytes and collects
 * inserted rows for the system tables in its list. A non-head instance reads the user id at byte 0
 * and the table id at byte 4. Updates are ignored, and getLogicEntry stamps the RD_CREATE_TABLE
 * action along with the ids and the insert map.
 */
package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryCreateTableImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;

import java.util.HashMap;

public class RedoEntryCreateTable extends RedoEntryLogic {

    /**
     * Ten system tables (table, column, index, constraint, comment and the partition tables), the
     * widest list in these entry classes.
     */
    private static final int[] SYS_TBL_ID_DDL = {
            SysTableId.SYS_TABLE_ID.getIntValue(), SysTableId.SYS_COLUMN_ID.getIntValue(),
            SysTableId.SYS_INDEX_ID.getIntValue(), SysTableId.SYS_CONSDEF_ID.getIntValue(),
            SysTableId.SYS_COMMENT_ID.getIntValue(), SysTableId.SYS_PARTCOLUMN_ID.getIntValue(),
            SysTableId.SYS_TABLEPART_ID.getIntValue(), SysTableId.SYS_PARTOBJECT_ID.getIntValue(),
            SysTableId.SYS_PARTSTORE_ID.getIntValue(), SysTableId.SYS_INDEXPART_ID.getIntValue(),
    };

    private static final int UID_OFFSET = 0;
    private static final int TID_OFFSET = 4;

    private boolean isHead;

    public RedoEntryCreateTable(byte[] body, long off, boolean isHead) {
        this.offset = off;
        this.buffer = body;
        this.isHead = isHead;
        if (this.isHead) {
            // Only the head instance collects inserts, so only it needs the map.
            insert = new HashMap<>();
        }
    }

    @Override
    public LogEntryDDLImpl getLogicEntry() {
        LogEntryCreateTableImpl temp = new LogEntryCreateTableImpl();
        temp.setUserID(uid);
        temp.setTableID(tid);
        temp.setInsert(insert);
        temp.setAction(RedoDDLEntryType.RD_CREATE_TABLE.getIntValue());
        return temp;
    }

    @Override
    public int load() throws Exception {
        // The head part has no fixed fields to read.
        if (!isHead) {
            uid = RedoLogMember.fetchUint(buffer, offset + UID_OFFSET);
            tid = RedoLogMember.fetchUint(buffer, offset + TID_OFFSET);
        }
        return 0;
    }

    @Override
    public void addInsertData(int sysTableId, LogEntryImpl insertImp, int[] allowedTblId) {
        super.addInsertData(sysTableId, insertImp, SYS_TBL_ID_DDL);
    }

    @Override
    public void addInsertData(int sysTableId, LogEntryImpl insertImp) {
        super.addInsertData(sysTableId, insertImp, SYS_TBL_ID_DDL);
    }

    @Override
    public void addUpdateData(int sysTableId, LogEntryImpl updateImp) {
        //do nothing
    }

}
