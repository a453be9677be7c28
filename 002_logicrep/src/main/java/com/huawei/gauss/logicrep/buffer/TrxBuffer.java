/*
 * Queues whole transactions between the log-entry stage and their consumers, bounded by slot count
 * (the queue capacity) and by the summed byte size kept in memSize. put first waits in
 * checkBufferEnough until the bytes fit, then enqueues; consumers use peek, take or removeHead,
 * and only removeHead signals notFull to wake waiting producers. put also treats splitter
 * transactions as group boundaries, counting the ordinary transactions between them for the group
 * high-water marks, and drops a splitter that directly follows another.
 */
package com.huawei.gauss.logicrep.buffer;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.TransactionImpl;
import com.huawei.gauss.logicrep.om.ConfigManager;
import com.huawei.gauss.logicrep.om.LogicRepStat;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Title: Internal buffer of transaction Description: transaction list of the
 * source database.
 */
public class TrxBuffer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TrxBuffer.class);
    /**
     * Upper bound on the slot count; init cuts a larger configured value down to this.
     */
    private static final int MAX_TRANSACTION_BUFFER_SLOT_SIZE = 100000;

    private static TrxBuffer instance = null;
    /**
     * Created in init, so every other method needs init to have run first.
     */
    private ArrayBlockingQueue<TransactionImpl> buffer;

    /* used to calc the group size */
    private static ReentrantLock groupLock = new ReentrantLock();
    /**
     * Set while the last enqueued transaction was a splitter; the next ordinary transaction clears
     * it.
     */
    private boolean isSplitterMet = false;
    /**
     * Largest groupSize ever seen at a splitter; written outside groupLock, unlike the per-minute
     * value.
     */
    private long groupSizeHwm = 0;

    /* guarded by groupLock */
    private long groupSizeHwmPerMinute = 0;
    /**
     * Ordinary transactions enqueued since the last accepted splitter, e.g. T1, T2, splitter gives
     * 2 at the splitter, then restarts at 0.
     */
    private long groupSize = 0;

    private long sizeHwm = 0;
    private long inCount = 0;
    private long outCount = 0;

    /**
     * Added in put and subtracted in removeTrx.
     */
    private AtomicLong memSize = new AtomicLong();

    private ReentrantLock lock;
    private Condition notFull;

    /**
     * get trx buffer instance.
     *
     * @return instance
     */
    public static TrxBuffer getInstance() {
        if (TrxBuffer.instance == null) {
            TrxBuffer.instance = new TrxBuffer();
        }

        return TrxBuffer.instance;
    }

    /**
     * initialize instance.
     */
    public void init() {
        int maxSlotSize = ConfigManager.getTrxBufSize();
        if (maxSlotSize > MAX_TRANSACTION_BUFFER_SLOT_SIZE) {
            maxSlotSize = MAX_TRANSACTION_BUFFER_SLOT_SIZE;
        }
        this.buffer = new ArrayBlockingQueue<>(maxSlotSize);
        this.lock = new ReentrantLock(false);
        this.notFull = this.lock.newCondition();
    }

    /**
     * E.g. limit 1000, memSize 900, trx 200: 1100 > 1000, so the buffer counts as full.
     */
    private boolean bufferIsFull(TransactionImpl trx) {
        if ((this.memSize.get() + trx.getSize()) > ConfigManager.getTrxBufMemSize()) {
            LOGGER.warn("trx buffer is full, max size={} Bytes, current memSize={}, "
                    + "current trx size={}", ConfigManager.getTrxBufMemSize(), this.memSize.get(), trx.getSize());

            return true;
        }

        return false;
    }

    private void checkBufferEnough(TransactionImpl trx) throws Exception {
        try {
            this.lock.lockInterruptibly();

            // An empty queue always admits the transaction, so one larger than the whole byte
            // limit still gets in instead of waiting forever.
            while (!this.buffer.isEmpty() && bufferIsFull(trx)) {
                this.notFull.await();
            }
        } catch (InterruptedException e) {
            LOGGER.warn("thread interrupted, failed to signal trx for not full,interrupted");
            throw new LogicrepExceptionImpl("thread interrupted, failed to signal trx for not full", e);
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
    }

    /**
     * Returns true on every path that does not throw; after the byte check the queue's own put can
     * still block while all slots are taken.
     */
    public boolean put(TransactionImpl trx) throws Exception {
        LOGGER.debug("put memsize={}, put trx={}.", this.memSize.get(), trx.getSize());

        checkBufferEnough(trx);
        if (!this.isSplitterMet) {
            this.buffer.put(trx);
            this.memSize.addAndGet(trx.getSize());
            this.inCount++;

            // A splitter closes the current group, so its count goes to the high-water marks
            // before groupSize restarts.
            if (trx.isSplitter()) {
                this.isSplitterMet = true;
                // set current group code
                LogicRepStat.incTrxGroup();
                setGroupSizeHwm();
                this.groupSize = 0;
            } else {
                this.groupSize++;
            }
        } else {
            /* consecutive splitters are collapsed into one */
            if (trx.isSplitter()) {
                return true;
            }

            // An ordinary transaction after a splitter opens a new group and is counted as its
            // first member.
            this.isSplitterMet = false;
            this.buffer.put(trx);
            this.memSize.addAndGet(trx.getSize());
            this.groupSize++;
            this.inCount++;
        }

        int trxBufferSize = size();
        if (trxBufferSize > this.sizeHwm) {
            this.sizeHwm = trxBufferSize;
        }

        LOGGER.debug("PUT TRX BUF: {}, {}", trx.logEntrySize(), trx);

        return true;
    }

    /**
     * A null from an interrupted take is ignored.
     */
    private void removeTrx(TransactionImpl trx) {
        if (trx != null) {
            LOGGER.debug("TAKE TRX BUF: {}, {}.", trx.logEntrySize(), trx);
            this.outCount++;
            this.memSize.addAndGet(-trx.getSize());
            LOGGER.debug("take memsize={}, take trx={}.", this.memSize.get(), trx.getSize());
        }
    }

    /**
     * Adjusts memSize but does not signal notFull; on interruption it restores the interrupt flag
     * and returns null.
     */
    public TransactionImpl take() {
        try {
            TransactionImpl trx = this.buffer.take();
            this.removeTrx(trx);

            return trx;
        } catch (InterruptedException e) {
            LOGGER.error("failed to take transaction from buffer, buffer size ={}.", this.buffer.size());
            Thread.currentThread().interrupt();
        }

        return null;
    }

    public TransactionImpl peek() {
        return this.buffer.peek();
    }

    /**
     * remove head transaction and signal
     *
     * @param trx transaction to remove
     * @throws Exception
     */
    public void removeHead(TransactionImpl trx) throws Exception {
        try {
            this.lock.lockInterruptibly();

            // Removes the first element equal to trx, wherever it sits; if none is found it throws
            // and the counters stay unchanged.
            if (!this.buffer.remove(trx)) {
                throw new LogicrepExceptionImpl("invalid trx when remove from TrxBuffer");
            }

            this.removeTrx(trx);
            // Every producer waiting in checkBufferEnough rechecks the freed bytes.
            this.notFull.signalAll();
        } catch (InterruptedException e) {
            LOGGER.warn("thread interrupted, failed to signal trxbuffer for not full,interrupted");
            throw new LogicrepExceptionImpl("thread interrupted, failed to signal trxbuffer for not full", e);
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
    }

    public long getMemSize() {
        return this.memSize.get();
    }

    public int size() {
        return this.buffer.size();
    }

    public int remainingCapacity() {
        return this.buffer.remainingCapacity();
    }

    public long getSizeHwm() {
        return this.sizeHwm;
    }

    public long getInCount() {
        return this.inCount;
    }

    public long getOutCount() {
        return this.outCount;
    }

    public long getGroupSizeHwm() {
        return this.groupSizeHwm;
    }

    /**
     * get and clear groupSizeHwmPerMinute
     *
     * @return groupSizeHwmPerMinute, return -1 if failed
     */
    public long getAndSetGroupSizeHwmPerMinute() {
        // Stays -1 only if the lock wait is interrupted; otherwise the peak is returned and reset
        // to 0 for the next period.
        long res = -1;

        try {
            TrxBuffer.groupLock.lockInterruptibly();
            res = this.groupSizeHwmPerMinute;
            this.groupSizeHwmPerMinute = 0;
        } catch (Exception e) {
            LOGGER.warn("failed to get and set groupSizeHwmPerMinute.");
        } finally {
            if (TrxBuffer.groupLock.isHeldByCurrentThread()) {
                TrxBuffer.groupLock.unlock();
            }
        }

        return res;
    }

    private void setGroupSizeHwm() {
        try {
            if (this.groupSize > this.groupSizeHwm) {
                this.groupSizeHwm = this.groupSize;
            }

            // The per-minute peak is shared with getAndSetGroupSizeHwmPerMinute, so only it is
            // updated under groupLock.
            TrxBuffer.groupLock.lockInterruptibly();
            if (this.groupSize > this.groupSizeHwmPerMinute) {
                this.groupSizeHwmPerMinute = this.groupSize;
            }
        } catch (Exception e) {
            LOGGER.warn("failed to set groupSizeHwmPerMinute.");
        } finally {
            if (TrxBuffer.groupLock.isHeldByCurrentThread()) {
                TrxBuffer.groupLock.unlock();
            }
        }
    }

}
