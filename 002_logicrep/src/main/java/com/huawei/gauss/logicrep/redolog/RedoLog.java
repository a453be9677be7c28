package com.huawei.gauss.logicrep.redolog;

import com.huawei.gauss.logicrep.buffer.LogEntryBuffer;
import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.logiclog.LogEntryGroupSplitter;
import com.huawei.gauss.logicrep.logicrep.ZLogCatcherMain;
import com.huawei.gauss.logicrep.om.CloseResourceUtil;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * redo log document descriptor
 *
 */
public class RedoLog {
    /** the redo log is a current log */
    public static final int TYPE_CURRENT_LOG = 0;
    /** the redo log is a archived log */
    public static final int TYPE_ARCHIVED_LOG = 1;
    /** the redo log is a active log */
    public static final int TYPE_ACTIVE_LOG = 2;

    /**
     * Shared by every RedoLog instance, like buffer and headBuffer below, so only one load may run
     * at a time.
     */
    private static LogEntryGroupSplitter entrySplitter = new LogEntryGroupSplitter();
    private static final int BUFFER_SIZE = 64 * 1024 * 1024;
    private static final int SLEEP_TIME = 1000;

    /**
     * Allocated once, 64 MiB, and reused by every load as a window onto the file; a batch must fit
     * in it whole.
     */
    private static byte[] buffer = new byte[BUFFER_SIZE];

    private static final int HEAD_BUFFER_LENGTH = 64;
    private static byte[] headBuffer = new byte[HEAD_BUFFER_LENGTH];

    private String logPath;
    private RedoLogHead head;

    private long batchOffset;
    private long entryOffset;
    /**
     * -1 makes the first batch expected by loadLogBatches have lfn 0. A value of 0 means no known
     * predecessor: isValidLfn then adopts whatever lfn it finds.
     */
    private long lastLfn = -1;
    private int type;
    private long writePosForCurFile;

    /**
     * create instance of RedoLog
     * @param logPath path of the log file
     * @param type type of the log file  type:TYPE_ARCHIVED_LOG TYPE_ACTIVE_LOG TYPE_CURRENT_LOG
     */
    public RedoLog(String logPath, int type) {
        this.logPath = logPath;
        this.type = type;
    }

    /**
     * get the path of the redo log
     *
     * @return path of the redo log
     */
    public String getRedoLogPath() {
        return logPath;
    }

    /**
     * get the head size of the redo log
     * @return size of the log head
     */
    public int getHeadSize() {
        return head.getBlockSize();
    }

    /**
     * get the redo log serial number
     * @return asn of the redo log
     * @throws IOException Failed to read
     */
    public long getAsn() throws IOException {
        loadHead();
        return head.getAsn();
    }

    /**
     * load the redo log by the log file
     * @throws Exception error occurred while loading the redo log
     */
    public void load() throws Exception {
        loadHead();
        loadBatches();
    }

    /**
     * get the type of the log file
     * @return the type of the logFile
     */
    public int getType() {
        return type;
    }

    public void setEntryOffset(long entryOffset) {
        this.entryOffset = entryOffset;
    }

    public long getEntryOffset() {
        return entryOffset;
    }

    public void setBatchOffset(long batchOffset) {
        this.batchOffset = batchOffset;
    }

    public long getBatchOffset() {
        return this.batchOffset;
    }

    public void setLfn(long lastLfnIn) {
        this.lastLfn = lastLfnIn;
    }

    public long getLastLfn() {
        return lastLfn;
    }

    public int getBlockSize() throws IOException {
        loadHead();
        return this.head.getBlockSize();
    }

    /**
     *Load the redo log first
     * @param offset the offset to write
     * @param bufferIn the buffer to write
     * @return the number of bytes read
     * @throws IOException Failed to read
     */
    private int loadToBuffer(long offset, byte[] bufferIn) throws IOException {
        FileInputStream redoFileIn = null;
        try {
            if (type == TYPE_CURRENT_LOG) {
                // A current log is read only up to writePosForCurFile; at or past that point
                // nothing is read and 0 is returned.
                if (writePosForCurFile <= offset) {
                    return 0;
                }

                // Filling with -1 keeps bytes from an earlier read from showing up beyond the end
                // of this one.
                Arrays.fill(bufferIn, (byte) -1);
                redoFileIn = new FileInputStream(logPath);
                redoFileIn.skip(offset);
                // Bounded by both the buffer and the written part of the file; e.g. write position
                // 100 MiB and offset 90 MiB read at most 10 MiB. The int cast cannot overflow
                // because the min is at most 64 MiB.
                int len = (int) Math.min(BUFFER_SIZE, writePosForCurFile - offset);
                // A single read may return fewer bytes than asked for, and -1 at end of file.
                return redoFileIn.read(bufferIn, 0, len);
            } else {
                Arrays.fill(bufferIn, (byte) -1);
                redoFileIn = new FileInputStream(logPath);
                redoFileIn.skip(offset);

                return redoFileIn.read(bufferIn);
            }
        } finally {
            CloseResourceUtil.closeStream(redoFileIn);
        }
    }

    // Load batch head
    private int loadBufferHead(long offset, byte[] bufferIn) throws IOException {
        FileInputStream redoFileIn = null;
        try {
            Arrays.fill(bufferIn, (byte) -1);
            redoFileIn = new FileInputStream(logPath);
            redoFileIn.skip(offset);

            return redoFileIn.read(bufferIn);
        } finally {
            CloseResourceUtil.closeStream(redoFileIn);
            redoFileIn = null;
        }
    }

    private void loadHead() throws IOException {
        this.head = new RedoLogHead(logPath);
        // load head information
        head.load();
    }

    private void loadBatches() throws Exception {
        // 0 means start right after the file head, which takes one block.
        this.batchOffset = (batchOffset != 0) ? batchOffset : head.getBlockSize();
        if (!isValidLfn()) {
            return;
        }
        int readLen = loadToBuffer(batchOffset, buffer);
        // Nothing readable at batchOffset, so there is nothing to load.
        if (readLen <= 0) {
            return;
        }
        loadLogBatches();
    }

    // Traversal the log first time
    private void loadLogBatches() throws IOException, Exception, InterruptedException {
        long bufferOffset = 0; // Offset in buffer
        long batchSize = 0;
        // load log batch
        RedoLogBatch logBatch = null;
        // Reads batches until one is missing, out of sequence or incomplete. batchOffset and
        // lastLfn keep their values, so the next load resumes where this one stopped.
        do {
            logBatch = null;
            if (Thread.currentThread().isInterrupted() || ZLogCatcherMain.isStopped()
                || !ZLogCatcherMain.isPrimary()) {
                throw new LogicrepExceptionImpl(
                    "logcatcher thread is interrupted or the process needs to be terminated or the node becomes standby.");
            } // Exit the main function of the logcatcher
            // buffer beyond loading range
            if (bufferOffset + RedoLogBatch.getHeadSize() > BUFFER_SIZE) {
                loadToBuffer(batchOffset, buffer);
                bufferOffset = 0;
            }
            logBatch = new RedoLogBatch(bufferOffset, buffer);
            logBatch.loadHead();
            // Checked whether the lfn of the current batch is continuous
            if (logBatch.getLfn() != lastLfn + 1) {
                logBatch = null;
                return;
            }
            // Insufficient buffer section storage batch is required to load again
            if (bufferOffset + logBatch.getRealSize() > BUFFER_SIZE) {
                loadToBuffer(batchOffset, buffer);
                bufferOffset = 0;
                logBatch = new RedoLogBatch(bufferOffset, buffer);
                logBatch.loadHead();
            }
            // checked whether the batch is on the complete side
            if (!logBatch.isValid()) {
                logBatch = null;
                return;
            }
            if (logBatch.isEncrypted()) {
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_ENCRYPTED_LOG_NOT_SUPPORTED
                    + "not support encrypted log");
            }
            logBatch = loadOneBatch(bufferOffset, buffer);
            batchSize = logBatch.getRealSize();
            // Move correctly
            bufferOffset += batchSize;
            batchOffset += batchSize;
            lastLfn = logBatch.getLfn();
            // To reduce the memory
            logBatch.getPartList().clear();

            // Put in buffer queue
            if (logBatch.getSessionCount() > 0) {
                // Avoid put block forever
                while (!LogEntryBuffer.getInstance().put(entrySplitter)) {
                    Thread.sleep(SLEEP_TIME);
                }
            }
        } while (!(batchSize == 0 || logBatch.getLfn() == 0));
    }

    // Check the continuity of the load interval
    private boolean isValidLfn() throws Exception {
        // Fewer than 64 bytes at batchOffset means no full batch header, so nothing is loaded.
        if (loadBufferHead(batchOffset, headBuffer) != HEAD_BUFFER_LENGTH) {
            return false;
        }
        RedoLogBatch logBatch = new RedoLogBatch(0, headBuffer);
        logBatch.loadHead();
        // lastLfn 0 is treated as unset: the first batch found is accepted whatever its lfn.
        if (lastLfn == 0) {
            lastLfn = logBatch.getLfn() - 1;
        }
        if (logBatch.getLfn() != lastLfn + 1) {
            logBatch = null;
            return false;
        }
        logBatch = null;
        return true;
    }

    private RedoLogBatch loadOneBatch(long bufferOffset, byte[] databuffer) throws Exception {
        RedoLogBatch logBatch = new RedoLogBatch(bufferOffset, databuffer);
        logBatch.setAsn(head.getAsn());
        logBatch.setRstId(head.getRstId());
        logBatch.setBatchOffset(this.batchOffset);
        logBatch.setFileOffset(this.entryOffset);
        logBatch.load();
        return logBatch;
    }

    public long getWritePosForCurFile() {
        return writePosForCurFile;
    }

    public void setWritePosForCurFile(long writePosForCurFile) {
        this.writePosForCurFile = writePosForCurFile;
    }
}
