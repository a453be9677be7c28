/*
 * Builds a LogEntryCreateSeqImpl for sequence creation. A head instance reads no bytes and
 * collects inserted rows of the sequence system table only. A non-head instance reads the table id
 * and the user id. Updates are ignored, and getLogicEntry stamps the RD_CREATE_SEQUENCE action.
 */
package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryCreateSeqImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;

import java.util.HashMap;

public class RedoEntryCreateSeq extends RedoEntryLogic {

    private static final int[] SYS_TBL_ID_DDL = {
            SysTableId.SYS_SEQ_ID.getIntValue()
    };

    /**
     * Same order as RedoEntryAlterSeq: tid at byte 0 and uid at byte 4, the reverse of the table
     * and index entries.
     */
    private static final int UID_OFFSET = 4;
    private static final int TID_OFFSET = 0;

    private boolean isHead;

    public RedoEntryCreateSeq(byte[] body, long off, boolean isHead) {
        this.offset = off;
        this.buffer = body;
        this.isHead = isHead;
        // Only the head instance collects inserts, so only it needs the map.
        if (this.isHead) {
            insert = new HashMap<>();
        }
    }

    @Override
    public LogEntryDDLImpl getLogicEntry() {
        LogEntryCreateSeqImpl temp = new LogEntryCreateSeqImpl();
        temp.setUserID(uid);
        temp.setTableID(tid);
        temp.setInsert(insert);
        temp.setAction(RedoDDLEntryType.RD_CREATE_SEQUENCE.getIntValue());
        return temp;
    }

    @Override
    public int load() throws Exception {
        if (!isHead) {
            tid = RedoLogMember.fetchUint(buffer, offset + TID_OFFSET);
            uid = RedoLogMember.fetchUint(buffer, offset + UID_OFFSET);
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
