// Stand-in for the source database JDBC driver's cluster API: only what 001_etcd calls.
package com.huawei.gauss.exception;

import java.sql.SQLException;

public class ClusterException extends SQLException {
    public ClusterException(String reason) {
        super(reason);
    }

    public ClusterException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
