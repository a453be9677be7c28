/*
 * Holds transactions in a fixed-size ring from put until they are both taken for replay and seen
 * committed. take and tryDequeue advance takeIndex past handed-out transactions, while sweep
 * advances pendingIndex only over a run of committed ones, so a slot and its bytes in size stay
 * held until every earlier transaction is committed too. put blocks on hasCommitted when slots or
 * bytes run out, and commitSignal wakes it to sweep again. Each sweep that frees slots reports the
 * SCN of the last freed transaction to CheckPointManager.
 */
package com.huawei.gauss.logicrep.buffer;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryImpl;
import com.huawei.gauss.logicrep.logiclog.TransactionImpl;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.sdk.Transaction;
import com.huawei.gauss.logicrep.worker.CheckPointManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Title: Dispatch queue of Transaction Description: ring buffer of
 * transactions waiting to be replayed and committed.
 */

public class TrxDispatchQueue {
    private static final Logger LOGGER = LoggerFactory.getLogger(TrxDispatchQueue.class);
    private static TrxDispatchQueue instance;
    /**
     * Cap on ring length; init also falls back to it when the configured size is zero or negative.
     */
    private static final int MAX_DISPATCH_QUEUE_SIZE = 20480;

    private TransactionImpl[] items;
    private int takeIndex = 0;
    private int putIndex = 0;
    /**
     * Oldest slot not yet released; slots from here up to takeIndex are taken but awaiting commit.
     */
    private int pendingIndex = 0;
    /**
     * Slots put but not yet taken; dequeue lowers it, unlike pendingCount.
     */
    private volatile int count = 0;
    /**
     * Occupied slots, taken or not; only sweep and reset lower it.
     */
    private int pendingCount = 0;
    private ReentrantLock lock;
    private Condition notEmpty;
    private Condition hasCommitted;
    private long size = 0;
    /**
     * Bytes of the batch tryDequeue is building, reset at each call.
     */
    private long cacheBuffSize = 0;

    /**
     * get instance.
     *
     * @return instance
     */
    public static TrxDispatchQueue getInstance() {
        if (TrxDispatchQueue.instance == null) {
            TrxDispatchQueue.instance = new TrxDispatchQueue();
        }

        return TrxDispatchQueue.instance;
    }

    /**
     * initialize instance.
     *
     * @throws Exception
     */
    public void init() throws Exception {
        int capacity = ConfigManager.getDispatchQueueSize();
        if (capacity > MAX_DISPATCH_QUEUE_SIZE || capacity <= 0) {
            capacity = MAX_DISPATCH_QUEUE_SIZE;
        }

        this.items = new TransactionImpl[capacity];
        this.lock = new ReentrantLock(false);
        this.notEmpty = this.lock.newCondition();
        this.hasCommitted = this.lock.newCondition();
        this.size = 0;
    }

    private boolean isSpaceEnough(TransactionImpl trx) {
        // A full ring never admits; an empty one always does, even a transaction larger than the
        // byte limit.
        if (this.pendingCount == this.items.length) {
            return false;
        }
        if (this.pendingCount == 0) {
            return true;
        }
        return ((trx.getSize() + this.size) <= ConfigManager.getDispatchQueueMemSize());
    }

    public void put(TransactionImpl trx) throws InterruptedException {
        checkNotNull(trx);
        try {
            this.lock.lockInterruptibly();
            // Releasing committed transactions first can make room without waiting.
            sweep();

            while (!isSpaceEnough(trx)) {
                LOGGER.warn(
                        "dispatch queue buffer is full, max size={} Bytes, current memSize={}, "
                                + "current trx size={}", ConfigManager.getDispatchQueueMemSize(), this.size,
                        trx.getSize());
                this.hasCommitted.await();
                sweep();
            }
            enqueue(trx);
            this.size += trx.getSize();
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
    }

    // release committed transactions from the head of the pending region and advance the checkpoint SCN
    private void sweep() throws InterruptedException {
        long scn = -1;
        int index = this.pendingIndex;
        // The second test covers a full ring, where pendingIndex can equal takeIndex with slots
        // still held. Example: capacity 4, pendingIndex 2, takeIndex 1, slots 2, 3 and 0
        // committed: they are freed in that order and the walk stops at 1.
        while (index != this.takeIndex || this.pendingCount == this.items.length) {
            TransactionImpl trx = this.items[index];
            // Stopping at the first uncommitted transaction means later commits wait, so the
            // reported SCN never moves past an earlier uncommitted transaction.
            if (trx == null || trx.getStatus() != TransactionImpl.TRANSACTION_COMMITTED) {
                break;
            }

            scn = trx.getTrxSCN();
            // clear all columns
            for (LogEntryImpl logEntry : trx.getEntries()) {
                logEntry.clearColumns();
            }

            trx.getEntries().clear();
            this.items[index] = null;
            this.pendingCount--;
            this.size -= trx.getSize();
            index = index == this.items.length - 1 ? 0 : ++index;
        }

        // scn stays -1 when nothing was freed, leaving pendingIndex and the checkpoint untouched.
        if (scn != -1) {
            this.pendingIndex = index;
            CheckPointManager.updateLatestCommittedTrxSCN(scn);
        }
    }

    /**
     *
     * @return true: all transactions were committed;false:exist uncommitted
     *         txn in queue
     */
    public boolean allTrxCommitted() {
        // Scans every slot without taking the lock; slots sweep has nulled are skipped.
        for (TransactionImpl trx : this.items) {
            if (trx != null && trx.getStatus() != TransactionImpl.TRANSACTION_COMMITTED) {
                return false;
            }
        }

        return true;
    }

    private void enqueue(TransactionImpl trx) {
        this.items[this.putIndex] = trx;
        if (++this.putIndex == this.items.length) {
            this.putIndex = 0;
        }

        ++this.count;
        // The slot now waits first to be taken and then to be released.
        this.pendingCount++;
        this.notEmpty.signalAll();
    }

    public Transaction take() throws Exception {
        this.lock.lockInterruptibly();
        try {
            while (this.count == 0) {
                this.notEmpty.await();
            }

            return dequeue();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * take transactions for replay.
     *
     * @param replayMode single mode takes one transaction, other modes take a batch
     * @param timeout batch wait time in milliseconds
     * @return taken transactions
     * @throws Exception
     */
    public List<Transaction> take(ConfigManager.ReplayMode replayMode, long timeout) throws Exception {
        try {
            ArrayList<Transaction> trxs = new ArrayList<>();

            // Single mode waits as long as needed for one transaction; other modes let tryDequeue
            // fill a batch. The lock is held throughout, except while a condition wait releases
            // it.
            if (replayMode == ConfigManager.ReplayMode.REPLAY_MODE_SINGLE) {
                this.lock.lockInterruptibly();
                while (this.count == 0) {
                    this.notEmpty.await();
                }
                trxs.add(dequeue());
            } else {
                this.lock.lockInterruptibly();
                tryDequeue(trxs, timeout);
            }
            return trxs;
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
    }

    /**
     * Returns when time runs out, when batch bytes exceed the replay batch size, or at a DDL
     * transaction. A timeout of zero or less skips the loop and leaves the list empty.
     */
    private void tryDequeue(ArrayList<Transaction> trxs, long timeout) throws InterruptedException {
        this.cacheBuffSize = 0;

        long number = 0;
        long now = System.currentTimeMillis();
        long endTime = now + timeout;

        // The clock is re-read after each empty wait and every 1000 iterations, so the deadline can
        // be overshot only while trxs keep arriving.
        while (now < endTime) {
            number++;
            if (number >= 1000) {
                now = System.currentTimeMillis();
                number = 0;
            }

            if (this.count == 0) {
                // Waits at most 1 ms (1,000,000 ns), releasing the lock, so the deadline is
                // rechecked even if nothing arrives.
                this.notEmpty.awaitNanos(1000000);
                now = System.currentTimeMillis();
                continue;
            }

            TransactionImpl trx = this.items[this.takeIndex];
            // A DDL transaction always goes out alone: if others were already collected it stays
            // at the head for the next call.
            if (trx.isDdl()) {
                if (trxs.size() != 0) {
                    return;
                }

                trxs.add(dequeue());

                return;
            }

            TransactionImpl temp = dequeue();
            trxs.add(temp);

            this.cacheBuffSize += temp.getSize();
            // The check follows the add, so the transaction that crosses the limit is still in the
            // batch.
            if (this.cacheBuffSize > ConfigManager.getReplayBatchBufferSize()) {
                return;
            }
        }
    }

    private TransactionImpl dequeue() {
        TransactionImpl trx = this.items[this.takeIndex];
        if (++this.takeIndex == this.items.length) {
            this.takeIndex = 0;
        }

        // Only count drops; the slot stays held and pendingCount unchanged until sweep finds it
        // committed.
        this.count--;

        return trx;
    }

    public void waitForAllCommitted() throws InterruptedException {
        // Read without the lock as a quick exit; the loop below rechecks under it.
        if (this.pendingCount == 0) {
            return;
        }

        try {
            this.lock.lockInterruptibly();
            sweep();

            while (this.pendingCount != 0) {
                this.hasCommitted.await();
                sweep();
            }

        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
    }

    public void commitSignal() throws Exception {
        try {
            this.lock.lockInterruptibly();
            // Wakes put and waitForAllCommitted so they sweep again.
            this.hasCommitted.signalAll();
        } catch (InterruptedException e) {
            LOGGER.error("thread interrupted, failed to signal queue for commit.");
            throw new LogicrepExceptionImpl("thread interrupted, failed to signal queue for commit", e);
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }

    }

    private static void checkNotNull(Object val) {
        if (val == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Clears positions, counters and slots but signals no waiting thread; cacheBuffSize is left as
     * is.
     */
    public void reset() throws LogicrepExceptionImpl {
        try {
            this.lock.lockInterruptibly();
            this.takeIndex = 0;
            this.putIndex = 0;
            this.pendingIndex = 0;
            this.count = 0;
            this.pendingCount = 0;
            this.size = 0;
            for (int i = 0; i < this.items.length; i++) {
                this.items[i] = null;
            }

        } catch (InterruptedException e) {
            LOGGER.error("thread interrupted, failed to reset transaction dispatch queue.");
            throw new LogicrepExceptionImpl("thread interrupted, failed to reset transaction dispatch queue.", e);
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
    }

    public long getSize() {
        return this.size;
    }

    public int getCount() {
        return this.count;
    }

    public int getPendingCount() {
        return this.pendingCount;
    }

    public int getPutIndex() {
        return this.putIndex;
    }

    public int getTakeIndex() {
        return this.takeIndex;
    }

}
