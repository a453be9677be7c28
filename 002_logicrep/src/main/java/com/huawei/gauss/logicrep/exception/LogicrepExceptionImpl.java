package com.huawei.gauss.logicrep.exception;

/**
 * Represents error details of SDK.
 *
 */
public class LogicrepExceptionImpl extends Exception {
    /**
     * Fixed so that serialized forms stay compatible while the fields do not change.
     */
    private static final long serialVersionUID = 657365092542246983L;

    /**
     * Construct a default LogicrepExceptionImpl.
     */
    public LogicrepExceptionImpl() {
    }

    /**
     * Display the specified error details.
     *
     * @param msg the error message
     */
    public LogicrepExceptionImpl(String msg) {
        super(msg);
    }

    /**
     * Display the specified error details and cause
     *
     * @param msg the error message
     * @param cause the cause message
     */
    public LogicrepExceptionImpl(String msg, Throwable cause) {
        // Keeps the underlying exception as the cause so its stack trace is not lost.
        super(msg, cause);
    }
}
