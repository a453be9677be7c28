/*
 * Loads init.properties from the configuration directory into one shared static Properties object
 * and turns selected keys into typed static settings, which the rest of the program reads through
 * static getters. init builds the path and calls load, which reads the file as UTF-8 and then runs
 * a fixed sequence of parse methods. Most parsers keep the current value when their key is blank,
 * and several clamp, scale or validate what they read. The skip-table and trace-table sets are
 * replaced under separate lock objects. Any failure during loading is rethrown as a
 * LogicrepExceptionImpl carrying an error code.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类描述：打开init.properties配置文件，把配置项存入properties文件
 *
 */
public class ConfigManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManager.class);
    // 默认忽略的错误码
    private static final int[] FIXED_ERROR_CODE = {1301, 843, 848, 724, 726, 830, 788, 746, 780, 771, 768, 753, 800,
            811, 844, 1107, 789};

    /**
     * Upper bound for session.number; parseSessionNum cuts any larger configured value down to
     * this.
     */
    private static final int MAX_SESSION_NUM = 16384;

    /**
     * Zero-length array used only as a monitor for skipTables.
     */
    private static final byte[] SKIP_TABLES_LOCK = new byte[0];

    /**
     * Zero-length array used only as a monitor for the traceTables reference.
     */
    private static final byte[] TRACE_TABLES_LOCK = new byte[0];

    /**
     * Cap in megabytes for logentry.buffer.size, applied before the value is converted to bytes,
     * so the stored value is at most 10000 * 1024 * 1024.
     */
    private static final long MAX_LOGENTRY_BUFFER_SIZE = 10000L;

    /**
     * Cap in megabytes for transaction.buffer.memory.size, applied before conversion to bytes.
     */
    private static final long MAX_TRANSACTION_BUFFER_MEM_SIZE = 10000L;

    /**
     * Cap in megabytes for dispatch.queue.memory.size, applied before conversion to bytes.
     */
    private static final long MAX_DISPATCH_QUEUE_MEM_SIZE = 10000L;

    /**
     * Upper bound for replayer.thread.number.
     */
    private static final int MAX_THREAD_NUMBER = 128;

    /**
     * Volatile, so a value written by parseReplayMode is seen by reader threads without locking.
     */
    private static volatile ReplayMode replayMode = ReplayMode.REPLAY_MODE_SINGLE;

    private static volatile boolean isReplayMergeMode = true;

    /**
     * Only ever switched to true by parseWhetherSkipWithoutMeta; nothing here sets it back to
     * false.
     */
    private static volatile boolean isSkipWithoutMetadata = false;

    private static volatile int ckptInterval = 3000;

    /**
     * Holds trimmed "uid:tid" entries exactly as written in skip.uid.tid. parseSkipTableInfo
     * clears and refills this same instance rather than replacing it.
     */
    private static Set<String> skipTables = new HashSet<String>();

    /**
     * Replaced as a whole by parseTraceTableInfo, so a reference obtained earlier keeps the old
     * contents.
     */
    private static Set<TraceTableInfo> traceTables = new HashSet<TraceTableInfo>();

    /**
     * Single store filled by load and setProperty; every parse method and getter reads raw values
     * from it.
     */
    private static Properties properties = new Properties();

    /**
     * Sorted set, so duplicate codes collapse. parseDdlErrCode only adds to it and never clears
     * it.
     */
    private static Set<Integer> errorCodes = new TreeSet<Integer>();

    /**
     * Filled by parseDdlTypes, which only adds, so entries from earlier parses remain.
     */
    private static Set<Integer> skipDdlTypes = new TreeSet<Integer>();

    /**
     * Only ever set to true, by parseWhetherReplayDdl.
     */
    private static boolean isReplayDdl = false;

    private static int replayBatchNum = 1000;

    private static boolean isSkipMissingFile = false;

    private static boolean isBigEndianess = false;

    // 默认500M
    private static long entryBufferSize = 500 * 1024 * 1024;

    // 默认2m
    private static long replayBatchBufferSize = 2 * 1024 * 1024;

    /**
     * Replaced by session.number when that key is set, capped at MAX_SESSION_NUM.
     */
    private static int sessionNum = 10240;

    /**
     * After parsing, holds bytes: 200 configured becomes 200 * 1024 * 1024 = 209715200.
     */
    private static long trxBufMemSize = 100;

    /**
     * Set directly from transaction.buffer.size with no range check.
     */
    private static int trxBufSize = 100;

    private static int dispatchQueueSize = 1024;

    /**
     * 500 * 1024 * 1024 = 524288000 bytes, which still fits in int arithmetic before widening to
     * long.
     */
    private static long dispatchQueueMemSize = 500 * 1024 * 1024;

    /**
     * Stays in 1..128 after parsing; non-positive values are ignored.
     */
    private static int replayerThreadNum = 1;

    private static int replayBatchlingerMs = 1000;

    /**
     * validCertExpireInfo requires this to be between 7 and 180 inclusive.
     */
    private static int sslExpireThreshold = 90;

    /**
     * validCertExpireInfo requires this to be no larger than sslExpireThreshold.
     */
    private static int certCheckPeriod = 7;

    private static boolean isUseMultiSql = true;

    /**
     * Chosen by parseReplayMode from the case-insensitive values "batch" and "single".
     */
    public enum ReplayMode {
        // 单条解析模式
        REPLAY_MODE_SINGLE,
        // 批量解析模式
        REPLAY_MODE_BATCH
    }

    /**
     * Requires RepOptions.getConfPath to be set already. Until this runs, the getters return only
     * the field defaults.
     */
    public static void init() throws Exception {
        String filePath = RepOptions.getConfPath() + File.separator + "init.properties";
        load(filePath);
    }

    /**
     * Changes only the raw property. Typed fields keep their values until the matching parse
     * method is called again.
     */
    public static void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(String key) {
        return properties.getProperty(key);
    }

    /**
     * Uses the default string only when the key is absent. Either value must parse as an int,
     * otherwise a NumberFormatException is thrown; "abc" fails even when a default exists.
     */
    public static int getIntByDefault(String key, String defaultValue) {
        String res = properties.getProperty(key, defaultValue);
        return Integer.parseInt(res);
    }

    /**
     * 获取bool类型的配置项
     *
     * @param key 配置项的名称
     * @return 如果配置项的值为 true 则返回 true, 否则返回 false
     */
    public static boolean getBoolean(String key) {
        // An absent key gives null, and equalsIgnoreCase(null) is false, so a missing key yields
        // false. "TRUE" yields true, while "yes" or "1" yield false.
        String value = properties.getProperty(key);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }

        return false;
    }

    public static ReplayMode getReplayMode() {
        return replayMode;
    }

    public static boolean getReplayMergeMode() {
        return isReplayMergeMode;
    }

    public static Set<Integer> getSkipDdlTypes() {
        return skipDdlTypes;
    }

    public static Set<Integer> getErrorCodes() {
        return errorCodes;
    }

    public static boolean isReplayDdl() {
        return isReplayDdl;
    }

    public static int getReplayBatchNum() {
        return replayBatchNum;
    }

    public static boolean isSkipMissingFile() {
        return isSkipMissingFile;
    }

    public static boolean isSkipWithoutMetadata() {
        return isSkipWithoutMetadata;
    }

    public static boolean isBigEndianess() {
        return isBigEndianess;
    }

    public static int getSessionNum() {
        return sessionNum;
    }

    public static int getCkptInterval() {
        return ckptInterval;
    }

    public static long getEntryBufferSize() {
        return entryBufferSize;
    }

    public static int getReplayerThreadNum() {
        return replayerThreadNum;
    }

    public static int getDispatchQueueSize() {
        return dispatchQueueSize;
    }

    public static long getDispatchQueueMemSize() {
        return dispatchQueueMemSize;
    }

    public static int getTrxBufSize() {
        return trxBufSize;
    }

    public static long getTrxBufMemSize() {
        return trxBufMemSize;
    }

    public static long getReplayBatchBufferSize() {
        return replayBatchBufferSize;
    }

    public static int getReplayBatchlingerMs() {
        return replayBatchlingerMs;
    }

    /**
     * The lock covers only the read of the reference. Callers get the same instance that
     * parseSkipTableInfo later clears and refills.
     */
    public static Set<String> getSkipTables() {
        synchronized (SKIP_TABLES_LOCK) {
            return skipTables;
        }
    }

    /**
     * Because parseTraceTableInfo swaps the reference, a caller keeps whichever set was current
     * when it called.
     */
    public static Set<TraceTableInfo> getTraceTables() {
        synchronized (TRACE_TABLES_LOCK) {
            return traceTables;
        }
    }

    public static int getSslExpireThreshold() {
        return sslExpireThreshold;
    }

    public static int getCertCheckPeriod() {
        return certCheckPeriod;
    }

    public static boolean isUseMultiSql() {
        return isUseMultiSql;
    }

    /**
     * A blank value keeps 3000. A non-numeric value throws NumberFormatException, and there is no
     * range check.
     */
    public static void parseCkptInterval() {
        String pointInterval = properties.getProperty("checkpoint.interval");
        if (!StringUtil.isBlank(pointInterval)) {
            ckptInterval = Integer.parseInt(pointInterval);
        }
    }

    /**
     * 解析不复制表信息
     *
     * @throws LogicrepExceptionImpl 不复制表信息不合法
     */
    public static void parseSkipTableInfo() throws LogicrepExceptionImpl {
        // Example: "1:2; 3:4" splits on ";" into "1:2" and " 3:4". Each part must split on ":"
        // into exactly two pieces, and each is stored trimmed as "1:2" and "3:4". Spaces around
        // the colon are kept.
        String skipTableInfo = properties.getProperty("skip.uid.tid");
        Set<String> tempSkipTables = null;
        // parse skipTableInfo
        if (StringUtil.isBlank(skipTableInfo) == false) {
            // Entries are collected in a temporary set, so an invalid entry throws before the
            // shared set is touched.
            tempSkipTables = new HashSet<String>();
            String[] tableInfos = skipTableInfo.split(";");
            for (String table : tableInfos) {
                String[] uidAndTid = table.split(":");
                if (uidAndTid.length != 2) {
                    throw new LogicrepExceptionImpl(
                        LogicRepErrorCode.ERR_UIDTID_INVALID + "skip.uid.tid configuration is invalid in init.properties, the value is [" + table + "]");
                }

                tempSkipTables.add(table.trim());
            }
        }
        // Clears before refilling, so a blank or absent key leaves the set empty.
        synchronized (SKIP_TABLES_LOCK) {
            skipTables.clear();
            if (tempSkipTables != null) {
                skipTables.addAll(tempSkipTables);
            }
        }
    }

    /**
     * parse replay mode
     *
     * @throws LogicrepExceptionImpl replay mode is not single or batch
     */
    public static void parseReplayMode() throws LogicrepExceptionImpl {
        // parse replay mode
        String mode = getString("replay.mode");
        // An absent key keeps the current mode. Any other present value, including an empty
        // string, throws.
        if (mode != null) {
            if (mode.equalsIgnoreCase("batch")) {
                replayMode = ReplayMode.REPLAY_MODE_BATCH;
            } else if (mode.equalsIgnoreCase("single")) {
                replayMode = ReplayMode.REPLAY_MODE_SINGLE;
            } else {
                LOGGER.error("{} Replay mode is invalid,it must be single or batch.", LogicRepErrorCode.ERR_REPLAYMODE_INVALID);
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_REPLAYMODE_INVALID
                        + "Replay mode is invalid,it must be single or batch.");
            }
        }
    }

    /**
     * parse replay merge mode
     *
     */
    public static void parseReplayMergeMode() {
        // Boolean.parseBoolean turns anything other than "true", ignoring case, into false. A
        // blank value keeps the default true.
        String replayMergeStr = getString("replay.merge.mode");
        if (!StringUtil.isBlank(replayMergeStr)) {
            isReplayMergeMode = Boolean.parseBoolean(replayMergeStr.trim());
        }
    }

    /**
     * parse Whether skip table without metadata
     * 
     */
    public static void parseWhetherSkipWithoutMeta() {
        // Only "true" in any case changes the flag; "false" or any other value leaves the current
        // value.
        String isSkip = getString("skip.table.without.metadata");
        if (!StringUtil.isBlank(isSkip) && isSkip.equalsIgnoreCase("true")) {
            isSkipWithoutMetadata = true;
        }
    }

    /**
     * Zero or negative values are ignored. The value is capped in megabytes and then scaled in
     * long arithmetic: 20000 becomes 10000 * 1024 * 1024 = 10485760000.
     */
    public static void parseTrxBufMemSize() {
        String bufSize = properties.getProperty("transaction.buffer.memory.size");
        if (!StringUtil.isBlank(bufSize)) {
            long value = Long.parseLong(bufSize);
            if (value > 0) {
                trxBufMemSize = Math.min(value, MAX_TRANSACTION_BUFFER_MEM_SIZE) * 1024 * 1024;
            }
        }
    }

    /**
     * parse dispatch queue memory size.
     *
     */
    private static void parseDispatchQueueMemSize() {
        // Same rule as the transaction buffer: positive megabytes, capped at
        // MAX_DISPATCH_QUEUE_MEM_SIZE, then stored in bytes.
        String bufSize = getString("dispatch.queue.memory.size");
        if (!StringUtil.isBlank(bufSize)) {
            long value = Long.parseLong(bufSize);
            if (value > 0) {
                dispatchQueueMemSize = Math.min(value, MAX_DISPATCH_QUEUE_MEM_SIZE) * 1024 * 1024;
            }
        }
    }

    /**
     * Positive megabytes, capped at MAX_LOGENTRY_BUFFER_SIZE, then stored in bytes. 600 becomes
     * 629145600.
     */
    public static void parseLogEntryBufferSize() {
        String entryBuffSize = properties.getProperty("logentry.buffer.size");
        if (!StringUtil.isBlank(entryBuffSize)) {
            long value = Long.parseLong(entryBuffSize);
            if (value > 0) {
                entryBufferSize = Math.min(value, MAX_LOGENTRY_BUFFER_SIZE) * 1024 * 1024;
            }
        }
    }

    /**
     * parse batch buffer size
     */
    public static void parseReplayBatchBufferSize() {
        // Unlike the other memory sizes, this one has no cap: 4 becomes 4194304 bytes.
        String batchBufferSize = getString("replay.batch.buffer.size");
        if (!StringUtil.isBlank(batchBufferSize)) {
            long value = Long.parseLong(batchBufferSize);
            if (value > 0) {
                replayBatchBufferSize = value * 1024 * 1024;
            }
        }
    }

    /**
     * parse batch linger value
     */
    public static void parseReplayBatchlingerMs() {
        // Non-positive values are ignored, keeping 1000.
        String batchLinger = getString("replay.batch.linger.ms");
        if (!StringUtil.isBlank(batchLinger)) {
            int value = Integer.parseInt(batchLinger);
            if (value > 0) {
                replayBatchlingerMs = value;
            }
        }
    }

    /**
     * parse ssl.expire.threshold
     */
    public static void parseSslExpireThreshold() {
        // Only positivity is checked here; validCertExpireInfo applies the 7..180 range
        // afterwards.
        String sslExpire = properties.getProperty("ssl.expire.threshold");
        if (!StringUtil.isBlank(sslExpire)) {
            int value = Integer.parseInt(sslExpire);
            if (value > 0) {
                sslExpireThreshold = value;
            }
        }
    }

    /**
     * parse certificate.check.period
     */
    public static void parseCertCheckPeriod() {
        // Only positivity is checked here; the comparison with sslExpireThreshold happens in
        // validCertExpireInfo.
        String certCheck = properties.getProperty("certificate.check.period");
        if (!StringUtil.isBlank(certCheck)) {
            int value = Integer.parseInt(certCheck);
            if (value > 0) {
                certCheckPeriod = value;
            }
        }
    }

    /**
     * parse replayer thread number
     */
    public static void parseReplayerThreadNum() {
        // 0 or a negative value keeps the current count, and 500 is reduced to 128.
        String threadNum = properties.getProperty("replayer.thread.number");
        if (!StringUtil.isBlank(threadNum)) {
            int value = Integer.parseInt(threadNum);
            if (value > 0) {
                replayerThreadNum = Math.min(value, MAX_THREAD_NUMBER);
            }
        }
    }

    /**
     * A user-name and table-name pair, stored uppercase by parseTraceTableInfo. Both names feed
     * equals and hashCode, so the set dedupes pairs, and a setter call on an instance already in a
     * HashSet leaves it filed under its old hash.
     */
    public static class TraceTableInfo {
        private String uName;
        private String tName;
        
        protected TraceTableInfo(String uName, String tName) {
            this.uName = uName;
            this.tName = tName;
        }
        
        public String getuName() {
            return uName;
        }

        public void setuName(String uName) {
            this.uName = uName;
        }

        public String gettName() {
            return tName;
        }

        public void settName(String tName) {
            this.tName = tName;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination. Both names must be non-null, or hashCode throws
            // NullPointerException.
            final int basic = 31;
            int res = 1;
            res = basic * res + uName.hashCode();
            return basic * res + tName.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            
            // Also rejects null, since null is not an instance of TraceTableInfo.
            if (!(obj instanceof TraceTableInfo)) {
                return false;
            }

            TraceTableInfo otherTraceTable = (TraceTableInfo) obj;
            return uName.equals(otherTraceTable.getuName()) && tName.equals(otherTraceTable.gettName());
        }
    }
    
    private static void load(String cfgFile) throws Exception {
        BufferedReader bufferedReader = null;
        try {
            // 以UTF-8编码的形式读取init.properties文件
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(cfgFile), "UTF-8"));
            // Properties.load adds to existing entries without clearing them, so keys set earlier
            // stay unless the file overrides them.
            properties.load(bufferedReader);

            parseReplayerThreadNum();
            parseDispatchQueueSize();
            parseDispatchQueueMemSize();
            parseTrxBufSize();
            parseTrxBufMemSize();
            parseSessionNum();
            parseLogEntryBufferSize();
            parseCkptInterval();
            parseEndianess();
            parseSkipMissingFile();
            parseWhetherSkipWithoutMeta();
            parseSkipTableInfo();
            parseTraceTableInfo();
            parseReplayMode();
            parseReplayMergeMode();
            parseDdlErrCode();
            parseWhetherReplayDdl();
            parseReplayBatchNum();
            parseDdlTypes();
            parseReplayBatchBufferSize();
            parseReplayBatchlingerMs();
            parseSslExpireThreshold();
            parseCertCheckPeriod();
            // Must follow parseSslExpireThreshold and parseCertCheckPeriod, because it checks the
            // values they just stored.
            validCertExpireInfo();
            parseMultiSql();
        } catch (FileNotFoundException e) {
            LOGGER.error("{} Invalid file.", LogicRepErrorCode.ERR_INIFILE_PATH_INVALID);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_INIFILE_PATH_INVALID + "Invalid file.");
        } catch (Exception e) {
            LOGGER.error("{} failed to read init properties.", LogicRepErrorCode.ERR_INITFILE_CONTENT_INVALID, e);
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_INITFILE_CONTENT_INVALID + "failed to read init properties.", e);
        } finally {
            // Runs on every path. The reader is still null if opening the file failed.
            CloseResourceUtil.closeStream(bufferedReader);
        }
    }

    /**
     * Example: a threshold of 90 with a period of 7 passes. A threshold of 5 fails the range
     * check, and a period of 100 with a threshold of 90 fails the second check.
     */
    private static void validCertExpireInfo() throws LogicrepExceptionImpl {
        if (sslExpireThreshold < 7 || sslExpireThreshold > 180) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_SSL_EXPIRE_THRESHOLD_INVALID + "ssl.expire.threshold should be between 7 and 180");
        }

        if (certCheckPeriod > sslExpireThreshold) {
            throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_CERTIFICATE_CHECK_PERIOD_INVALID
                    + "certificate.check.period not allow bigger than ssl.expire.threshold, please check the init config");
        }
    }

    /**
     * parse the traceTables
     *
     * @throws LogicrepExceptionImpl trace.uname.tname configuration is invalid
     */
    public static void parseTraceTableInfo() throws LogicrepExceptionImpl {
        String traceTableInfo = properties.getProperty("trace.uname.tname");
        // A new set is always built and swapped in, so a blank key leaves traceTables empty.
        Set<TraceTableInfo> tempTraceTables = new HashSet<TraceTableInfo>();
        // parse traceTableInfo
        if (StringUtil.isBlank(traceTableInfo) == false) {
            String[] tableInfos = traceTableInfo.split(";");
            for (String table : tableInfos) {
                String[] uNameAndTName = table.split(":");
                if (uNameAndTName.length != 2) {
                    throw new LogicrepExceptionImpl(
                            "trace.uname.tname configuration is invalid in init.properties, the value is [" + table + "]");
                }

                // Uppercases with Locale.ENGLISH, so "scott:emp" becomes SCOTT and EMP. Nothing is
                // trimmed, so " scott:emp" keeps its leading space.
                tempTraceTables.add(new TraceTableInfo(uNameAndTName[0].toUpperCase(Locale.ENGLISH),
                        uNameAndTName[1].toUpperCase(Locale.ENGLISH)));
            }
        }
        synchronized (TRACE_TABLES_LOCK) {
            traceTables = tempTraceTables;
        }
    }

    /**
     * parse dispatch queue size
     */
    private static void parseDispatchQueueSize() {
        String queueSize = properties.getProperty("dispatch.queue.size");
        if (queueSize != null && StringUtil.isBlank(queueSize) == false) {
            dispatchQueueSize = Integer.parseInt(queueSize);
        }
    }

    private static void parseTrxBufSize() {
        String bufSize = properties.getProperty("transaction.buffer.size");
        if (!StringUtil.isBlank(bufSize)) {
            trxBufSize = Integer.parseInt(bufSize);
        }
    }

    /**
     * parse session number
     */
    private static void parseSessionNum() {
        // A value of 20000 is reduced to 16384. Negative values are kept as parsed.
        String sessionNumber = properties.getProperty("session.number");
        if (!StringUtil.isBlank(sessionNumber)) {
            sessionNum = Integer.parseInt(sessionNumber);
            if (sessionNum > MAX_SESSION_NUM) {
                sessionNum = MAX_SESSION_NUM;
            }
        }
    }

    /**
     * parse sql_log file endianess type
     */
    public static void parseEndianess() {
        // An absent or unrecognised value only logs a warning and leaves the current setting,
        // which starts as little-endian.
        String type = properties.getProperty("logfile.endian.type");
        if ("little".equalsIgnoreCase(type)) {
            isBigEndianess = false;
        } else if ("big".equalsIgnoreCase(type)) {
            isBigEndianess = true;
        } else {
            LOGGER.warn("The file size end configuration parameter is invalid, please check the product documentation."
                    + "The default little-endian mode will be used here.");
        }
    }

    /**
     * parse the value of whether to skip missing files.
     */
    private static void parseSkipMissingFile() {
        String value = properties.getProperty("skip.missing.file");
        if (!StringUtil.isBlank(value)) {
            // Any non-blank value other than "true" sets the flag to false.
            isSkipMissingFile = value.equalsIgnoreCase("true");
        }
    }

    /**
     * parse error code to skip.
     */
    private static void parseDdlErrCode() {
        // The fixed codes are added on every call, then the user codes follow. "100;200" adds 100
        // and 200, while "100; 200" throws, because Integer.parseInt does not trim.
        for (int i = 0; i < FIXED_ERROR_CODE.length; i++) {
            errorCodes.add(FIXED_ERROR_CODE[i]);
        }

        String errors = getString("skip.missing.error.code");
        if (!StringUtil.isBlank(errors)) {
            String[] errCodes = errors.split(";");
            for (int i = 0; i < errCodes.length; i++) {
                int code = Integer.parseInt(errCodes[i]);
                errorCodes.add(code);
            }
        }
    }

    /**
     * Set directly with no range check.
     */
    private static void parseReplayBatchNum() {
        String batchNum = getString("sql.batch.number");
        if (!StringUtil.isBlank(batchNum)) {
            replayBatchNum = Integer.parseInt(batchNum);
        }
    }

    /**
     * parse replay ddl.
     */
    private static void parseWhetherReplayDdl() {
        // Only "true" changes the flag; other values leave it as it is.
        String isRepDdl = getString("replay.ddl");
        if (!StringUtil.isBlank(isRepDdl)) {
            if (isRepDdl.equalsIgnoreCase("true")) {
                isReplayDdl = true;
            }
        }
    }

    /**
     * parse skip ddl type.
     * 
     */
    private static void parseDdlTypes() {
        // Uses the same ";" split as parseDdlErrCode, so entries must be bare integers without
        // spaces.
        String skipDdlType = getString("skip.ddl.type");
        if (!StringUtil.isBlank(skipDdlType)) {
            String[] ddlTypes = skipDdlType.split(";");
            for (String ddlType : ddlTypes) {
                skipDdlTypes.add(Integer.parseInt(ddlType));
            }
        }
    }
    
    /**
     * The value is trimmed first. A non-boolean value such as "yes" still sets the flag to false
     * and then logs a warning.
     */
    public static void parseMultiSql() {
        String multiSqlMode = getString("replay.multi.sql.mode");
        if (!StringUtil.isBlank(multiSqlMode)) {
            String temp = multiSqlMode.trim();
            isUseMultiSql = Boolean.parseBoolean(temp);
            if (!"true".equalsIgnoreCase(temp) && !"false".equalsIgnoreCase(temp)) {
                LOGGER.warn("the replay.multi.sql.mode must be true or false.");
            }
        }
    }
}
