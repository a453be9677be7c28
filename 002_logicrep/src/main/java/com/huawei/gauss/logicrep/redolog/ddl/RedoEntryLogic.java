package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryInsertImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryUpdateImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class for the DDL payload parsers. Subclasses that use addInsertData/addUpdateData must
 * create the insert and update maps first; otherwise those calls throw a NullPointerException.
 */
public abstract class RedoEntryLogic {
  protected long uid;
  protected long tid;

  protected HashMap<Integer, ArrayList<LogEntryInsertImpl>> insert;
  protected HashMap<Integer, ArrayList<LogEntryUpdateImpl>> update;

  byte[] buffer;
  long offset;

  public long getUid() {
    return uid;
  }

  public void setUid(long uid) {
    this.uid = uid;
  }

  public long getTid() {
    return tid;
  }

  public void setTid(long tid) {
    this.tid = tid;
  }

  /**
   * Rows from system tables that are not in allowedTblId are ignored. Matching rows are grouped in
   * a list per system table id, in arrival order.
   */
  protected void addInsertData(int sysTableId, LogEntryImpl insertImp, int[] allowedTblId) {
    if (isNeeded(allowedTblId, sysTableId)) {
      ArrayList<LogEntryInsertImpl> ins = insert.get(sysTableId);
      if (ins == null) {
        ins = new ArrayList<LogEntryInsertImpl>();
        insert.put(sysTableId, ins);
      }

      ins.add((LogEntryInsertImpl) insertImp);
    }
  }

  protected void addUpdateData(int sysTableId, LogEntryImpl updateImp, int[] allowedTblId) {
    if (isNeeded(allowedTblId, sysTableId)) {
      ArrayList<LogEntryUpdateImpl> upd = update.get(sysTableId);
      if (upd == null) {
        upd = new ArrayList<LogEntryUpdateImpl>();
        update.put(sysTableId, upd);
      }

      upd.add((LogEntryUpdateImpl) updateImp);
    }
  }

  /**
   * This is a linear scan, which is fine for allow lists of a few ids.
   */
  private boolean isNeeded(int[] sysTblIdDdl, int sysTableId) {
    for (int i = 0; i < sysTblIdDdl.length; i++) {
      if (sysTableId == sysTblIdDdl[i]) {
        return true;
      }
    }
    return false;
  }

  public abstract LogEntryDDLImpl getLogicEntry();

  public abstract int load() throws Exception;

  public abstract void addInsertData(int sysTableId, LogEntryImpl insertImp);

  public abstract void addUpdateData(int sysTableId, LogEntryImpl updateImp);
}
