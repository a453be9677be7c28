package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryRenameColumnImpl;
import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.redolog.RedoLogMemberType;

import java.util.HashMap;

/**
 * Only update is created because addInsertData is a no-op here; the name is read from offset +0.
 */
public class RedoRenameColumn extends RedoEntryLogic {
  private static final int[] SYS_TBL_ID_DDL = new int[] {SysTableId.SYS_COLUMN_ID.getIntValue(),
    SysTableId.SYS_PARTOBJECT_ID.getIntValue(),
    SysTableId.SYS_PARTCOLUMN_ID.getIntValue()
  };
  private String name;

  public RedoRenameColumn(byte[] buffer, long offset) {
    this.offset = offset;
    this.buffer = buffer;

    update = new HashMap<>();
  }

  @Override
  public LogEntryDDLImpl getLogicEntry() {
    LogEntryRenameColumnImpl ddl = new LogEntryRenameColumnImpl();

    ddl.setUpdate(update);
    ddl.setName(name);
    
    return ddl;
  }

  @Override
  public int load() throws Exception {
    name = BytesUtil.toStringForName(buffer, (int) offset, RedoLogMemberType.STRING.getSize());
    return 0;
  }

  @Override
  public void addInsertData(int sysTableId, LogEntryImpl insertImp) {

  }

  @Override
  public void addUpdateData(int sysTableId, LogEntryImpl updateImp) {
    super.addUpdateData(sysTableId, updateImp, SYS_TBL_ID_DDL);
  }
}
