/*
 * Reads the dropped column's name from a fixed-size string field at the given offset and reports
 * it on a LogEntryAlterTableImpl. Inserted and updated system rows are ignored.
 */
package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryAlterTableImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.redolog.RedoLogMemberType;

public class RedoDropColumn extends RedoEntryLogic {
    private String name;

    /**
     * RedoEntryAlterTable passes offset plus HEAD_SIZE, so the offset points just past the
     * four-byte alteration type.
     */
    public RedoDropColumn(byte[] body, long off) {
        this.offset = off;
        this.buffer = body;
    }

    @Override
    public LogEntryDDLImpl getLogicEntry() {
        LogEntryAlterTableImpl temp = new LogEntryAlterTableImpl();
        temp.setName(name);
        return temp;
    }

    @Override
    public int load() throws Exception {
        // load must run before getLogicEntry; otherwise the name set there is still null.
        name = BytesUtil.toStringForName(buffer, (int) offset, RedoLogMemberType.STRING.getSize());
        return 0;
    }

    @Override
    public void addInsertData(int sysTableId, LogEntryImpl insertImp) {
        // do nothing
    }

    @Override
    public void addUpdateData(int sysTableId, LogEntryImpl updateImp) {
        // do nothing
    }
}
