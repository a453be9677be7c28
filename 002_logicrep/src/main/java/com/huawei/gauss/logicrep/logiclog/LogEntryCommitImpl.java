/*
 * Commit entry carrying the SCN set through setSCN. The constructor tags it with the commit type,
 * so isDML is false.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.sdk.LogEntryCommit;

public class LogEntryCommitImpl extends LogEntryImpl implements LogEntryCommit {
    private long scn;

    public LogEntryCommitImpl() {
        logEntryType = LOGENTRY_TYPE_COMMIT;
    }

    public long getSCN() {
        return scn;
    }

    public void setSCN(long lScn) {
        scn = lScn;
    }
}
