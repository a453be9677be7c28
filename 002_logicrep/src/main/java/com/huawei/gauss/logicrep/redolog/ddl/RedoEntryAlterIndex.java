/*
 * Turns an alter-index redo entry into a LogEntryAlterIndexImpl. An instance built with isHead
 * true reads the alter type and the old index name, and it collects updated system-table rows. An
 * instance built with isHead false reads the user and table ids. Each instance fills only its own
 * fields, so the others keep their default values in getLogicEntry, which also stamps the
 * RD_ALTER_INDEX action. Inserts are ignored.
 */
package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryAlterIndexImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;
import com.huawei.gauss.logicrep.redolog.RedoLogMemberType;

import java.util.HashMap;

public class RedoEntryAlterIndex extends RedoEntryLogic {

    /**
     * System tables whose updated rows are passed on as allowed for an index change.
     */
    private static final int[] SYS_TBL_ID_DDL = {
            SysTableId.SYS_INDEX_ID.getIntValue(), SysTableId.SYS_PARTOBJECT_ID.getIntValue(),
            SysTableId.SYS_PARTSTORE_ID.getIntValue(), SysTableId.SYS_INDEXPART_ID.getIntValue()
    };

    private static final int UID_OFFSET = 0;
    private static final int TID_OFFSET = 4;
    /**
     * Head layout: a four-byte type at byte 0, with the name starting at byte 4. The non-head
     * layout instead has uid at 0 and tid at 4.
     */
    private static final int TYPE_OFFSET = 0;
    private static final int NAME_OFFSET = 4;

    private boolean isHead;
    private long type;
    private String oldName;

    public RedoEntryAlterIndex(byte[] body, long off, boolean isHead) {
        this.offset = off;
        this.buffer = body;
        this.isHead = isHead;
        if (this.isHead) {
            // Only the head instance collects updated rows, so only it gets an update map.
            update = new HashMap<>();
        }
    }

    @Override
    public LogEntryDDLImpl getLogicEntry() {
        LogEntryAlterIndexImpl temp = new LogEntryAlterIndexImpl();
        temp.setUserID(uid);
        temp.setTableID(tid);
        temp.setAlterType(type);
        temp.setUpdate(update);
        temp.setAction(RedoDDLEntryType.RD_ALTER_INDEX.getIntValue());
        temp.setName(oldName);
        return temp;
    }

    @Override
    public int load() throws Exception {
        if (isHead) {
            type = RedoLogMember.fetchUint(buffer, offset + TYPE_OFFSET);
            // The name spans a fixed number of bytes, given by RedoLogMemberType.STRING's size,
            // starting right after the type field.
            oldName = BytesUtil.toStringForName(buffer, (int) (offset + NAME_OFFSET), RedoLogMemberType.STRING.getSize());
        } else {
            uid = RedoLogMember.fetchUint(buffer, offset + UID_OFFSET);
            tid = RedoLogMember.fetchUint(buffer, offset + TID_OFFSET);
        }
        return 0;
    }

    @Override
    public void addUpdateData(int sysTableId, LogEntryImpl updateImp) {
        super.addUpdateData(sysTableId, updateImp, SYS_TBL_ID_DDL);
    }

    @Override
    public void addInsertData(int sysTableId, LogEntryImpl insertImp) {
        //do nothing
    }
}
