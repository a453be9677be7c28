// Stand-in for the source database JDBC driver's cluster API: only what 001_etcd calls.
package com.huawei.gauss.cluster;

import com.huawei.gauss.cluster.api.GaussClusterNode;
import com.huawei.gauss.cluster.api.GaussNodeComparator;
import com.huawei.gauss.exception.ClusterException;
import com.huawei.gauss.exception.ExceptionUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of a cluster view: the URL it was built from, its nodes by "ip:port" and their order.
 */
public abstract class AbstractClusterInfo {
    protected final String clusterUrls;
    protected final Map<String, GaussClusterNode> cnNodes = new ConcurrentHashMap<>();
    protected GaussNodeComparator nodeComparator;

    protected AbstractClusterInfo(String clusterUrls) {
        this.clusterUrls = clusterUrls;
        initCmp();
    }

    /**
     * Sets nodeComparator; called once from the constructor.
     */
    protected abstract void initCmp();

    protected GaussClusterNode buildNodeByIpPort(String ipPort) throws ClusterException {
        int idx = ipPort.lastIndexOf(':');
        try {
            return new GaussClusterNode(ipPort.substring(0, idx), Integer.parseInt(ipPort.substring(idx + 1)));
        } catch (NumberFormatException e) {
            throw ExceptionUtil.processClusterException("node port is not a number: " + ipPort, e);
        }
    }
}
