/*
 * Tracks the replication read position (ASN, batch offset, entry offset, block id, restart id and
 * lfn) and chooses which redo file holds it: an archived copy, an active copy or the file the
 * source is writing now. init seeds the position from the start options or the oldest checkpoint.
 * logIsReady picks a file and records its path and type, and getRedoLog builds the RedoLog for
 * that choice and moves it to the tracked offsets. switchLog moves on to the next ASN once a file
 * is used up. The chosen path, type and open RedoLog are instance state shared by these calls, so
 * getRedoLog only makes sense after logIsReady returned true.
 */
package com.huawei.gauss.logicrep.worker;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.LogPointImpl;
import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.metadatacache.ArchivedLogInfo;
import com.huawei.gauss.logicrep.metadatacache.LogfileInfo;
import com.huawei.gauss.logicrep.metadatacache.MetadataManager;
import com.huawei.gauss.logicrep.metadatacache.SrcDatasourceReader;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.om.StringUtil;
import com.huawei.gauss.logicrep.redolog.RedoLog;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedoLogDispatcher {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RedoLogDispatcher.class);
    /**
     * Pause in milliseconds between polls in hasNewDataInCurrRedo, getActiveLog and waitArchLog.
     */
    private static final int SLEEP_TIME = 100;
    private String currentLogPath;
    /**
     * Stays null until getRedoLog builds it; getArchivedLog, getActiveLog and switchLog set it
     * back to null so the next getRedoLog opens the newly chosen path instead of reusing the old
     * file.
     */
    private RedoLog currentLog;
    /**
     * The tracked position; every setter and getter below reads or writes this object.
     */
    private LogPointImpl currentLogPoint = new LogPointImpl();
    /**
     * One of the RedoLog type constants; getRedoLog applies writePos only when this is
     * TYPE_CURRENT_LOG.
     */
    private int currentLogType;
    /**
     * Source write position seen when the current online file was last checked, used as the read
     * limit for that file.
     */
    private long writePos;
    
    /**
     * In archive mode the configured start point wins when there is no checkpoint, when its lfn is
     * 0, or when its lfn is at or past the checkpoint's. For example, start lfn 50 against
     * checkpoint lfn 40 uses the start point, while start lfn 30 resumes from the checkpoint.
     * Outside archive mode a checkpoint is required, and its absence ends startup with an
     * InterruptedException.
     */
    public void init() throws Exception {
		LogPointImpl ckptLogPoint = CheckPointManager.currentCheckPoint()
				.getOldestLogPoint();
		if (RepOptions.isFromArchive()) {
			if (ckptLogPoint == null
					|| RepOptions.getStartLogPoint().getLfn() >= ckptLogPoint
							.getLfn()
					|| RepOptions.getStartLogPoint().getLfn() == 0) {
				currentLogPoint = new LogPointImpl(RepOptions.getStartLogPoint());
				printLogPoint(currentLogPoint);
			} else {
				printLogPoint(ckptLogPoint);
				setCheckPoint(ckptLogPoint);
			}
		} else {
			if (ckptLogPoint == null) {
				LOGGER.error("failed to read replication progress, please check database or use -a option to specify start point.");
				throw new InterruptedException(
						"failed to read replication progress, please check database or use -a option to specify start point.");
			}
			setCheckPoint(ckptLogPoint);
		}
    }

	private void printLogPoint(LogPointImpl logPoint) {
		LOGGER.info(
				"startLogPoint to dispatcher,rst={}, asn={}, batchOffset={}, entryOffset={}, lfn={}.",
				logPoint.getRstID(), logPoint.getASN(),
				logPoint.getBatchOffset(), logPoint.getEntryOffset(),
				logPoint.getLfn());

	}

	/**
	 * Polls every SLEEP_TIME ms while the open log still has the tracked ASN and the source is
	 * primary. It returns false at once if that already fails, and also returns false when the
	 * source has moved on. It returns true, saving the new write position for getRedoLog, once the
	 * source has written past the open log's batch offset.
	 */
	private boolean hasNewDataInCurrRedo() throws IOException,
			InterruptedException, LogicrepExceptionImpl {
		boolean result = false;
		while (currentLog.getAsn() == currentLogPoint.getASN()
				&& ZLogCatcherMain.isPrimary()) {
			Thread.sleep(SLEEP_TIME);
			LogfileInfo logfile = SrcDatasourceReader.getCurrentFileName();

			// A different file name or ASN means the source has left this online file, so the rest
			// of it has to be read from an active or archived copy.
			if (!currentLogPath.equals(logfile.getFileName())
					|| currentLogPoint.getASN() != logfile.getAsn()) {
				break;
			}

			long offset = logfile.getWritePos();
			if (currentLog.getBatchOffset() < offset) {
				LOGGER.debug(
						"Start to load current redo log file,filePath={}, asn={}.",
						currentLogPath, currentLogPoint.getASN());
				result = true;
				this.writePos = logfile.getWritePos();
				break;
			}
		}
		return result;
	}

	/**
	 * Waits in 5 ms steps until the source reports a non-empty current file name, with no exit
	 * until then other than an exception. It reads that file's ASN and, on a match with the
	 * tracked ASN, selects it as the live current log along with its write position. On a mismatch
	 * it returns false and leaves all state unchanged.
	 */
	private boolean currRedoIsCurrentParse() throws LogicrepExceptionImpl,
			InterruptedException, IOException {
		boolean result = true;
		LogfileInfo logFile = SrcDatasourceReader.getCurrentFileName();
		while (StringUtil.isEmpty(logFile.getFileName())) {
			Thread.sleep(5L);
			logFile = SrcDatasourceReader.getCurrentFileName();
		}

		// This RedoLog is only used to read the ASN and path; getRedoLog builds its own instance
		// from currentLogPath.
		RedoLog log = new RedoLog(logFile.getFileName(), RedoLog.TYPE_CURRENT_LOG);
		if (currentLogPoint.getASN() == log.getAsn()) {
			this.currentLogPath = log.getRedoLogPath();
			this.currentLogType = RedoLog.TYPE_CURRENT_LOG;
			this.writePos = logFile.getWritePos();
			LOGGER.info(
					"start to load current redo log file, filePath={}, asn={}.",
					currentLogPath, currentLogPoint.getASN());
		} else {
			result = false;
		}
		return result;
	}

	private boolean atRedoLog() {
		return this.currentLog != null;
	}
    
    /**
     * Preference order when a file is open: more data in it, then an active copy of the same ASN,
     * then an archived copy. With nothing open: an archived copy, then the live current file, then
     * an active copy, then an archived copy again. False means no source for the tracked ASN was
     * found this round.
     */
    protected boolean logIsReady() throws Exception {
        boolean result = false;
        if (atRedoLog()) {
            result = hasNewDataInCurrRedo();
            if (! result) {
                if (getActiveLog()) {
                	result = true;
                } else {
                    result = waitArchLog();
                }
            }
        } else {
            if (getArchivedLog()) {
                result = true;
            } else {
                result = currRedoIsCurrentParse();
                if (!result) {
                	if (getActiveLog()) {
                		result = true;
                	} else {
                        result = waitArchLog();
                    }
                }
                
            }
        }
        return result;
    }
    
    /**
     * Only a record for the tracked ASN whose status is ACTIVE, compared case-insensitively, is
     * used; null or any other status returns false. SQL failures are logged and rethrown as
     * LogicrepExceptionImpl.
     */
    private boolean getActiveLog() throws LogicrepExceptionImpl, InterruptedException {
        boolean result = false;
        try {
            ArchivedLogInfo logFile = SrcDatasourceReader.doGetResetLogInfo((int)this.currentLogPoint.getASN());
            if ((logFile == null) || !"ACTIVE".equalsIgnoreCase(logFile.getStatus())) {
                return result;
            }
            Thread.sleep(SLEEP_TIME);
            this.currentLogPath = logFile.getName();
            this.currentLogType = RedoLog.TYPE_ACTIVE_LOG;
            this.currentLog = null;
            LOGGER.info("start to load active log file, logFile path={},asn={}.", currentLogPath, currentLogPoint.getASN());
            result = true;
        } catch (SQLException e) {
           LOGGER.error("failed to get active log info.", e);
           throw new LogicrepExceptionImpl("failed to get active log info.", e);
        }
        return result;
    }
    
    /**
     * On a standby source this returns false straight away without sleeping; on a primary it
     * sleeps SLEEP_TIME ms only when the archived copy is not there yet.
     */
    private boolean waitArchLog() throws InterruptedException {
        boolean isResult = false;
        if (ZLogCatcherMain.isPrimary()) {
             isResult = getArchivedLog();
            if (isResult) {
                return true;
            }
            LOGGER.debug("wait archive log file.");
            Thread.sleep(SLEEP_TIME);
        }
        return isResult;
    }
    
    /**
     * The tracked position is pushed into the log on every call, so offset setters used between
     * calls take effect on the next read.
     */
    public RedoLog getRedoLog() throws IOException {
        if (this.currentLog == null) {
            this.currentLog = new RedoLog(this.currentLogPath, this.currentLogType);
        }
        
        if (this.currentLogType == RedoLog.TYPE_CURRENT_LOG) {
            this.currentLog.setWritePosForCurFile(this.writePos);
        }
        
        this.currentLog.setEntryOffset(this.currentLogPoint.getEntryOffset());
        this.currentLog.setLfn(this.currentLogPoint.getLfn());
        // A block id other than -1 overrides the stored batch offset with blockID times the file's
        // block size; for example, block 3 with a block size of 512 gives 1536.
        if (this.currentLogPoint.getBlockID() != -1) {
            this.currentLogPoint.setBatchOffset(this.currentLogPoint.getBlockID() * this.currentLog.getBlockSize());
        }

        this.currentLog.setBatchOffset(this.currentLogPoint.getBatchOffset());
        return this.currentLog;
    }
    
    /**
     * Moves to the start of the next file: ASN plus one with both offsets 0. Block id -1 stops
     * getRedoLog from recomputing the batch offset. Lfn and restart id carry over unchanged.
     */
    public void switchLog() {
        currentLogPoint.setASN(currentLogPoint.getASN() + 1);
        currentLogPoint.setBatchOffset(0L);
        currentLogPoint.setEntryOffset(0);
        currentLogPoint.setBlockID((long)-1);
        this.currentLog = null;
    }
    
    /**
     * Looks up the tracked ASN in the source datasource's metadata cache; a miss returns false and
     * changes nothing.
     */
    public boolean getArchivedLog(){
        ArchivedLogInfo archivedLog = MetadataManager.getInstance().getMetadataCache(RepOptions.getSrcDSName()).getArchivedLogInfo((int)this.currentLogPoint.getASN());
        if (archivedLog != null) {
        	this.currentLogPath = archivedLog.getName();
        	this.currentLogType = RedoLog.TYPE_ARCHIVED_LOG;
        	this.currentLog = null;
        	LOGGER.info("Start to load archive log file: {}.", currentLogPath);
        	return true;
        }
        return false;
    }

	public void setAsn(long asn) {
        currentLogPoint.setASN(asn);
    }
    
    public long getAsn()
    {
        return currentLogPoint.getASN();
    }
    
    public void setLfn(long lfn) {
        currentLogPoint.setLfn(lfn);
    }
    
    public long getLfn() {
        return currentLogPoint.getLfn();
    }
    
    public void setBatchOffset(long batchOffset) {
        currentLogPoint.setBatchOffset(batchOffset);
    }
    
    public long getBatchOffset() {
        return currentLogPoint.getBatchOffset();
    }
    
    public void setEntryOffset(long entryOffset) {
        currentLogPoint.setEntryOffset(entryOffset);
    }
    
    public long getEntryOffset() {
        return currentLogPoint.getEntryOffset();
    }
    
    public void setBlockId(long blockID) {
        currentLogPoint.setBlockID(blockID);
    }
    
    public long getBlockId() {
        return currentLogPoint.getBlockID();
    }
    
    public long getRstId() {
        return currentLogPoint.getRstID();
    }
    
    public void setRstId(long rstID) {
        currentLogPoint.setRstID(rstID);
    }
    	
    /**
     * The lfn is stored one below the checkpoint's, so checkpoint lfn 40 becomes 39. Block id -1
     * makes getRedoLog use the checkpoint's batch offset as it is.
     */
    private void setCheckPoint(LogPointImpl ckptLogPoint) {
		this.currentLogPoint.setASN(ckptLogPoint.getASN());
		this.currentLogPoint.setBatchOffset(ckptLogPoint.getBatchOffset());
		this.currentLogPoint.setEntryOffset(ckptLogPoint.getEntryOffset());
		this.currentLogPoint.setRstID(ckptLogPoint.getRstID());
		this.currentLogPoint.setLfn(ckptLogPoint.getLfn() - 1);
		this.currentLogPoint.setBlockID(-1L);
	}
}
