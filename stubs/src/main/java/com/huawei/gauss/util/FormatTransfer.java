// Stand-in for the source database JDBC driver's cluster API: only what 001_etcd calls.
package com.huawei.gauss.util;

import java.util.Map;
import java.util.stream.Collectors;

public final class FormatTransfer {
    private FormatTransfer() {
    }

    public static String map2String(Map<?, ?> map) {
        return map.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining(", ", "{", "}"));
    }
}
