package com.huawei.gauss.etcd;

import com.huawei.gauss.cluster.api.GaussCluster;
import com.huawei.gauss.cluster.api.GaussClusterNode;
import com.huawei.gauss.exception.ClusterException;

/**
 * Does the JDBC driver's part: builds the cluster from a URL such as "127.0.0.1:2379/nodes" and
 * prints its reachable nodes in order. Plain http needs -Dgauss.jdbc.etcd.useSSL=false.
 */
public class EtcdClusterExample {
    public static void main(String[] args) throws ClusterException {
        // args[0] is the URL: host and port, then the key path. Running with no argument ends in
        // ArrayIndexOutOfBoundsException.
        GaussCluster cluster = new EtcdClusterBuilder().build(args[0]);
        for (GaussClusterNode node : cluster.getUsefulNodeListSorted()) {
            System.out.println(node);
        }
        // the etcd client's threads would keep the JVM alive
        System.exit(0);
    }
}
