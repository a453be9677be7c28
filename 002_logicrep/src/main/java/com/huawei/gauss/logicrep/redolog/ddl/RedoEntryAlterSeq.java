/*
 * Builds a LogEntryAlterSeqImpl for a sequence change. A head instance reads nothing from the
 * buffer and only collects updated rows of the sequence system table. A non-head instance reads
 * the table id and the user id. getLogicEntry copies whatever was filled in and stamps the
 * RD_ALTER_SEQUENCE action.
 */
package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryAlterSeqImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;

import java.util.HashMap;

public class RedoEntryAlterSeq extends RedoEntryLogic {
    /**
     * Only updates to the sequence system table are passed on as allowed.
     */
    private static final int[] SYS_TBL_ID_DDL = {
            SysTableId.SYS_SEQ_ID.getIntValue()
    };

    /**
     * Unlike the table and index entries, tid comes first at byte 0 and uid follows at byte 4.
     */
    private static final int UID_OFFSET = 4;
    private static final int TID_OFFSET = 0;

    private boolean isHead;

    public RedoEntryAlterSeq(byte[] body, long off, boolean isHead) {
        this.offset = off;
        this.buffer = body;
        this.isHead = isHead;
        if (this.isHead) {
            update = new HashMap<>();
        }
    }

    @Override
    public LogEntryDDLImpl getLogicEntry() {
        LogEntryAlterSeqImpl temp = new LogEntryAlterSeqImpl();
        temp.setUserID(uid);
        temp.setTableID(tid);
        temp.setUpdate(update);
        temp.setAction(RedoDDLEntryType.RD_ALTER_SEQUENCE.getIntValue());
        return temp;
    }

    @Override
    public int load() throws Exception {
        // The head part carries no fields to parse, so load only reads ids for the non-head part.
        if (!isHead) {
            tid = RedoLogMember.fetchUint(buffer, offset + TID_OFFSET);
            uid = RedoLogMember.fetchUint(buffer, offset + UID_OFFSET);
        }
        return 0;
    }

    @Override
    public void addInsertData(int sysTableId, LogEntryImpl insertImp) {
        //do nothing
    }

    @Override
    public void addUpdateData(int sysTableId, LogEntryImpl updateImp) {
        super.addUpdateData(sysTableId, updateImp, SYS_TBL_ID_DDL);
    }
}
