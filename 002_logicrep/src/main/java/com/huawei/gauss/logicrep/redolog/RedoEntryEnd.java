/*
 * Parses a transaction-end redo entry. load reads the commit SCN and a commit flag, and
 * getLogicEntry turns them into either a commit entry carrying that SCN or a rollback entry.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.logiclog.LogEntryCommitImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryRollbackImpl;

/**
 * REDO COMMIT/ROLLBACK entry 解析类
 *
 */
public class RedoEntryEnd extends RedoEntry {
    private static final int SCN_OFFSET = 0;
    private static final int IS_COMMIT_OFFSET = 13;
    private boolean isCommit;
    private long commitScn;

    public RedoEntryEnd(byte[] buffer, long offset) {
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public int load() {
        commitScn = RedoLogMember.fetchLong(buffer, offset + SCN_OFFSET);
        // Any nonzero byte at offset 13 counts as a commit. Zero yields a rollback, whose entry
        // carries no SCN.
        isCommit = RedoLogMember.fetchChar(buffer, offset + IS_COMMIT_OFFSET) != 0;

        return ErrorCode.SUCCESS;
    }

    @Override
    public LogEntryImpl getLogicEntry() {
        if (isCommit) {
            LogEntryCommitImpl entryCommit = new LogEntryCommitImpl();
            entryCommit.setSCN(commitScn);
            return entryCommit;
        } else {
            return new LogEntryRollbackImpl();
        }
    }
}
