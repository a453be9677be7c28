/*
 * Checks that delete and update entries return the key column, and for an update the changed
 * column, by the column ID set on it (3). Both are added with 4 as the second argument. Also
 * checks that the BEGIN list's latestLogPoint returns null when the calling thread is interrupted.
 */
package com.huawei.gauss.logicrep.logiclog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Parsed log entries, and the list of BEGIN entries kept for the checkpoint.
 */
public class LogicLogTest {
    @Test
    public void deleteAndUpdateKeysAreFoundByTheirColumnId() {
        ColumnImpl key = new ColumnImpl();
        key.setColumnID(3);
        LogEntryDeleteImpl delete = new LogEntryDeleteImpl(1);
        delete.addKeyColumn(key, 4);
        assertEquals(key, delete.getKey(3));
        LogEntryUpdateImpl update = new LogEntryUpdateImpl();
        update.addKeyColumn(key, 4);
        update.addUpdateColumn(key, 4);
        assertEquals(key, update.getKey(3));
        assertEquals(key, update.getColumn(3));
    }

    @Test
    public void anInterruptedReadOfTheBeginListGivesNull() {
        LogEntryBeginList list = new LogEntryBeginList();
        Thread.currentThread().interrupt();
        try {
            assertNull(list.latestLogPoint());
        } finally {
            // Thread.interrupted clears the flag again, so it does not carry into later tests on
            // this thread.
            Thread.interrupted();
        }
    }
}
