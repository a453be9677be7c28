/*
 * Represents a transaction-begin redo entry with no payload to read; its log position is attached
 * later in RedoEntry.putToBuffer.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.logiclog.LogEntryBeginImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;

public class RedoEntryBegin extends RedoEntry {

    public RedoEntryBegin(byte[] buffer, long offset) {
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public int load() {
        return ErrorCode.SUCCESS;
    }

    @Override
    public LogEntryImpl getLogicEntry() {
        return new LogEntryBeginImpl();
    }
}
