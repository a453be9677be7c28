package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.redolog.RedoEntry;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one DDL redo entry: the first four bytes hold the op type, and the rest is parsed by an
 * RedoEntryLogic subclass chosen from that type.
 */
public class RedoEntryDDL extends RedoEntry {
  private static final Logger LOGGER = LoggerFactory.getLogger(RedoEntryDDL.class);
  private static final int OPTYPE_OFFSET = 0;
  private static final int ENTRY_HEAD_SIZE_DDL = 4;

  private long opType;
  private boolean isHead;
  private RedoEntryLogic rdLogic;

  public RedoEntryDDL(byte[] buffer, long offset, boolean isHead) {
    this.offset = offset;
    this.buffer = buffer;
    this.isHead = isHead;
  }

  @Override
  public LogEntryImpl getLogicEntry() {
    if (rdLogic == null) {
      return null;
    }

    LogEntryDDLImpl ddl = rdLogic.getLogicEntry();
    ddl.setAction(opType);
    return ddl;
  }

  @Override
  public int load() throws Exception {
    loadHead();

    // A head entry registers itself per session with LogCatcher. A later data entry with the same
    // sid then copies its uid and tid into that head.
    if (isHead) {
      return createDDLHead();
    } else {
      return loadDDLData();
    }
  }

  private void loadHead() {
    opType = RedoLogMember.fetchUint(buffer, offset + OPTYPE_OFFSET);
  }

  private int loadDDLData() throws Exception {
    long dataOffset = offset + ENTRY_HEAD_SIZE_DDL;
    // An unknown op type logs a warning and returns 0 with rdLogic left null, so getLogicEntry
    // returns null for this entry.
    if (opType == RedoDDLEntryType.RD_CREATE_TABLE.getIntValue()) {
      rdLogic = new RedoEntryCreateTable(buffer, dataOffset, false);
    } else if (opType == RedoDDLEntryType.RD_DROP_TABLE.getIntValue()) {
      rdLogic = new RedoEntryDropTable(buffer, dataOffset, false);
    } else if (opType == RedoDDLEntryType.RD_ALTER_TABLE.getIntValue()) {
      rdLogic = new RedoEntryAlterTable(buffer, dataOffset, false);
    } else if (opType == RedoDDLEntryType.RD_CREATE_SEQUENCE.getIntValue()) {
      rdLogic = new RedoEntryCreateSeq(buffer, dataOffset, false);
    } else if (opType == RedoDDLEntryType.RD_DROP_SEQUENCE.getIntValue()) {
      rdLogic = new RedoEntryDropSeq(buffer, dataOffset, false);
    } else if (opType == RedoDDLEntryType.RD_ALTER_SEQUENCE.getIntValue()) {
      rdLogic = new RedoEntryAlterSeq(buffer, dataOffset, false);
    } else if (opType == RedoDDLEntryType.RD_CREATE_INDEX.getIntValue()) {
      rdLogic = new RedoEntryCreateIndex(buffer, dataOffset, false);
    } else if (opType == RedoDDLEntryType.RD_ALTER_INDEX.getIntValue()) {
      rdLogic = new RedoEntryAlterIndex(buffer, dataOffset, false);
    } else if (opType == RedoDDLEntryType.RD_DROP_INDEX.getIntValue()) {
      rdLogic = new RedoEntryDropIndex(buffer, dataOffset, false);
    } else {
      LOGGER.warn("Unknow ddl type!");
      return 0;
    }
    int status = rdLogic.load();

    // also save the table id and user id in the DDL head entry of this session
    if (status == 0) {
      if (LogCatcher.getRdDDL(sid) == null) {
        return 0;
      }
      LogCatcher.getRdDDL(sid).setUid(rdLogic.getUid());
      LogCatcher.getRdDDL(sid).setTid(rdLogic.getTid());
    }
    return status;
  }

  private int createDDLHead() throws Exception {
    long dataOffset = offset + ENTRY_HEAD_SIZE_DDL;

    // Only the drop and alter variants are loaded here, because their head parse reads a name or
    // flags. The create variants are built but not loaded at head time.
    if (opType == RedoDDLEntryType.RD_CREATE_TABLE.getIntValue()) {
      rdLogic = new RedoEntryCreateTable(buffer, dataOffset, true);
    } else if (opType == RedoDDLEntryType.RD_DROP_TABLE.getIntValue()) {
      rdLogic = new RedoEntryDropTable(buffer, dataOffset, true);
      rdLogic.load();
    } else if (opType == RedoDDLEntryType.RD_ALTER_TABLE.getIntValue()) {
      rdLogic = new RedoEntryAlterTable(buffer, dataOffset, true);
      rdLogic.load();
    } else if (opType == RedoDDLEntryType.RD_CREATE_SEQUENCE.getIntValue()) {
      rdLogic = new RedoEntryCreateSeq(buffer, dataOffset, true);
    } else if (opType == RedoDDLEntryType.RD_DROP_SEQUENCE.getIntValue()) {
      rdLogic = new RedoEntryDropSeq(buffer, dataOffset, true);
      rdLogic.load();
    } else if (opType == RedoDDLEntryType.RD_ALTER_SEQUENCE.getIntValue()) {
      rdLogic = new RedoEntryAlterSeq(buffer, dataOffset, true);
    } else if (opType == RedoDDLEntryType.RD_CREATE_INDEX.getIntValue()) {
      rdLogic = new RedoEntryCreateIndex(buffer, dataOffset, true);
    } else if (opType == RedoDDLEntryType.RD_ALTER_INDEX.getIntValue()) {
      rdLogic = new RedoEntryAlterIndex(buffer, dataOffset, true);
      rdLogic.load();
    } else if (opType == RedoDDLEntryType.RD_DROP_INDEX.getIntValue()) {
      rdLogic = new RedoEntryDropIndex(buffer, dataOffset, true);
      rdLogic.load();
    } else {
      LOGGER.warn("Unknow ddl type!");
    }

    LOGGER.debug("create ddl head.");
    // This registers even for an unknown op type, so setUid/setTid on that head would hit a null
    // rdLogic.
    LogCatcher.setRdDDL(sid, this);
    return 0;
  }

  /**
   * Fuction setUid.
   *
   * @param uid to be set
   */
  public void setUid(long uid) {
    rdLogic.setUid(uid);
  }

  /**
   * Fuction setTid.
   *
   * @param tid to be set
   */
  public void setTid(long tid) {
    rdLogic.setTid(tid);
  }

  public RedoEntryLogic getRdLogic() {
    return this.rdLogic;
  }
}
