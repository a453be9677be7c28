/*
 * Creates the etcd-backed cluster view from a cluster URL; all parsing and connecting happen in
 * the EtcdClusterInfo constructor.
 */
package com.huawei.gauss.etcd;

import com.huawei.gauss.cluster.api.GaussCluster;
import com.huawei.gauss.cluster.api.GaussClusterBuilder;
import com.huawei.gauss.exception.ClusterException;

public class EtcdClusterBuilder implements GaussClusterBuilder {

    @Override
    public GaussCluster build(String clusterUrl) throws ClusterException {
        return new EtcdClusterInfo(clusterUrl);
    }
}
