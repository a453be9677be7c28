/*
 * Builds the logical entry for an add-column table change without reading any bytes. Inserted
 * system-table rows are collected into the insert map, filtered by this class's own list of system
 * table ids, and that map is then handed to a LogEntryAddColumnImpl. Updated rows are ignored.
 */
package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryAddColumnImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;

import java.util.HashMap;

public class RedoAddColumn extends RedoEntryLogic {
    /**
     * Ids of the system tables whose inserted rows belong to an add-column change. Every call to
     * addInsertData passes this list to the base class.
     */
    private static final int[] SYS_TBL_ID_DDL = {
            SysTableId.SYS_COLUMN_ID.getIntValue(), SysTableId.SYS_INDEX_ID.getIntValue(),
            SysTableId.SYS_CONSDEF_ID.getIntValue(), SysTableId.SYS_COMMENT_ID.getIntValue(),
            SysTableId.SYS_INDEXPART_ID.getIntValue(), SysTableId.SYS_TABLEPART_ID.getIntValue(),
            SysTableId.SYS_PARTOBJECT_ID.getIntValue(), SysTableId.SYS_PARTSTORE_ID.getIntValue(),
            SysTableId.SYS_PARTCOLUMN_ID.getIntValue()
    };

    public RedoAddColumn() {
        // Created up front so the map exists before the first insert arrives. getLogicEntry hands
        // over this same map object.
        insert = new HashMap<>();
    }

    @Override
    public LogEntryDDLImpl getLogicEntry() {
        LogEntryAddColumnImpl temp = new LogEntryAddColumnImpl();
        temp.setInsert(insert);
        return temp;
    }

    @Override
    public int load() throws Exception {
        // There is nothing to parse here, because this entry is built only from the collected
        // inserts.
        return 0;
    }

    @Override
    public void addInsertData(int sysTableId, LogEntryImpl insertImp) {
        super.addInsertData(sysTableId, insertImp, SYS_TBL_ID_DDL);
    }

    @Override
    public void addUpdateData(int sysTableId, LogEntryImpl updateImp) {
        // do nothing
    }
}
