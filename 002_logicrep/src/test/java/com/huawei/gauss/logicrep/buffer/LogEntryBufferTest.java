/*
 * Checks that LogEntryBuffer groups entries by session id and hands each finished transaction to
 * TrxBuffer. Both are singletons, so setUp re-inits both before every test, and handedOn drains
 * TrxBuffer so that each test sees only its own output. Expectations are lists of the very entry
 * objects that were put.
 */
package com.huawei.gauss.logicrep.buffer;

import static org.junit.Assert.assertEquals;

import com.huawei.gauss.logicrep.logiclog.LogEntryBeginImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryCommitImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryInsertImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryRollbackImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryDropTableImpl;
import com.huawei.gauss.logicrep.logiclog.ddl.LogEntryNewDDLImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Transaction assembly: entries put per session come out of TrxBuffer as whole committed
 * transactions.
 */
public class LogEntryBufferTest {
    /**
     * The shared singleton; without the init in setUp, state would carry over from one test to the
     * next.
     */
    private final LogEntryBuffer buffer = LogEntryBuffer.getInstance();

    @Before
    public void setUp() {
        buffer.init();
        TrxBuffer.getInstance().init();
    }

    private static LogEntryImpl entry(LogEntryImpl entry, int sid) {
        // Sessions are told apart only by this SID, cast to short.
        entry.setSID((short) sid);
        return entry;
    }

    private static LogEntryImpl insert(int sid) {
        return entry(new LogEntryInsertImpl(0), sid);
    }

    private static LogEntryImpl commit(int sid) {
        return entry(new LogEntryCommitImpl(), sid);
    }

    private void put(LogEntryImpl... entries) throws Exception {
        for (LogEntryImpl e : entries) {
            buffer.put(e);
        }
    }

    /** The transactions handed on to TrxBuffer, each as its entries. */
    private static List<List<LogEntryImpl>> handedOn() {
        List<List<LogEntryImpl>> trxs = new ArrayList<>();
        // Takes transactions until TrxBuffer is empty, keeping each one's entries in the order it
        // was handed on.
        while (TrxBuffer.getInstance().size() > 0) {
            trxs.add(TrxBuffer.getInstance().take().getEntries());
        }
        return trxs;
    }

    @Test
    public void interleavedSessionsComeOutAsTwoTransactionsInCommitOrder() throws Exception {
        LogEntryImpl b1 = entry(new LogEntryBeginImpl(), 1);
        LogEntryImpl b2 = entry(new LogEntryBeginImpl(), 2);
        LogEntryImpl i1 = insert(1);
        LogEntryImpl i2 = insert(2);
        LogEntryImpl j2 = insert(2);
        LogEntryImpl c1 = commit(1);
        LogEntryImpl c2 = commit(2);
        // c2 comes before c1, so session 2 is handed on first even though session 1 began first:
        // the output follows commit order.
        put(b1, b2, i1, i2, j2, c2, c1);

        List<List<LogEntryImpl>> want = new ArrayList<>();
        want.add(Arrays.asList(b2, i2, j2, c2));
        want.add(Arrays.asList(b1, i1, c1));
        assertEquals(want, handedOn());
    }

    @Test
    public void rolledBackEmptyAndUnbegunEntriesAreDropped() throws Exception {
        // session 1: an insert before any BEGIN, then a rolled-back transaction
        put(insert(1), entry(new LogEntryBeginImpl(), 1), insert(1), entry(new LogEntryRollbackImpl(), 1));
        // session 2: BEGIN and COMMIT only
        put(entry(new LogEntryBeginImpl(), 2), commit(2));
        // session 3: a BEGIN while open restarts the transaction, which is no longer DDL then
        LogEntryImpl ddl = entry(new LogEntryNewDDLImpl(), 3);
        // The entry type is set explicitly before the entry is put.
        ddl.setLogEntryType((byte) 8);
        LogEntryImpl begin = entry(new LogEntryBeginImpl(), 3);
        LogEntryImpl kept = insert(3);
        LogEntryImpl c3 = commit(3);
        // Session 3's first BEGIN, its insert and the DDL entry are all discarded when the second
        // BEGIN arrives. Sessions 1 and 2 hand on nothing at all.
        put(entry(new LogEntryBeginImpl(), 3), insert(3), ddl, begin, kept, c3);

        List<List<LogEntryImpl>> want = new ArrayList<>();
        // Exactly one transaction survives, the restarted one in session 3.
        want.add(Arrays.asList(begin, kept, c3));
        assertEquals(want, handedOn());
    }

    @Test
    public void anOldDdlInAnOpenTransactionGoesOutAlone() throws Exception {
        LogEntryImpl begin = entry(new LogEntryBeginImpl(), 1);
        LogEntryImpl i1 = insert(1);
        LogEntryImpl ddl = entry(new LogEntryDropTableImpl(), 1);
        LogEntryImpl c1 = commit(1);
        // A drop-table entry arrives inside a transaction that already holds an insert.
        put(begin, i1, ddl, c1);

        // splitter, BEGIN and the DDL and COMMIT, splitter, then the open trx
        List<List<LogEntryImpl>> trxs = handedOn();
        // Only the second and fourth items are checked below; the contents of the splitters are
        // not asserted.
        assertEquals(4, trxs.size());
        // In the second item the DDL sits right after its BEGIN, at index 1.
        assertEquals(ddl, trxs.get(1).get(1));
        // The open transaction keeps its BEGIN and insert, gets the COMMIT, and no longer contains
        // the DDL.
        assertEquals(Arrays.asList(begin, i1, c1), trxs.get(3));
    }
}
