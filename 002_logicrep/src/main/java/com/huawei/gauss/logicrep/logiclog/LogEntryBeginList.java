/*
 * Keeps BEGIN entries in a circular doubly linked list around a sentinel head, guarded by one
 * reentrant lock. add places each entry right after head, so head.next is the newest entry and
 * head.prev the oldest one still present. latestLogPoint reports the oldest present entry's log
 * point and falls back to the last added point when the list is empty. Lock waits are
 * interruptible: add, remove and clearAllLogPoint throw LogicrepExceptionImpl on interrupt, while
 * latestLogPoint returns null.
 */
package com.huawei.gauss.logicrep.logiclog;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;

import java.util.concurrent.locks.ReentrantLock;

public class LogEntryBeginList {
    private LogEntryBeginImpl head;
    private LogPointImpl latestLogPoint;

    private long size;
    private ReentrantLock lock;

    public LogEntryBeginList() {
        // The sentinel carries no log point and links to itself, so the list is empty exactly when
        // head.next == head.
        head = new LogEntryBeginImpl();
        latestLogPoint = null;
        size = 0L;
        lock = new ReentrantLock();
        head.prev = head;
        head.next = head;
    }

    public void add(LogEntryBeginImpl elem) throws Exception {
        try {
            lock.lockInterruptibly();
            elem.prev = head;
            elem.next = head.next;
            head.next.prev = elem;
            head.next = elem;
            size++;
            // Remembered so latestLogPoint still has a value after every entry is removed.
            latestLogPoint = elem.getLogPoint();
        } catch (InterruptedException e) {
            throw new LogicrepExceptionImpl("thread interrupted when adding BEGIN entry from queue", e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    public void remove(LogEntryBeginImpl elem) throws Exception {
        try {
            lock.lockInterruptibly();
            // Precondition: elem is currently linked in this list. Its own prev and next fields
            // are left as they were.
            elem.next.prev = elem.prev;
            elem.prev.next = elem.next;
            size--;
        } catch (InterruptedException e) {
            throw new LogicrepExceptionImpl("thread interrupted when removing BEGIN entry from queue", e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    public LogPointImpl latestLogPoint() {
        try {
            lock.lockInterruptibly();
            // For example, after adding A then B the chain is head, B, A, head, so A's point is
            // returned. Once both are removed, B's point (the last added) is returned.
            if (head.prev != head) {
                return head.prev.getLogPoint();
            } else {
                return latestLogPoint;
            }
        } catch (InterruptedException e) {
            return null;
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    public long size() {
        // Read without the lock, so a concurrent add or remove may not be seen yet.
        return size;
    }

    /**
     * clear all log points of the list.
     * throw LogicrepExceptionImpl exception if the thread is interrupted
     */
    public void clearAllLogPoint() throws Exception {
        try {
            lock.lockInterruptibly();
            // Unlinks all entries at once.
            head.prev = head;
            head.next = head;
            size = 0L;
            // Also forgets the fallback point, so latestLogPoint returns null until the next add.
            latestLogPoint = null;
        } catch (InterruptedException e) {
            throw new LogicrepExceptionImpl("thread interrupted when begin logPoint list.", e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
}
