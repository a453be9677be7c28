/*
 * Fills the dispatch queue singleton with one transaction per configured slot, each holding only a
 * commit entry whose SCN is its position, so the SCNs run from 1 to the queue size. Every
 * transaction is taken back out and marked committed before waitForAllCommitted is called. The
 * checkpoint's latest committed SCN must then equal the queue size, which is the SCN of the last
 * transaction.
 */
package com.huawei.gauss.logicrep.buffer;

import static org.junit.Assert.assertEquals;

import com.huawei.gauss.logicrep.logiclog.LogEntryCommitImpl;
import com.huawei.gauss.logicrep.logiclog.TransactionImpl;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.worker.CheckPointManager;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Committed transactions released from the dispatch ring advance the checkpoint SCN.
 */
public class TrxDispatchQueueTest {
    @Test
    public void aFullRingCommittedWholeAdvancesTheCheckpointScn() throws Exception {
        TrxDispatchQueue queue = TrxDispatchQueue.getInstance();
        queue.init();
        for (int i = 1; i <= ConfigManager.getDispatchQueueSize(); i++) {
            LogEntryCommitImpl commit = new LogEntryCommitImpl();
            commit.setSCN(i);
            TransactionImpl trx = new TransactionImpl();
            trx.putLogEntry(commit);
            queue.put(trx);
        }
        for (int i = 0; i < ConfigManager.getDispatchQueueSize(); i++) {
            ((TransactionImpl) queue.take()).setStatus(TransactionImpl.TRANSACTION_COMMITTED);
        }
        queue.waitForAllCommitted();

        // The field is read by reflection with a null target, which works only because it is
        // static.
        Field scn = CheckPointManager.class.getDeclaredField("latestCommittedSCN");
        scn.setAccessible(true);
        assertEquals((long) ConfigManager.getDispatchQueueSize(), scn.get(null));
    }
}
