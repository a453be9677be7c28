/*
 * Builds a LogEntryCreateIndexImpl for index creation. A head instance reads no bytes but collects
 * inserted rows, passing its own list of allowed system tables to the base class. A non-head
 * instance reads the user id at byte 0 and the table id at byte 4. Updated rows are ignored, and
 * getLogicEntry stamps the RD_CREATE_INDEX action.
 */
package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryCreateIndexImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;

import java.util.HashMap;

public class RedoEntryCreateIndex extends RedoEntryLogic {

    /**
     * Besides the index and partition tables, this list includes the table catalogue, giving five
     * allowed system tables in all.
     */
    private static final int[] SYS_TBL_ID_DDL = {
            SysTableId.SYS_TABLE_ID.getIntValue(), SysTableId.SYS_INDEX_ID.getIntValue(),
            SysTableId.SYS_PARTOBJECT_ID.getIntValue(), SysTableId.SYS_PARTSTORE_ID.getIntValue(),
            SysTableId.SYS_INDEXPART_ID.getIntValue()
    };

    private static final int UID_OFFSET = 0;
    private static final int TID_OFFSET = 4;

    private boolean isHead;

    public RedoEntryCreateIndex(byte[] body, long off, boolean isHead) {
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
        LogEntryCreateIndexImpl temp = new LogEntryCreateIndexImpl();
        temp.setUserID(uid);
        temp.setTableID(tid);
        temp.setInsert(insert);
        temp.setAction(RedoDDLEntryType.RD_CREATE_INDEX.getIntValue());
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
    public void addInsertData(int sysTableId, LogEntryImpl insertImp) {
        super.addInsertData(sysTableId, insertImp, SYS_TBL_ID_DDL);
    }

    @Override
    public void addUpdateData(int sysTableId, LogEntryImpl updateImp) {
        //do nothing
    }

}
