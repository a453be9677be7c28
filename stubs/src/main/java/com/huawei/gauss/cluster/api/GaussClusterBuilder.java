// Stand-in for the source database JDBC driver's cluster API: only what 001_etcd calls.
package com.huawei.gauss.cluster.api;

import com.huawei.gauss.exception.ClusterException;

public interface GaussClusterBuilder {
    GaussCluster build(String clusterUrl) throws ClusterException;
}
