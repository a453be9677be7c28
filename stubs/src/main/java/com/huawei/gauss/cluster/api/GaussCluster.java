// Stand-in for the source database JDBC driver's cluster API: only what 001_etcd calls.
package com.huawei.gauss.cluster.api;

import java.util.List;

/**
 * The driver's view of a cluster: the nodes it may connect to, best first, and a health check it
 * calls from time to time.
 */
public interface GaussCluster {
    List<GaussClusterNode> getUsefulNodeListSorted();

    void detect();
}
