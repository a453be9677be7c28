package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryModifyColumnImpl;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Alter-column payload: a 4-byte column count followed by that many 4-byte column ids. For
 * example, count 2 puts ids at +4 and +8.
 */
public class RedoModifyColumn extends RedoEntryLogic {
  private static final int[] SYS_TBL_ID_DDL = new int[] {SysTableId.SYS_COLUMN_ID.getIntValue(),
    SysTableId.SYS_INDEX_ID.getIntValue(), SysTableId.SYS_CONSDEF_ID.getIntValue(),
    SysTableId.SYS_INDEXPART_ID.getIntValue(), SysTableId.SYS_PARTOBJECT_ID.getIntValue(),
    SysTableId.SYS_PARTSTORE_ID.getIntValue(), SysTableId.SYS_PARTCOLUMN_ID.getIntValue()
  };
  private static final int COL_ID_OFFSET = 4;

  private long columnCount;
  private ArrayList<Long> colIds;

  public RedoModifyColumn(byte[] buffer, long offset) {
    this.colIds = new ArrayList<Long>();
    this.offset = offset;
    this.buffer = buffer;

    // Both maps are needed because this class collects inserts and updates from the system tables
    // listed above.
    update = new HashMap<>();
    insert = new HashMap<>();
  }

  @Override
  public LogEntryDDLImpl getLogicEntry() {
    LogEntryModifyColumnImpl ddl = new LogEntryModifyColumnImpl();

    ddl.setUpdate(update);
    ddl.setInsert(insert);
    ddl.setColumnCount(columnCount);
    ddl.setColIds(colIds);

    return ddl;
  }

  @Override
  public int load() throws Exception {
    columnCount = RedoLogMember.fetchUint(buffer, offset);

    int i = 0;
    while (i < columnCount) {
      colIds.add(RedoLogMember.fetchUint(buffer, offset + COL_ID_OFFSET * (i + 1)));
      i++;
    }

    return 0;
  }

  @Override
  public void addInsertData(int sysTableId, LogEntryImpl insertImp) {
    super.addInsertData(sysTableId, insertImp, SYS_TBL_ID_DDL);
  }

  @Override
  public void addUpdateData(int sysTableId, LogEntryImpl updateImp) {
    super.addUpdateData(sysTableId, updateImp, SYS_TBL_ID_DDL);
  }
}
