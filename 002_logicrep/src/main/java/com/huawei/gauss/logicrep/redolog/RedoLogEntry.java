/*
 * Parses one redo log entry from a byte buffer and decides whether it completes a change that can
 * be reported. load reads the four-byte header, uses ACTION_TYPE to build a type-specific
 * RedoEntry and loads it, then uses EXECUTE_ACTION_TYPE to decide how the entry completes. Row
 * changes that span several entries build up in per-session state that LogCatcher keeps under this
 * entry's sid. Insert and update completions take the pending row from that state and clear it
 * together with the session's lob list. When an entry finishes a change, isFinish is set,
 * completeEntry holds the result and setAttribute stamps it with the context fields, which the
 * caller must set before load.
 */
package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.redolog.ddl.RedoEntryDDL;
import com.huawei.gauss.logicrep.redolog.ddl.RedoEntryNewDDL;
import com.huawei.gauss.logicrep.worker.LogCatcher;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * redolog entry实体。
 * 
 */
public class RedoLogEntry extends RedoLogElement
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RedoLogEntry.class);

    /**
     * Entry header layout: a two-byte unsigned size at offset 0, a one-byte type at 2 and a
     * one-byte flag at 3; type-specific data starts at ENTRY_HEAD_SIZE.
     */
    private static final int SIZE_OFFSET = 0;

    private static final int TYPE_OFFSET = 2;

    private static final int FLAG_OFFSET = 3;

    /**
     * Selectors that executeAction passes to execute to pick a completion routine; they are
     * separate from the EXE_ codes stored in EXECUTE_ACTION_TYPE.
     */
    private static final int UPDATE_TYPE = 0;

    private static final int INSERT_TYPE = 1;

    private static final int MIGR_TYPE = 2;

    private static final int PCR_INSERT = 3;

    private static final int PCR_UPDATE = 4;

    /**
     * Builder families stored in ACTION_TYPE; loadRedoData switches on them to choose which
     * *Action method builds the RedoEntry.
     */
    private static final int BEGIN_END = 1;

    private static final int HEAP = 2;

    private static final int LOB = 3;

    private static final int PCRH = 4;

    private static final int LOGICR = 5;

    /**
     * Completion codes stored in EXECUTE_ACTION_TYPE and read only after the entry has loaded
     * successfully or failed to load.
     */
    private static final int EXE_IS_FINISH = 1;

    private static final int EXE_UPDATE = 2;

    private static final int EXE_INSERT = 3;

    private static final int EXE_MIGR_TYPE = 4;

    private static final int EXE_PCRH_INSERT = 5;

    private static final int EXE_PCRH_UPDATE = 6;

    private static final int EXE_DDL = 7;

    private static final int EXE_HEAP_DELETE = 8;

    private static final int EXE_DIRECT_BREAK = 9;

    private static final int EXE_NEW_DDL = 10;

    private static final int ENTRY_HEAD_SIZE = 4;

    /**
     * Maps an entry type to its builder family. A type not present here, such as RD_ENTER_PAGE,
     * gets no RedoEntry at all; only its header is read, so the group can step over it by size.
     */
    private static final HashMap<Integer, Integer> ACTION_TYPE;

    /**
     * Maps an entry type to how it completes. EXE_IS_FINISH and EXE_NEW_DDL report the entry
     * itself, EXE_DDL reports the DDL collected for the session, the insert and update codes
     * finish a pending row, and EXE_DIRECT_BREAK does nothing. Types absent from this map, such as
     * RD_LOGICR_INSERT, never set isFinish.
     */
    private static final HashMap<Integer, Integer> EXECUTE_ACTION_TYPE;

    static
    {
        EXECUTE_ACTION_TYPE = new HashMap<Integer, Integer>();
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_TX_BEGIN, EXE_IS_FINISH);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_TX_END, EXE_IS_FINISH);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_LOGICR_DELETE, EXE_IS_FINISH);

        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_HEAP_UPDATE_INPLACE, EXE_UPDATE);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_HEAP_UPDATE_INPAGE, EXE_UPDATE);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_HEAP_INSERT, EXE_INSERT);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_HEAP_INSERT_MIGR, EXE_MIGR_TYPE);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_PCRH_INSERT, EXE_PCRH_INSERT);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_PCRH_UPDATE_INPLACE, EXE_PCRH_UPDATE);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_PCRH_UPDATE_INPAGE, EXE_PCRH_UPDATE);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_LOGIC_OPERATION, EXE_DDL);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_HEAP_DELETE, EXE_HEAP_DELETE);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_HEAP_CHANGE_DIR, EXE_DIRECT_BREAK);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_LOB_PUT_CHUNK, EXE_DIRECT_BREAK);
        EXECUTE_ACTION_TYPE.put(RedoLogEntryType.RD_LOGICR_ALL_DDL, EXE_NEW_DDL);

        ACTION_TYPE = new HashMap<Integer, Integer>();
        ACTION_TYPE.put(RedoLogEntryType.RD_TX_BEGIN, BEGIN_END);
        ACTION_TYPE.put(RedoLogEntryType.RD_TX_END, BEGIN_END);
        ACTION_TYPE.put(RedoLogEntryType.RD_HEAP_INSERT, HEAP);
        ACTION_TYPE.put(RedoLogEntryType.RD_HEAP_INSERT_MIGR, HEAP);
        ACTION_TYPE.put(RedoLogEntryType.RD_HEAP_UPDATE_INPAGE, HEAP);
        ACTION_TYPE.put(RedoLogEntryType.RD_HEAP_UPDATE_INPLACE, HEAP);
        ACTION_TYPE.put(RedoLogEntryType.RD_LOB_PUT_CHUNK, LOB);
        ACTION_TYPE.put(RedoLogEntryType.RD_PCRH_INSERT, PCRH);
        ACTION_TYPE.put(RedoLogEntryType.RD_PCRH_UPDATE_INPAGE, PCRH);
        ACTION_TYPE.put(RedoLogEntryType.RD_PCRH_UPDATE_INPLACE, PCRH);
        ACTION_TYPE.put(RedoLogEntryType.RD_LOGICR_INSERT, LOGICR);
        ACTION_TYPE.put(RedoLogEntryType.RD_LOGICR_UPDATE, LOGICR);
        ACTION_TYPE.put(RedoLogEntryType.RD_LOGICR_DELETE, LOGICR);
        ACTION_TYPE.put(RedoLogEntryType.RD_LOGICR_DDL, LOGICR);
        ACTION_TYPE.put(RedoLogEntryType.RD_LOGIC_OPERATION, LOGICR);
        ACTION_TYPE.put(RedoLogEntryType.RD_LOGICR_ALL_DDL, LOGICR);
    }

    /**
     * Entry type byte from the header, compared against the RedoLogEntryType codes.
     */
    private int type;

    /**
     * Header flag. Every builder except beginEndAction returns null when it is zero, so such
     * entries are skipped; the logic-record builders also pass it to the entry they create.
     */
    private byte flag;

    /**
     * Entry parsed from this record's data; the *Action builders both assign it and return it.
     */
    private RedoEntry redoEntry;

    /**
     * What the group reports when isFinish is true. It may be redoEntry itself or a row or DDL
     * taken from session state, and it stays null when a change is discarded.
     */
    private RedoEntry completeEntry;

    private RedoLogLogicData logicData;

    private boolean isFinish;

    /**
     * Keeps logicData for getLogicData; the two-argument form, which RedoLogGroup uses, leaves it
     * null.
     */
    public RedoLogEntry(byte[] buffer, long offset, RedoLogLogicData logicData)
    {
        this(buffer, offset);
        this.logicData = logicData;
    }

    public RedoLogEntry(byte[] buffer, long offset)
    {
        this.buffer = buffer;
        this.offset = offset;
        this.isFinish = false;
        this.completeEntry = null;
    }

    /**
     * Always returns 0. A failed inner load is handled by skipping the pending change, while
     * exceptions from parsing propagate to the caller.
     */
    public int load()
        throws Exception
    {
        loadHead();
        loadRedoData();
        return 0;
    }

    public RedoEntry getCompleteEntry()
    {
        return this.completeEntry;
    }
    
    public int getType()
    {
        return this.type;
    }

    /**
     * Reads the header at this.offset. The group adds size to its running offset to reach the next
     * entry, so size spans the whole entry including these four bytes.
     */
    private void loadHead()
    {
        this.size = RedoLogMember.fetchUshort(this.buffer, this.offset + SIZE_OFFSET);
        this.type = RedoLogMember.fetchUChar(this.buffer, this.offset + TYPE_OFFSET);
        this.flag = RedoLogMember.fetchChar(this.buffer, this.offset + FLAG_OFFSET);
    }

    private void loadRedoData()
        throws Exception
    {
        long dataOffset = this.offset + ENTRY_HEAD_SIZE;
        // Unknown types return here with redoEntry null and isFinish false, so the group steps
        // over them.
        Integer actionType = ACTION_TYPE.get(Integer.valueOf(this.type));
        if (actionType == null)
        {
            return;
        }

        switch (actionType)
        {
            case BEGIN_END:
                this.redoEntry = beginEndAction(this.buffer, dataOffset);
                break;

            case HEAP:
                this.redoEntry = heapAction(this.buffer, dataOffset);
                break;

            case LOB:
                this.redoEntry = lobAction(this.buffer, dataOffset);
                break;

            case PCRH:
                this.redoEntry = pcrhAction(this.buffer, dataOffset);
                break;

            case LOGICR:
                this.redoEntry = logicrAction(this.buffer, dataOffset);
                break;
            default:
                this.redoEntry = null;
        }

        // A builder returns null when the flag is zero or when the session has no pending row for
        // a heap or PCR change; in either case no completion logic runs.
        if (this.redoEntry == null)
        {
            return;
        }

        this.redoEntry.setSid(this.sid);
        // A non-zero result from the entry's own load runs completion in skip mode, which drops
        // the session's pending row so that a half-read change is not reported.
        int loadResult = this.redoEntry.load();
        if (loadResult != 0)
        {
            executeAction(true);
            return;
        }
        executeAction(false);
        // Only finished entries get the context copied onto completeEntry; setAttribute ignores a
        // null completeEntry, as happens after a skip discards the change.
        if (this.isFinish)
        {
            setAttribute();
        }
    }

    /**
     * Dispatches on EXECUTE_ACTION_TYPE; isSkip is honoured only by the insert, update and
     * migration routines reached through execute.
     */
    private void executeAction(boolean isSkip)
    {
        Integer exeAction = EXECUTE_ACTION_TYPE.get(this.type);
        if (exeAction == null)
        {
            return;
        }
        switch (exeAction)
        {
            case EXE_IS_FINISH:
                this.isFinish = true;
                this.completeEntry = this.redoEntry;
                break;

            case EXE_UPDATE:
                execute(UPDATE_TYPE, isSkip);
                break;

            case EXE_PCRH_UPDATE:
                execute(PCR_UPDATE, isSkip);
                break;

            case EXE_INSERT:
                execute(INSERT_TYPE, isSkip);
                break;

            case EXE_MIGR_TYPE:
                execute(MIGR_TYPE, isSkip);
                break;

            case EXE_PCRH_INSERT:
                execute(PCR_INSERT, isSkip);
                break;

            // RD_LOGIC_OPERATION ends an older-style DDL. The DDL collected for this session is
            // reported, and the session slot is cleared so that later rows are not added to it.
            case EXE_DDL:
                LOGGER.debug("old ddl finished");
                this.isFinish = true;
                this.completeEntry = LogCatcher.getRdDDL(this.sid);
                LogCatcher.setRdDDL(this.sid, null);
                break;

            case EXE_NEW_DDL:
                LOGGER.debug("new ddl finished");
                this.isFinish = true;
                this.completeEntry = this.redoEntry;
                break;

            // A heap delete finishes at once with its own entry, then falls through into the
            // EXE_DIRECT_BREAK break.
            case EXE_HEAP_DELETE:
                this.isFinish = true;
                this.completeEntry = this.redoEntry;
            case EXE_DIRECT_BREAK:
                break;

            default:
                break;
        }
    }

    /**
     * Picks the logic-record entry class by type; RD_LOGICR_DDL and RD_LOGIC_OPERATION both use
     * RedoEntryDDL and differ only in the boolean argument.
     */
    private RedoEntry logicrAction(byte[] buffer, long dataOffset)
    {
        this.redoEntry = null;
        if (this.flag == 0)
        {
            return null;
        }
        if (this.type == RedoLogEntryType.RD_LOGICR_INSERT)
        {
            this.redoEntry = new RedoEntryLogicRInsert(buffer, dataOffset, this.flag);
        }
        else if (this.type == RedoLogEntryType.RD_LOGICR_UPDATE)
        {
            this.redoEntry = new RedoEntryLogicRUpdate(buffer, dataOffset, this.flag);
        }
        else if (this.type == RedoLogEntryType.RD_LOGICR_DELETE)
        {
            this.redoEntry = new RedoEntryLogicRDelete(buffer, dataOffset, this.flag);
        }
        else if (this.type == RedoLogEntryType.RD_LOGICR_ALL_DDL)
        {
            this.redoEntry = new RedoEntryNewDDL(buffer, dataOffset);
        }
        else if (this.type == RedoLogEntryType.RD_LOGICR_DDL)
        {
            this.redoEntry = new RedoEntryDDL(buffer, dataOffset, true);
        }
        else if (this.type == RedoLogEntryType.RD_LOGIC_OPERATION)
        {
            this.redoEntry = new RedoEntryDDL(buffer, dataOffset, false);
        }
        return this.redoEntry;
    }

    /**
     * A PCR insert takes the pending update's logic data before the pending insert's. This matches
     * execute, which completes a PCR insert as an update whenever an update is pending. PCR
     * updates need a pending update, and without the needed state null is returned.
     */
    private RedoEntry pcrhAction(byte[] buffer, long dataOffset)
    {
        this.redoEntry = null;
        if (this.flag == 0)
        {
            return null;
        }
        if (this.type == RedoLogEntryType.RD_PCRH_INSERT)
        {
            RedoLogLogicData localLogicData = null;
            if (LogCatcher.getPcrUpdate(this.sid) != null)
            {
                localLogicData = LogCatcher.getPcrUpdate(this.sid).getLogicData();
            }
            else if (LogCatcher.getPcrInsert(this.sid) != null)
            {
                localLogicData = LogCatcher.getPcrInsert(this.sid).getLogicData();
            }
            else
            {
                return this.redoEntry;
            }
            this.redoEntry = new RedoEntryPCRInsert(buffer, dataOffset, localLogicData);
        }
        else if (this.type == RedoLogEntryType.RD_PCRH_UPDATE_INPAGE)
        {
            if (LogCatcher.getPcrUpdate(this.sid) != null)
            {
                this.redoEntry = new RedoEntryPCRUpdate(buffer, dataOffset, false, LogCatcher.getPcrUpdate(this.sid)
                    .getLogicData());
            }
        }
        else if (this.type == RedoLogEntryType.RD_PCRH_UPDATE_INPLACE)
        {
            if (LogCatcher.getPcrUpdate(this.sid) != null)
            {
                this.redoEntry =
                    new RedoEntryPCRUpdate(buffer, dataOffset, true, LogCatcher.getPcrUpdate(this.sid).getLogicData());
            }
        }

        return this.redoEntry;
    }

    /**
     * Only RD_LOB_PUT_CHUNK builds an entry here; its completion code EXE_DIRECT_BREAK does
     * nothing, so a lob chunk never finishes the record by itself.
     */
    private RedoEntry lobAction(byte[] buffer, long dataOffset)
    {
        this.redoEntry = null;
        if (this.flag == 0)
        {
            return null;
        }
        if (this.type == RedoLogEntryType.RD_LOB_PUT_CHUNK)
        {
            this.redoEntry = new RedoEntryLob(buffer, dataOffset);
        }
        return this.redoEntry;
    }

    /**
     * Follows the same rules as pcrhAction, except that a plain RD_HEAP_INSERT needs a pending
     * insert and ignores a pending update. The boolean argument is true for the migrated insert
     * and for the in-place update.
     */
    private RedoEntry heapAction(byte[] buffer, long dataOffset)
    {
        this.redoEntry = null;
        if (this.flag == 0)
        {
            return null;
        }
        if (this.type == RedoLogEntryType.RD_HEAP_INSERT)
        {
            if (LogCatcher.getPcrInsert(this.sid) != null)
            {
                this.redoEntry =
                    new RedoEntryInsert(buffer, dataOffset, false, LogCatcher.getPcrInsert(this.sid).getLogicData());
            }
        }
        else if (this.type == RedoLogEntryType.RD_HEAP_INSERT_MIGR)
        {
            RedoLogLogicData localLogicData = null;
            if (LogCatcher.getPcrUpdate(this.sid) != null)
            {
                localLogicData = LogCatcher.getPcrUpdate(this.sid).getLogicData();
            }
            else if (LogCatcher.getPcrInsert(this.sid) != null)
            {
                localLogicData = LogCatcher.getPcrInsert(this.sid).getLogicData();
            }
            else
            {
                return this.redoEntry;
            }
            this.redoEntry = new RedoEntryInsert(buffer, dataOffset, true, localLogicData);
        }
        else if (this.type == RedoLogEntryType.RD_HEAP_UPDATE_INPAGE)
        {
            if (LogCatcher.getPcrUpdate(this.sid) != null)
            {
                this.redoEntry =
                    new RedoEntryUpdate(buffer, dataOffset, false, LogCatcher.getPcrUpdate(this.sid).getLogicData());
            }
        }
        else if (this.type == RedoLogEntryType.RD_HEAP_UPDATE_INPLACE)
        {
            if (LogCatcher.getPcrUpdate(this.sid) != null)
            {
                this.redoEntry =
                    new RedoEntryUpdate(buffer, dataOffset, true, LogCatcher.getPcrUpdate(this.sid).getLogicData());
            }
        }
        return this.redoEntry;
    }

    /**
     * Transaction begin and end entries are built whatever the flag is, and EXE_IS_FINISH reports
     * them as they are.
     */
    private RedoEntry beginEndAction(byte[] buffer, long dataOffset)
    {
        if (this.type == RedoLogEntryType.RD_TX_BEGIN)
        {
            this.redoEntry = new RedoEntryBegin(buffer, dataOffset);
        }
        else if (this.type == RedoLogEntryType.RD_TX_END)
        {
            this.redoEntry = new RedoEntryEnd(buffer, dataOffset);
        }
        else
        {
            this.redoEntry = null;
        }
        return this.redoEntry;
    }

    public boolean isFinish()
    {
        return this.isFinish;
    }

    /**
     * Copies the group context (scn, asn, reset id, batch and file offsets, lfn and operating
     * user) and this entry's size onto the reported entry. This matters when completeEntry comes
     * from session state that an earlier entry built.
     */
    private void setAttribute()
    {
        if (this.completeEntry == null)
        {
            return;
        }
        this.completeEntry.setSid(this.sid);
        this.completeEntry.setScn(this.scn);
        this.completeEntry.setAsn(this.asn);
        this.completeEntry.setRstId(this.rstId);
        this.completeEntry.setSize(this.size);
        this.completeEntry.setOprUid(this.oprUid);
        this.completeEntry.setBatchOffset(this.batchOffset);
        this.completeEntry.setFileOffset(this.fileOffset);
        this.completeEntry.setLfn(this.lfn);
    }

    /**
     * PCR_INSERT completes as an update when the session has a pending update, otherwise as an
     * insert when an insert is pending, and otherwise does nothing.
     */
    private void execute(int typeArg, boolean isSkip)
    {
        switch (typeArg)
        {

            case UPDATE_TYPE:
                executeUpdateType(isSkip);
                break;

            case INSERT_TYPE:
                executeInsertType(isSkip);
                break;

            case PCR_INSERT:
                if (LogCatcher.getPcrUpdate(this.sid) != null)
                {
                    executeUpdateType(isSkip);
                }
                else if (LogCatcher.getPcrInsert(this.sid) != null)
                {
                    executeInsertType(isSkip);
                }
                break;

            case PCR_UPDATE:
                executeUpdateType(isSkip);
                break;

            case MIGR_TYPE:
                executeMigrType(isSkip);
                break;

            default:
                this.completeEntry = null;
                break;
        }
    }

    /**
     * A migrated insert completes whichever row is pending, checking the update first. Skip mode
     * clears both pending rows and the lob list unconditionally and finishes with nothing to
     * report; otherwise nothing happens until the pending row reports isFinished.
     */
    private void executeMigrType(boolean isSkip)
    {
        if (isSkip)
        {
            LogCatcher.setPcrUpdate(this.sid, null);
            LogCatcher.setPcrInsert(this.sid, null);
            LogCatcher.getLobs(this.sid).clear();
            this.isFinish = true;
            this.completeEntry = null;
            return;
        }
        if (LogCatcher.getPcrUpdate(this.sid) != null)
        {
            if (LogCatcher.getPcrUpdate(this.sid).isFinished())
            {
                this.isFinish = true;
                this.completeEntry = LogCatcher.getPcrUpdate(this.sid);
                LogCatcher.setPcrUpdate(this.sid, null);
                LogCatcher.getLobs(this.sid).clear();
            }
        }
        else if (LogCatcher.getPcrInsert(this.sid) != null && LogCatcher.getPcrInsert(this.sid).isFinished())
        {
            this.isFinish = true;
            this.completeEntry = LogCatcher.getPcrInsert(this.sid);
            LogCatcher.setPcrInsert(this.sid, null);
            LogCatcher.getLobs(this.sid).clear();
        }
    }

    /**
     * Completes the session's pending insert once it is finished. A non-zero uid reports the row
     * and drops any pending DDL. A zero uid with a pending DDL adds the row to that DDL's logic
     * data, keyed by the table id cast to int, and reports nothing; otherwise the row is reported.
     * In every finished case the pending insert and the lob list are cleared.
     */
    private void executeInsertType(boolean isSkip)
    {
        // Skip mode finishes only when an insert was pending, so the group sees isFinish with a
        // null completeEntry and adds nothing.
        if (isSkip)
        {
            if (LogCatcher.getPcrInsert(this.sid) != null)
            {
                LogCatcher.setPcrInsert(this.sid, null);
                LogCatcher.getLobs(this.sid).clear();
                this.isFinish = true;
                this.completeEntry = null;
            }
            return;
        }
        if (LogCatcher.getPcrInsert(this.sid) != null && LogCatcher.getPcrInsert(this.sid).isFinished())
        {
            if (LogCatcher.getPcrInsert(this.sid).getLogicData().getUid() != 0)
            {
                if (LogCatcher.getRdDDL(this.sid) != null)
                {
                    LogCatcher.setRdDDL(this.sid, null);
                }
                this.isFinish = true;
                this.completeEntry = LogCatcher.getPcrInsert(this.sid);
            }
            else if (LogCatcher.getRdDDL(this.sid) != null)
            {
                LogCatcher.getRdDDL(this.sid).getRdLogic().addInsertData(
                    (int)LogCatcher.getPcrInsert(this.sid).getLogicData().getTid(),
                    LogCatcher.getPcrInsert(this.sid).getLogicEntry());
            }
            else
            {
                this.isFinish = true;
                this.completeEntry = LogCatcher.getPcrInsert(this.sid);
            }
            LogCatcher.setPcrInsert(this.sid, null);
            LogCatcher.getLobs(this.sid).clear();
        }
    }

    /**
     * Mirrors executeInsertType for the pending update, passing the row to addUpdateData instead
     * of addInsertData.
     */
    private void executeUpdateType(boolean isSkip)
    {
        if (isSkip)
        {
            if (LogCatcher.getPcrUpdate(this.sid) != null)
            {
                LogCatcher.setPcrUpdate(this.sid, null);
                LogCatcher.getLobs(this.sid).clear();
                this.isFinish = true;
                this.completeEntry = null;
            }
            return;
        }
        if (LogCatcher.getPcrUpdate(this.sid) != null && LogCatcher.getPcrUpdate(this.sid).isFinished())
        {
            if (LogCatcher.getPcrUpdate(this.sid).getLogicData().getUid() != 0)
            {
                if (LogCatcher.getRdDDL(this.sid) != null)
                {
                    LogCatcher.setRdDDL(this.sid, null);
                }
                this.isFinish = true;
                this.completeEntry = LogCatcher.getPcrUpdate(this.sid);
            }
            else if (LogCatcher.getRdDDL(this.sid) != null)
            {
                LogCatcher.getRdDDL(this.sid).getRdLogic().addUpdateData(
                    (int)LogCatcher.getPcrUpdate(this.sid).getLogicData().getTid(),
                    LogCatcher.getPcrUpdate(this.sid).getLogicEntry());
            }
            else
            {
                this.isFinish = true;
                this.completeEntry = LogCatcher.getPcrUpdate(this.sid);
            }
            LogCatcher.setPcrUpdate(this.sid, null);
            LogCatcher.getLobs(this.sid).clear();
        }
    }

    public RedoLogLogicData getLogicData()
    {
        return this.logicData;
    }

}
