package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDropSeqImpl;
import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;
import com.huawei.gauss.logicrep.redolog.RedoLogMemberType;

/**
 * For drop sequence the field order is reversed compared with drop index: tid is at +0 and uid is
 * at +4.
 */
public class RedoEntryDropSeq extends RedoEntryLogic {

  private static final int UID_OFFSET = 4;
  private static final int TID_OFFSET = 0;
  private static final int NAME_OFFSET = 0;

  private String name;
  private boolean isHead;

  public RedoEntryDropSeq(byte[] buffer, long offset, boolean isHead) {
    this.offset = offset;
    this.buffer = buffer;
    this.isHead = isHead;
  }

  @Override
  public LogEntryDDLImpl getLogicEntry() {
    LogEntryDropSeqImpl ddl = new LogEntryDropSeqImpl();
    ddl.setUserID(uid);
    ddl.setTableID(tid);
    ddl.setAction(RedoDDLEntryType.RD_DROP_SEQUENCE.getIntValue());
    ddl.setName(name);
    return ddl;
  }

  @Override
  public int load() throws Exception {
    if (isHead) {
      name = BytesUtil.toStringForName(buffer, (int) (offset + NAME_OFFSET),
            RedoLogMemberType.STRING.getSize());
    } else {
      tid = RedoLogMember.fetchUint(buffer, offset + TID_OFFSET);
      uid = RedoLogMember.fetchUint(buffer, offset + UID_OFFSET);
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
