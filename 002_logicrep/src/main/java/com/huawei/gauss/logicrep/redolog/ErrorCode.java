package com.huawei.gauss.logicrep.redolog;

/**
 * Status codes returned by load(); SUCCESS is zero and SKIP_TABLE is negative.
 */
public class ErrorCode {
    public static final int SUCCESS = 0;

    public static final int FAILED = 1;

    /**
     * skip parsing this table or entry
     */
    public static final int SKIP_TABLE = -1;

    private ErrorCode() {
    }
}
