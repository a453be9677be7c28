// Stand-in for the source database JDBC driver's cluster API: only what 001_etcd calls.
package com.huawei.gauss.cluster.api;

import java.util.Comparator;

public interface GaussNodeComparator extends Comparator<GaussClusterNode> {
    /**
     * Orders nodes by ip, then port.
     */
    default int compareBase(GaussClusterNode o1, GaussClusterNode o2) {
        int c = o1.getIp().compareTo(o2.getIp());
        return c != 0 ? c : Integer.compare(o1.getPort(), o2.getPort());
    }
}
