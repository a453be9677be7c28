package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDropIndexImpl;
import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;
import com.huawei.gauss.logicrep.redolog.RedoLogMemberType;

/**
 * In a head entry the drop-index payload is the index name; in a data entry it is uid at +0 and
 * tid at +4.
 */
public class RedoEntryDropIndex extends RedoEntryLogic {

  private static final int UID_OFFSET = 0;
  private static final int TID_OFFSET = 4;
  private static final int NAME_OFFSET = 0;

  private String name;
  private boolean isHead;

  public RedoEntryDropIndex(byte[] buffer, long offset, boolean isHead) {
    this.offset = offset;
    this.buffer = buffer;
    this.isHead = isHead;
  }

  @Override
  public LogEntryDDLImpl getLogicEntry() {
    LogEntryDropIndexImpl ddl = new LogEntryDropIndexImpl();
    ddl.setUserID(uid);
    ddl.setTableID(tid);
    ddl.setAction(RedoDDLEntryType.RD_DROP_INDEX.getIntValue());
    ddl.setName(name);
    return ddl;
  }

  @Override
  public int load() throws Exception {
    // The name and the ids come from different entries, so getLogicEntry sees both only after the
    // head has received setUid/setTid.
    if (isHead) {
      name = BytesUtil.toStringForName(buffer, (int) (offset + NAME_OFFSET),
              RedoLogMemberType.STRING.getSize());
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
