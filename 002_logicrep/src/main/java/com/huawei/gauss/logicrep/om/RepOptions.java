/*
 * Holds the replication settings as static fields, shared by all callers, with plain getters and
 * setters; the private constructor means the class is never instantiated. getConfPath uses the
 * configured path when it is not blank and otherwise builds one from jarPath, so setJarPath must
 * run first for the fallback to work. parseLogPoint and makeLogPointStr convert between
 * LogPointImpl objects and dash-separated strings. makeLogPointStr writes the five-field hex form
 * that parseLogPoint reads back, but that form has no blockID, so a round trip gives blockID -1.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.logiclog.LogPointImpl;
import com.huawei.gauss.logicrep.sdk.LogPoint;

import java.io.File;

public class RepOptions {
    /**
     * 用于周期性判断主备
     */
    public static final int CHECK_PRIMARY_INTERVAL = 5000;

    /**
     * 表示十六进制
     */
    private static final int HEX_VALUE = 16;

    /**
     * Radix for the four-field decimal log point format; HEX_VALUE is used for the five-field
     * format and for makeLogPointStr.
     */
    private static final int DEC_VALUE = 10;

    private static boolean isClearCkpt = false;

    private static boolean isFromArchive = false;

    private static boolean isLoadMetadataFromFile = false;
    private static boolean isGenMetadata = false;

    /**
     * Stays -1 until setStartASN is called; nothing in this class reads it.
     */
    private static int startASN = -1;

    private static String repName;

    private static String srcDSName;

    private static String dstDSName;

    private static String jarPath;

    /**
     * When this is null, empty or whitespace, getConfPath ignores it and derives the path from
     * jarPath.
     */
    private static String confPath; // 指定的配置文件路径
    private static long skipTblId = -1;
    private static long skipUsrId = -1;

    private static long dbInitTime;

    private static String metaDataFile;

    /**
     * Defaults to a zero offset in the sign, hours, colon, minutes form that TimeUtil.shorttoStr
     * also produces.
     */
    private static String dbTimeZone = "+00:00";

    /**
     * Starts as a default LogPointImpl, the same value parseLogPoint returns for empty or
     * malformed input.
     */
    private static LogPointImpl startLogPoint = new LogPointImpl();

    private static String localIp;

    private static boolean isKafkaType = false;

    private RepOptions() {
    }

    public static boolean isClearCkpt() {
        return isClearCkpt;
    }

    public static boolean isFromArchive() {
        return isFromArchive;
    }

    public static void setFromArchive(final boolean isFromArchive) {
        RepOptions.isFromArchive = isFromArchive;
    }

    public static void setClearCkpt(final boolean isClearCkpt) {
        RepOptions.isClearCkpt = isClearCkpt;
    }

    /**
     * For example, with no confPath set and jarPath "/opt/rep", a Unix system gets
     * "/opt/rep/conf".
     */
    public static String getConfPath() {
        if (!StringUtil.isBlank(RepOptions.confPath)) {
            return RepOptions.confPath;
        }

        return RepOptions.jarPath + File.separator + "conf";
    }

    public static void setConfPath(final String confPath) {
        RepOptions.confPath = confPath;
    }

    /**
     * Never returns null: null, empty or wrongly split input gives a default LogPointImpl, while a
     * field that is not a valid number makes Long.parseLong throw NumberFormatException.
     */
    public static LogPointImpl parseLogPoint(final String argString) {
        if (argString == null || argString.equals("")) {
            return new LogPointImpl();
        }

        // Splitting on "-" leaves no way to write a negative field, and only four or five fields
        // are accepted.
        String[] args = argString.split("-");
        if (args.length != 4 && args.length != 5) {
            return new LogPointImpl();
        }

        // Fields that the chosen format does not carry keep these values: four fields leave both
        // offsets 0, and five fields leave blockID at -1.
        long rstID = 0;
        long asn = 0;
        long blockID = -1;
        long batchOffset = 0;
        long entryOffset = 0;
        long lfn = 0;

        if (args.length == 4) // 四段格式按十进制解析
        {
            rstID = Long.parseLong(args[0], DEC_VALUE);
            asn = Long.parseLong(args[1], DEC_VALUE);
            blockID = Long.parseLong(args[2], DEC_VALUE);
            lfn = Long.parseLong(args[3], DEC_VALUE);
        } else {
            // Field order is rstID-asn-batchOffset-entryOffset-lfn in hex, so "1-a-ff-0-10" gives
            // asn 10, batchOffset 255 and lfn 16.
            rstID = Long.parseLong(args[0], HEX_VALUE);
            asn = Long.parseLong(args[1], HEX_VALUE);
            batchOffset = Long.parseLong(args[2], HEX_VALUE);
            entryOffset = Long.parseLong(args[3], HEX_VALUE);
            lfn = Long.parseLong(args[4], HEX_VALUE);
        }

        LogPointImpl logPoint = new LogPointImpl();
        logPoint.setRstID(rstID);
        logPoint.setASN(asn);
        logPoint.setBlockID(blockID);
        logPoint.setBatchOffset(batchOffset);
        logPoint.setEntryOffset(entryOffset);
        logPoint.setLfn(lfn);

        return logPoint;
    }

    /**
     * A null log point gives null. Otherwise, rstID 1, ASN 10, batchOffset 255, entryOffset 0 and
     * lfn 16 give "1-a-ff-0-10"; blockID is not written.
     */
    public static String makeLogPointStr(final LogPoint logPoint) {
        if (logPoint == null) {
            return null;
        }

        return Long.toString(logPoint.getRstID(), HEX_VALUE) + "-" + Long.toString(logPoint.getASN(), HEX_VALUE) + "-"
                + Long.toString(logPoint.getBatchOffset(), HEX_VALUE) + "-" + Long.toString(logPoint.getEntryOffset(),
                HEX_VALUE) + "-" + Long.toString(logPoint.getLfn(), HEX_VALUE);
    }

    public static int getStartASN() {
        return startASN;
    }

    public static void setStartASN(final int startASN) {
        RepOptions.startASN = startASN;
    }

    public static String getRepName() {
        return repName;
    }

    public static void setRepName(final String repName) {
        RepOptions.repName = repName;
    }

    public static String getSrcDSName() {
        return srcDSName;
    }

    public static void setSrcDSName(final String srcDSName) {
        RepOptions.srcDSName = srcDSName;
    }

    public static String getDstDSName() {
        return dstDSName;
    }

    public static void setDstDSName(final String dstDSName) {
        RepOptions.dstDSName = dstDSName;
    }

    public static String getJarPath() {
        return jarPath;
    }

    public static void setJarPath(final String jarPath) {
        RepOptions.jarPath = jarPath;
    }

    /**
     * Returns the shared instance itself, so changes a caller makes to it are seen by every other
     * reader.
     */
    public static LogPointImpl getStartLogPoint() {
        return startLogPoint;
    }

    public static void setStartLogPoint(final LogPointImpl startLogPoint) {
        RepOptions.startLogPoint = startLogPoint;
    }

    public static long getSkipTblId() {
        return skipTblId;
    }

    public static void setSkipTblId(long skipTblId) {
        RepOptions.skipTblId = skipTblId;
    }

    public static long getSkipUsrId() {
        return skipUsrId;
    }

    public static void setSkipUsrId(long skipUsrId) {
        RepOptions.skipUsrId = skipUsrId;
    }

    public static long getDbInitTime() {
        return dbInitTime;
    }

    public static void setDbInitTime(long dbInitTime) {
        RepOptions.dbInitTime = dbInitTime;
    }

    public static String getMetaDataFile() {
        return metaDataFile;
    }

    public static void setMetaDataFile(String metaDataFile) {
        RepOptions.metaDataFile = metaDataFile;
    }

    public static boolean isGenMetadata() {
        return isGenMetadata;
    }

    public static void setGenMetadata(boolean isGenMetadata) {
        RepOptions.isGenMetadata = isGenMetadata;
    }

    public static boolean isLoadMetadataFromFile() {
        return isLoadMetadataFromFile;
    }

    public static void setLoadMetadataFromFile(boolean isLoadMetadataFromFile) {
        RepOptions.isLoadMetadataFromFile = isLoadMetadataFromFile;
    }

    public static String getDbTimeZone() {
        return dbTimeZone;
    }

    public static void setDbTimeZone(String dbTimeZone) {
        RepOptions.dbTimeZone = dbTimeZone;
    }

    public static String getLocalIp() {
        return localIp;
    }

    public static void setLocalIp(String localIp) {
        RepOptions.localIp = localIp;
    }

    public static boolean isKafkaType() {
        return isKafkaType;
    }

    public static void setKafkaType(boolean kafkaType) {
        isKafkaType = kafkaType;
    }

}
