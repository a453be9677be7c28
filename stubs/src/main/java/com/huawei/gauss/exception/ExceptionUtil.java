// Stand-in for the source database JDBC driver's cluster API: only what 001_etcd calls.
package com.huawei.gauss.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExceptionUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionUtil.class);

    private ExceptionUtil() {
    }

    public static ClusterException processClusterException(String reason) {
        return new ClusterException(reason);
    }

    public static ClusterException processClusterException(String reason, Throwable cause) {
        return new ClusterException(reason, cause);
    }

    /**
     * Logs an error that the caller chose not to throw.
     */
    public static void handleUnThrowException(String reason, Throwable cause) {
        LOGGER.warn(reason, cause);
    }
}
