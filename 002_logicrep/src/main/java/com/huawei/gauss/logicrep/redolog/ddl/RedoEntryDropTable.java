package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDropTableImpl;
import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;
import com.huawei.gauss.logicrep.redolog.RedoLogMemberType;

/**
 * In the head entry the name is at +0, the purge flag at +68 and the cascade flag at +72. In the
 * data entry uid is at +4 and tid at +8.
 */
public class RedoEntryDropTable extends RedoEntryLogic {

  private static final int UID_OFFSET = 4;
  private static final int TID_OFFSET = 8;
  private static final int NAME_OFFSET = 0;
  private static final int ISPURGE_OFFSET = 68;
  private static final int DROP_CASCADE_OFFSET = 72;

  private String name;
  private boolean isHead;
  private boolean isPurge;
  private boolean isDropCascade;

  public RedoEntryDropTable(byte[] buffer, long offset, boolean isHead) {
    this.offset = offset;
    this.buffer = buffer;
    this.isHead = isHead;
  }

  @Override
  public LogEntryDDLImpl getLogicEntry() {
    LogEntryDropTableImpl ddl = new LogEntryDropTableImpl();

    ddl.setIsPurge(isPurge);
    ddl.setDropCascade(isDropCascade);

    ddl.setUserID(uid);
    ddl.setTableID(tid);
    ddl.setAction(RedoDDLEntryType.RD_DROP_TABLE.getIntValue());
    ddl.setName(name);
    return ddl;
  }

  @Override
  public int load() throws Exception {
    if (isHead) {
      name = BytesUtil.toStringForName(buffer, (int) (offset + NAME_OFFSET),
              RedoLogMemberType.STRING.getSize());

      // Any nonzero 4-byte value counts as true.
      isPurge = (RedoLogMember.fetchUint(buffer, offset + ISPURGE_OFFSET) != 0);
      isDropCascade = (RedoLogMember.fetchUint(buffer, offset + DROP_CASCADE_OFFSET) != 0);
    } else {
      uid = RedoLogMember.fetchUint(buffer, offset + UID_OFFSET);
      tid = RedoLogMember.fetchUint(buffer, offset + TID_OFFSET);
    }

    return 0;
  }

  @Override
  public void addInsertData(int sysTableId, LogEntryImpl insertImp) {

  }

  @Override
  public void addUpdateData(int sysTableId, LogEntryImpl updateImp) {

  }
}
