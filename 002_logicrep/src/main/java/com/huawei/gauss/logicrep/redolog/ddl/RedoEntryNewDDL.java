package com.huawei.gauss.logicrep.redolog.ddl;

import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryNewDDLImpl;
import com.huawei.gauss.logicrep.om.BytesUtil;
import com.huawei.gauss.logicrep.redolog.ErrorCode;
import com.huawei.gauss.logicrep.redolog.RedoLogMember;
import com.huawei.gauss.logicrep.sdk.LogEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DDL entry in the SQL-text format: opType and opDetailedType are shorts at +0 and +2, oid at +4,
 * SQL length at +8, and SQL bytes from +12.
 */
public class RedoEntryNewDDL extends RedoEntryDDL {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedoEntryNewDDL.class);
    private short opType;
    private short opDetailedType;
    private long oid;
    /**
     * -1 marks "not loaded or skipped", so getLogicEntry returns null for skipped entries.
     */
    private int sqlLen = -1;
    private String ddlSql;

    public RedoEntryNewDDL(byte[] buffer, long offset) {
        super(buffer, offset, true);
        this.offset = offset;
        this.buffer = buffer;
    }

    private void loadHead() {
        opType = RedoLogMember.fetchShort(buffer, offset);
        opDetailedType = RedoLogMember.fetchShort(buffer, offset + 2);
        oid = RedoLogMember.fetchUint(buffer, offset + 4);
    }

    private void loadDDLData() {
        sqlLen = RedoLogMember.fetchInt(buffer, offset + 8);
        ddlSql = BytesUtil.toString(buffer, (int) (offset + 12), sqlLen);
        LOGGER.debug("sid={},opType={},opDetailedType={},ddl sql={}.", sid, opType, opDetailedType, ddlSql);
    }

    @Override
    public LogEntryImpl getLogicEntry() {
        if (sqlLen == -1) {
            return null;
        }

        LogEntryNewDDLImpl ddl = new LogEntryNewDDLImpl();

        ddl.setOperUid(oprUid);
        ddl.setOperationType(opType);
        ddl.setAction(opDetailedType);
        ddl.setOid(oid);
        ddl.setDdlSql(ddlSql);
        // 8 is the log entry type code set on every entry of this format.
        ddl.setLogEntryType(LogEntry.LOGENTRY_TYPE_DDL_NEW);
        return ddl;
    }

    @Override
    public int load() throws Exception {
        loadHead();

        // The head fields are read before the skip check because the check needs oid; the SQL is
        // read only for entries that are kept.
        if (SkipRedoEntry.isSkipDdlEntry(opType, opDetailedType, oid)) {
            return ErrorCode.SKIP_TABLE;
        }
        loadDDLData();
        return 0;
    }
}
