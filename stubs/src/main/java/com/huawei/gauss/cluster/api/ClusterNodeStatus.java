// Stand-in for the source database JDBC driver's cluster API: only what 001_etcd calls.
package com.huawei.gauss.cluster.api;

public enum ClusterNodeStatus {
    ONLINE(true),
    OFFLINE(false),
    UNKNOWN(false);

    private final boolean reachable;

    ClusterNodeStatus(boolean reachable) {
        this.reachable = reachable;
    }

    public boolean getReachable() {
        return reachable;
    }

    /**
     * Maps a node's status text (any case) to its status; a missing or unknown text is UNKNOWN.
     */
    public static ClusterNodeStatus getStatus(String status) {
        for (ClusterNodeStatus s : values()) {
            if (s.name().equalsIgnoreCase(status)) {
                return s;
            }
        }
        return UNKNOWN;
    }
}
