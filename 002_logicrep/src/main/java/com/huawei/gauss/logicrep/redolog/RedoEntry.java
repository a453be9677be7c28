/*
 * Base for parsed redo entries. Each subclass reads its own bytes in load(). putToBuffer then
 * turns the result into a logical entry through getLogicEntry. It stamps the entry with the
 * session id and with position data from the inherited fields, and hands it to the shared
 * LogEntryBuffer. A null from getLogicEntry means nothing is emitted. DML subclasses must set
 * logicData before putToBuffer runs, because their entries take user, table and object ids from
 * it.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.buffer.LogEntryBuffer;
import com.huawei.gauss.logicrep.logiclog.LogEntryBeginImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryDMLImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.LogPointImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDDLImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryNewDDLImpl;
import com.huawei.gauss.logicrep.sdk.LogEntry;

import java.util.ArrayList;

/**
 * REDO entry 日志记录基类
 *
 */
public abstract class RedoEntry extends RedoLogElement {
    /**
     * Milliseconds to wait before retrying when the shared buffer refuses an entry.
     */
    private static final int SLEEP_TIME = 1000;
    /**
     * Table identity for DML entries; it stays null in subclasses that never assign it.
     */
    protected RedoLogLogicData logicData;

    /**
     * 转换为LogicRep日志格式
     *
     * @return LogicRep日志格式的REDO解析结果
     */
    public abstract LogEntryImpl getLogicEntry();

    /**
     * 转换日志格式并送入日志队列
     *
     * @throws Exception Exception
     */
    public void putToBuffer() throws Exception {
        LogEntryImpl entry = getLogicEntry();
        if (entry == null) {
            return;
        }

        entry.setSID(sid);
        // 类型 < 3 为DML，3 为BEGIN，6 为DDL，8 为新DDL
        if (entry.getLogEntryType() < LogEntry.LOGENTRY_TYPE_BEGIN) {
            // The cast assumes only DML subclasses produce types below BEGIN, and logicData must
            // already be loaded for them.
            LogEntryDMLImpl entryDML = (LogEntryDMLImpl) entry;
            entryDML.setUserID(logicData.getUid());
            entryDML.setTableID(logicData.getTid());
            entryDML.setOid(logicData.getOid());
        } else if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_BEGIN) {
            // BEGIN entries carry the replay position (batch offset, entry offset, rstId, asn,
            // lfn) copied from this element.
            LogPointImpl logPoint = new LogPointImpl();
            logPoint.setBatchOffset(batchOffset);
            logPoint.setEntryOffset(fileOffset);
            logPoint.setRstID(rstId);
            logPoint.setASN(asn);
            logPoint.setLfn(lfn);
            ((LogEntryBeginImpl) entry).setLogPoint(logPoint);
        } else if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_DDL) {
            LogEntryDDLImpl entryDDL = (LogEntryDDLImpl) entry;
            entryDDL.setScn(scn);
        } else if (entry.getLogEntryType() == LogEntry.LOGENTRY_TYPE_DDL_NEW) {
            LogEntryNewDDLImpl entryDDL = (LogEntryNewDDLImpl) entry;
            entryDDL.setScn(scn);
        }

        // The parsing thread blocks here, polling once per second until the buffer accepts.
        // Entries are not dropped on this path, so a full buffer stalls the caller.
        while (!LogEntryBuffer.getInstance().put(entry)) {
            Thread.sleep(SLEEP_TIME);
        }
    }

    /**
     * 获取解析出的列
     *
     * @return 列列表，基类返回null
     */
    public ArrayList<RedoLogColumn> getColumns() {
        return null;
    }

    public RedoLogLogicData getLogicData() {
        return logicData;
    }
}
