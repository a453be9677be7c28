package com.huawei.gauss.logicrep.sdk;

/**
 * Holds integer codes for column data types, each a literal from 20000 upward.
 */
public class DataType {
    /**
     * The other codes are not computed from GS_BASE: each is its own literal, so changing GS_BASE
     * moves none of them. The codes also skip values such as 20015 and 20016, so a code cannot be
     * found by counting up from GS_BASE.
     */
    public static final int GS_BASE = 20000;
    public static final int GS_INTEGER = 20001;
    public static final int GS_BIGINT = 20002;
    public static final int GS_REAL = 20003;
    public static final int GS_NUMBER = 20004;
    public static final int GS_DECIMAL = 20005;
    public static final int GS_DATE = 20006;
    public static final int GS_TIMESTAMP = 20007;
    public static final int GS_CHAR = 20008;
    public static final int GS_VARCHAR = 20009;
    public static final int GS_STRING = 20010;
    public static final int GS_BINARY = 20011;
    public static final int GS_VARBINARY = 20012;
    public static final int GS_CLOB = 20013;
    public static final int GS_BLOB = 20014;

    public static final int GS_BOOLEAN = 20017;
    public static final int GS_TIMESTAMP_TZ_FAKE = 20018;
    public static final int GS_TIMESTAMP_LTZ = 20019;

    public static final int GS_INTERVAL_YM = 20021;
    public static final int GS_INTERVAL_DS = 20022;
    public static final int GS_RAW = 20023;
    public static final int GS_IMAGE = 20024;
    public static final int GS_UINT32 = 20025;

    public static final int GS_TIMESTAMP_TZ = 20032;
    public static final int GS_NUMBER2 = 20034;
}
